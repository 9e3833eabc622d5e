/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class Stakeholder implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String shId;
    private String shName;
    private String shUrl;
    private String shUniqueId;

    public String getShId() { return shId; }
    public void setShId(String shId) { this.shId = shId; }
    public String getShName() { return shName; }
    public void setShName(String shName) { this.shName = shName; }
    public String getShUrl() { return shUrl; }
    public void setShUrl(String shUrl) { this.shUrl = shUrl; }
    public String getShUniqueId() { return shUniqueId; }
    public void setShUniqueId(String shUniqueId) { this.shUniqueId = shUniqueId; }
}
