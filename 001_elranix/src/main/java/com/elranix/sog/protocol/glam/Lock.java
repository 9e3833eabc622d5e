/*
 * Describes one lock: serial, tag id, a mechanical state and a commissioning status. It is built
 * either from the first row of a database query or from values supplied by the caller. State and
 * status are held as the int constants and are mapped to and from the names used in the database.
 * The static checks reject placeholder serials and the all-zero tag.
 */
package com.elranix.sog.protocol.glam;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Lock {

    public static final int LOCK_STATE_UNKNOWN = 0;
    public static final int LOCK_STATE_OPEN = 1;
    public static final int LOCK_STATE_CLOSED = 2;
    public static final int LOCK_STATUS_DISCOVERED = 0;
    public static final int LOCK_STATUS_COMMISSIONED = 1;
    public static final int LOCK_STATUS_UNCOMMISSIONED = 2;
    /**
     * Eight-character serial strings treated as unset by validSerial.
     */
    public static String DEFAULT_SERIAL = "12345678";
    public static String ZERO_SERIAL = "00000000";
    public static String ZERO_TAG_ID = "0000000000";
    private String SerialNumber;
    private String TagID;
    private int State;
    private int Status;
    private double Lat;
    private double Lon;
    private ResultSet resultSet;
    private int LockId;

    /**
     * Compares without regard to case; a null argument throws.
     */
    public static boolean validSerial(String lockSerial) {
        if (lockSerial.equalsIgnoreCase(DEFAULT_SERIAL) || lockSerial.equalsIgnoreCase(ZERO_SERIAL)) {
            return false;
        }
        return true;
    }

    public static boolean validTagId(String tagId) {
        if (tagId.equalsIgnoreCase(ZERO_TAG_ID)) {
            return false;
        }
        return true;
    }

    /**
     * Reads only the first row, then closes both the statement and the result set, so the stored
     * set cannot be read again. Lat and Lon are not read from the row and stay 0.
     */
    public Lock(ResultSet rs) throws SQLException {
        resultSet = rs;
        rs.first();
        SerialNumber = rs.getString("lock_serial_no");
        TagID = rs.getString("lock_rf_id");
        // A name not in the state or status list becomes -1; getState and getStatus then return an
        // empty string.
        State = str_to_state(rs.getString("lock_status"));
        Status = str_to_status(rs.getString("lock_com_status"));
        LockId = rs.getInt("lock_id");
        rs.getStatement().close();
        rs.close();
    }

    public Lock(String lockSerial, String tagId, int lockState, int lockStatus, double lat, double lon) {
        SerialNumber = lockSerial;
        TagID = tagId;
        State = lockState;
        Status = lockStatus;
        Lat = lat;
        Lon = lon;
    }

    public double getLat() {
        return Lat;
    }

    public double getLon() {
        return Lon;
    }

    public String getState() {
        switch (State) {
            case LOCK_STATE_OPEN:
                return "Open";
            case LOCK_STATE_UNKNOWN:
                return "Unknown";
            case LOCK_STATE_CLOSED:
                return "Closed";
            default:
                return "";
        }
    }

    public String getStatus() {
        switch (Status) {
            case LOCK_STATUS_DISCOVERED:
                return "Discovered";
            case LOCK_STATUS_COMMISSIONED:
                return "Commissioned";
            case LOCK_STATUS_UNCOMMISSIONED:
                return "Uncommissioned";
            default:
                return "";
        }
    }

    public int getStatusEnum() {
        return Status;
    }

    public String getTagId() {
        return TagID;
    }

    public void updateState(int lockState) {
        State = lockState;
    }

    public void updateStatus(int lockStatus) {
        Status = lockStatus;
    }

    public String getSerial() {
        return SerialNumber;
    }

    /**
     * Matching ignores case, so "OPEN" maps to LOCK_STATE_OPEN; a null column value throws.
     */
    private int str_to_state(String string) {
        if (string.equalsIgnoreCase("Open")) {
            return LOCK_STATE_OPEN;
        } else if (string.equalsIgnoreCase("Closed")) {
            return LOCK_STATE_CLOSED;
        } else if (string.equalsIgnoreCase("Unknown")) {
            return LOCK_STATE_UNKNOWN;
        }
        return -1;
    }

    private int str_to_status(String string) {
        if (string.equalsIgnoreCase("Discovered")) {
            return LOCK_STATUS_DISCOVERED;
        } else if (string.equalsIgnoreCase("Commissioned")) {
            return LOCK_STATUS_COMMISSIONED;
        } else if (string.equalsIgnoreCase("Uncommissioned")) {
            return LOCK_STATUS_UNCOMMISSIONED;
        }
        return -1;
    }

    public int getLockId() {
        return LockId;
    }

    public void setLockId(int LockId) {
        this.LockId = LockId;
    }

}
