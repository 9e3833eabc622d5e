/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class Keyholder {
    private String userId;
    private String firstName;
    private String lastName;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
}
