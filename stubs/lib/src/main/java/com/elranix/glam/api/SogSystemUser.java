/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class SogSystemUser extends com.elranix.krest.base.SystemUser {
    private String password;

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
