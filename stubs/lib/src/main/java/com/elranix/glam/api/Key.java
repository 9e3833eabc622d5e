/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class Key {
    public enum eKeyOperationMode { AUTOMATIC, MANUAL }

    private Boolean allowACL;
    private boolean keyIsTracker;

    @org.codehaus.jackson.annotate.JsonProperty("allowACL")
    public Boolean allowACL() { return allowACL; }
    public void setAllowACL(Boolean allowACL) { this.allowACL = allowACL; }
    public boolean isKeyIsTracker() { return keyIsTracker; }
    public void setKeyIsTracker(boolean keyIsTracker) { this.keyIsTracker = keyIsTracker; }
    private String keyId;
    private int keySerialNo;
    private String keyBoxNo;
    private boolean keyIsDeleted;
    private double keyLongitude;
    private double keyLatitude;
    private String keySimPin;
    private String keySimPuk;
    private String keySWVersion;
    private String keyHWVersion;
    private String keyAPN;
    private String keyAPNUsername;
    private String keyAPNPassword;
    private eKeyOperationMode keyMode;
    private Boolean logLoginEvents;
    private Boolean validated;

    public String getKeyId() { return keyId; }
    public void setKeyId(String keyId) { this.keyId = keyId; }
    public int getKeySerialNo() { return keySerialNo; }
    public void setKeySerialNo(int keySerialNo) { this.keySerialNo = keySerialNo; }
    public String getKeyBoxNo() { return keyBoxNo; }
    public void setKeyBoxNo(String keyBoxNo) { this.keyBoxNo = keyBoxNo; }
    public boolean getKeyIsDeleted() { return keyIsDeleted; }
    public void setKeyIsDeleted(boolean keyIsDeleted) { this.keyIsDeleted = keyIsDeleted; }
    public double getKeyLongitude() { return keyLongitude; }
    public void setKeyLongitude(double keyLongitude) { this.keyLongitude = keyLongitude; }
    public double getKeyLatitude() { return keyLatitude; }
    public void setKeyLatitude(double keyLatitude) { this.keyLatitude = keyLatitude; }
    public String getKeySimPin() { return keySimPin; }
    public void setKeySimPin(String keySimPin) { this.keySimPin = keySimPin; }
    public String getKeySimPuk() { return keySimPuk; }
    public void setKeySimPuk(String keySimPuk) { this.keySimPuk = keySimPuk; }
    public String getKeySWVersion() { return keySWVersion; }
    public void setKeySWVersion(String keySWVersion) { this.keySWVersion = keySWVersion; }
    public String getKeyHWVersion() { return keyHWVersion; }
    public void setKeyHWVersion(String keyHWVersion) { this.keyHWVersion = keyHWVersion; }
    public String getKeyAPN() { return keyAPN; }
    public void setKeyAPN(String keyAPN) { this.keyAPN = keyAPN; }
    public String getKeyAPNUsername() { return keyAPNUsername; }
    public void setKeyAPNUsername(String keyAPNUsername) { this.keyAPNUsername = keyAPNUsername; }
    public String getKeyAPNPassword() { return keyAPNPassword; }
    public void setKeyAPNPassword(String keyAPNPassword) { this.keyAPNPassword = keyAPNPassword; }
    public eKeyOperationMode getKeyMode() { return keyMode; }
    public void setKeyMode(eKeyOperationMode keyMode) { this.keyMode = keyMode; }
    public Boolean getLogLoginEvents() { return logLoginEvents; }
    public void setLogLoginEvents(Boolean logLoginEvents) { this.logLoginEvents = logLoginEvents; }
    public Boolean getValidated() { return validated; }
    public void setValidated(Boolean validated) { this.validated = validated; }
}
