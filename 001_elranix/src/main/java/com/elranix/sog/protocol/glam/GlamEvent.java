/*
 * Holds one lock or key event record decoded from an event packet, and serves it through the
 * shared event interface. Raw 32-bit coordinates are turned into degrees as they are set, with -1
 * taken as "no fix" and stored as 0. The five-byte tag is kept both as bytes and as a big-endian
 * long, and every tag setter rebuilds that long. The type is kept as an unsigned byte value, so it
 * can be compared with the event code constants.
 */
package com.elranix.sog.protocol.glam;

import com.elranix.sog.protocol.sog.IBaseEvent;

public class GlamEvent implements IBaseEvent {
    private int Sequence;
    private double Lat;
    private double Lon;
    private int Time;
    /**
     * Five raw tag bytes; the copy constructor reads exactly indexes 0 to 4 of its source's array.
     */
    private byte[] TagId;
    private int Type;
    private int m_LockSerialNo;
    private int m_KeySerialNo;
    /**
     * Tag bytes packed big-endian, first byte highest: bytes 01 02 03 04 05 give 0x0102030405.
     */
    private long m_TagRfId;
    private String userId;
    /**
     * Event codes compared with getType(); they run 0 to 36 in a row, then only the listed values
     * from 68 to 87.
     */
    public final static byte EVENT_KEY_START = 0;
    public final static byte EVENT_KEY_LOCK_DISCOVERY = 1;
    public final static byte EVENT_KEY_OPEN_AUTH = 2;
    public final static byte EVENT_KEY_CLOSE_AUTH = 3;
    public final static byte EVENT_KEY_CLOSE_AUTH_LATE = 4;
    public final static byte EVENT_KEY_OPEN_AUTH_CLOSED = 5;
    public final static byte EVENT_KEY_CLOSE_AUTH_OPENED = 6;
    public final static byte EVENT_KEY_OPEN_ERROR = 7;
    public final static byte EVENT_KEY_CLOSE_ERROR = 8;
    public final static byte EVENT_KEY_OPEN_ATTEMPT = 9;
    public final static byte EVENT_KEY_CLOSE_ATTEMPT = 10;
    public final static byte EVENT_KEY_AUTH_COMM_SUCCESS = 11;
    public final static byte EVENT_KEY_AUTH_COMM_FAILURE = 12;
    public final static byte EVENT_KEY_OPEN_NOTAG = 13;
    public final static byte EVENT_KEY_CLOSE_NOTAG = 14;
    public final static byte EVENT_KEY_TAG_CHECK_ERROR = 15;
    public final static byte EVENT_KEY_DURESS = 16;
    public final static byte EVENT_KEY_TAMPER = 17;
    public final static byte EVENT_KEY_LATCH_MISMATCH = 18;
    public final static byte EVENT_KEY_LOCK_MISMATCH = 19;
    public final static byte EVENT_KEY_LATCH_REPLACED = 20;
    public final static byte EVENT_KEY_LOCK_REPLACED = 21;
    public final static byte EVENT_KEY_LOCK_COMMS_FAILURE = 22;
    public final static byte EVENT_KEY_UNKNOWN_KEY = 23;
    public final static byte EVENT_KEY_LOGON = 24;
    public final static byte EVENT_KEY_LOCK_INIT_COMMS_FAILURE = 25;
    public final static byte EVENT_KEY_TRACK_LID = 26;
    public final static byte EVENT_KEY_TRANS_SUCCESS_DOWNLOAD = 27;
    public final static byte EVENT_KEY_TRANS_FAILED_DOWNLOAD = 28;
    public final static byte EVENT_KEY_EVENT_SUCCESS_UPLOAD = 29;
    public final static byte EVENT_KEY_EVENT_FAILED_UPLOAD = 30;
    public final static byte EVENT_KEY_OPEN_FAIL_GPS = 31;
    public final static byte EVENT_KEY_CLOSE_FAIL_GPS = 32;
    public final static byte EVENT_KEY_OPEN_FAIL_RADIUS = 33;
    public final static byte EVENT_KEY_CLOSE_FAIL_RADIUS = 34;
    public final static byte EVENT_KEY_OPEN_FAIL_TIME = 35;
    public final static byte EVENT_KEY_CLOSE_FAIL_TIME = 36;
    public final static byte EVENT_KEY_EVENT_INACTIVE_COMMUNICATING = 68;
    public final static byte EVENT_KEY_FINGERPRINT_ENROLLED = 73;
    public final static byte EVENT_KEY_OPEN_FINGERPRINT_MISMATCH = 74;
    public final static byte EVENT_KEY_CLOSE_FINGERPRINT_MISMATCH = 75;
    public final static byte EVENT_KEY_OPEN_AUTH_DISABLED_CLOSED = 82;
    public final static byte EVENT_KEY_OPEN_AUTH_DISABLED_OPENED = 83;
    public final static byte EVENT_KEY_CLOSE_AUTH_DISABLED_CLOSED = 84;
    public final static byte EVENT_KEY_CLOSE_AUTH_DISABLED_OPENED = 85;
    public final static byte EVENT_KEY_OPEN_AUTH_DISABLED_UNKNOWN = 86;
    public final static byte EVENT_KEY_CLOSE_AUTH_DISABLED_UNKNOWN = 87;

    public GlamEvent() {
        Sequence = 0;
        Lat = Lon = 0;
        Time = 0;
        TagId = new byte[5];
        TagId[4] = TagId[3] = TagId[2] = TagId[1] = TagId[0] = 0;
        Type = 0;
        m_LockSerialNo = 0;
        m_KeySerialNo = 0;
        m_TagRfId = 0;
    }

    /**
     * Copies values field by field and builds a fresh tag array, so the two events do not share
     * tag bytes; the packed tag id is rebuilt from the copied bytes.
     */
    public GlamEvent(GlamEvent evt) {
        Sequence = evt.Sequence;
        Lat = evt.Lat;
        Lon = evt.Lon;
        Time = evt.Time;
        TagId = new byte[5];
        TagId[0] = evt.TagId[0];
        TagId[1] = evt.TagId[1];
        TagId[2] = evt.TagId[2];
        TagId[3] = evt.TagId[3];
        TagId[4] = evt.TagId[4];
        Type = evt.Type;
        m_LockSerialNo = evt.m_LockSerialNo;
        m_KeySerialNo = evt.m_KeySerialNo;
        m_TagRfId = 0;
        byte shift = (byte) (TagId.length - 1);
        for (int i = 0; i < TagId.length; i++) {
            // Masking with 0xFF stops sign extension: without it a byte 0x80 would fill the upper
            // bits with ones.
            m_TagRfId |= (((long) TagId[i]) & 0xFF) << ((shift - i) * 8);
        }

    }

    public void setSequence(int seq) {
        Sequence = seq;
    }

    @Override
    public int getSequence() {
        return Sequence;
    }

    /**
     * Fixed point where the full int range spans ±180 degrees: 0x40000000 (1073741824) * 180 /
     * 2^31 gives 90.0. A raw -1 counts as missing and becomes 0, which validPos then rejects.
     */
    public void setLat(int lat) {
        if (lat != -1) {
            Lat = lat;
            Lat *= 180.0;
            Lat /= 2147483648.0;
        } else {
            Lat = 0;
        }
    }

    @Override
    public double getLat() {
        return (Lat);
    }

    public void setLon(int lon) {
        if (lon != -1) {
            Lon = lon;
            Lon *= 180.0;
            Lon /= 2147483648.0;
        } else {
            Lon = 0;
        }
    }

    @Override
    public double getLon() {
        return (Lon);
    }

    public void setLockSerial(int ser) {
        m_LockSerialNo = ser;
    }

    @Override
    public int getLockSerialNo() {
        return m_LockSerialNo;
    }

    public void setKeySerial(int ser) {
        m_KeySerialNo = ser;
    }

    public int getKeySerial() {
        return m_KeySerialNo;
    }

    @Override
    public int getKeySerialNo() {
        return m_KeySerialNo;
    }

    @Override
    public void setTime(int t) {
        Time = t;
    }

    /**
     * Keeps the caller's array itself, so later changes to it alter getTagId() but not
     * getTagRfId(). The shift follows the array length, so a tag of any length up to eight bytes
     * packs into the long.
     */
    public void setTagID(byte[] tag) {
        TagId = tag;
        m_TagRfId = 0;
        byte shift = (byte) (TagId.length - 1);
        for (int i = 0; i < TagId.length; i++) {
            m_TagRfId |= (((long) TagId[i]) & 0xFF) << ((shift - i) * 8);
        }

    }

    public void setType(byte tpe) {
        // A signed byte such as -1 is stored as 255.
        Type = tpe & 0xFF;
    }

    @Override
    public void setType(int tpe) {
        Type = tpe & 0xFF;
    }

    public String getTagId() {
        String tag_id = "";
        for (int i = 0; i < TagId.length; i++) {
            // Masked to 0..255 before formatting, so a negative byte is formatted as an unsigned
            // value.
            tag_id += new PrintfFormat("%02X").sprintf(TagId[i] & 0xFF);
        }
        return tag_id;
    }

    @Override
    public long getTagRfId() {
        return m_TagRfId;
    }

    @Override
    public int getTime() {
        return Time;
    }

    @Override
    public int getType() {
        return Type;
    }

    public boolean isValidSerial() {
        // Rejects the value 0x12345678 and zero, matching the strings Lock.validSerial rejects.
        if (m_LockSerialNo != 0x12345678 && m_LockSerialNo != 0) {
            return true;
        }
        return false;
    }

    public boolean isValidRfId() {
        // Zero means an all-zero tag.
        if (m_TagRfId != -1 && m_TagRfId != 0) {
            return true;
        }
        return false;
    }

    public boolean validPos() {
        // Both coordinates must be non-zero, so a missing fix and a point lying exactly on the
        // equator or the zero meridian are all treated as no position.
        if (Lat != 0.0 && Lon != 0.0) {
            return true;
        }
        return false;
    }

    @Override
    public String getUserId() {
        return userId;
    }

}
