/* Stand-in: a small working replacement for the outside krest library, members the project calls only. */
package com.elranix.krest.base;

public class ServiceResult<T, E> {
    private int resultCode;
    private T result;
    private E serviceResult;
    private String serviceResultCode;

    public ServiceResult() {
    }

    public ServiceResult(int resultCode, T result) {
        this.resultCode = resultCode;
        this.result = result;
    }

    public int getResultCode() { return resultCode; }
    public void setResultCode(int resultCode) { this.resultCode = resultCode; }
    public T getResult() { return result; }
    public void setResult(T result) { this.result = result; }
    public E getServiceResult() { return serviceResult; }
    public void setServiceResult(E serviceResult) { this.serviceResult = serviceResult; }
    public String getServiceResultCode() { return serviceResultCode; }
    public void setServiceResultCode(String serviceResultCode) { this.serviceResultCode = serviceResultCode; }
}
