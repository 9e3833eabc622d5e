/* Stand-in: a small working replacement for the outside krest library, members the project calls only. */
package com.elranix.krest.base;

public class SystemUser {
    private String userId;
    private String userName;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
}
