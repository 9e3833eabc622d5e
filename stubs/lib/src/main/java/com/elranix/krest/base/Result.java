/* Stand-in: a small working replacement for the outside krest library, members the project calls only. */
package com.elranix.krest.base;

public class Result<T> {
    private int resultCode;
    private T result;
    private String serviceResultCode;
    private String resultMessage;

    public Result() {
    }

    public Result(int resultCode, T result) {
        this.resultCode = resultCode;
        this.result = result;
    }

    public int getResultCode() { return resultCode; }
    public void setResultCode(int resultCode) { this.resultCode = resultCode; }
    public T getResult() { return result; }
    public void setResult(T result) { this.result = result; }
    public String getServiceResultCode() { return serviceResultCode; }
    public void setServiceResultCode(String serviceResultCode) { this.serviceResultCode = serviceResultCode; }
    public String getResultMessage() { return resultMessage; }
    public void setResultMessage(String resultMessage) { this.resultMessage = resultMessage; }
}
