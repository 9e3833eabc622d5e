/*
 * Holds the settings for reaching a remote service: a URL, a user name, a password and a flag read
 * through failOnUnknownProperties. Every field has a setter, so the values can change after
 * construction.
 */
package com.elranix.sog.client.config;

public class GlamConfig {
    private String m_Url;
    private String m_UserName;
    private String m_Password;
    /**
     * Starts as true, and only the four-argument constructor or setFailUnknownProperties changes
     * it.
     */
    private boolean failUnknownProperties = true;
    public GlamConfig (String url,String username,String password) {
        m_Url = url;
        m_UserName = username;
        m_Password = password;
    }
    public GlamConfig (String url,String username,String password,boolean failUnknownProperties) {
        // Chains to the three-argument constructor so the URL and credentials are set the same way
        // before the flag is overridden.
        this(url,username,password);
        this.failUnknownProperties = failUnknownProperties;
    }
    public String getPassword() {
        return m_Password;
    }
    public void setPassword(String m_Password) {
        this.m_Password = m_Password;
    }
    public String getUrl() {
        return m_Url;
    }
    public void setUrl(String m_Url) {
        this.m_Url = m_Url;
    }
    public String getUserName() {
        return m_UserName;
    }
    public void setUserName(String m_UserName) {
        this.m_UserName = m_UserName;
    }

    public boolean failOnUnknownProperties() {
        return failUnknownProperties;
    }

    public void setFailUnknownProperties(boolean failUnknownProperties) {
        this.failUnknownProperties = failUnknownProperties;
    }


}
