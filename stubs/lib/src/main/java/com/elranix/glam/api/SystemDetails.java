/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class SystemDetails {
    private String systemName;
    private String version;

    public String getSystemName() { return systemName; }
    public void setSystemName(String systemName) { this.systemName = systemName; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
}
