/*
 * Exposes an event's position, sequence, time, type, serial numbers, tag RFID and user ID; only
 * time and type can be set.
 */
package com.elranix.sog.protocol.sog;

public interface IBaseEvent {

    double getLat();
    double getLon();
    int getSequence();
    int getTime();
    int getType();
    int getKeySerialNo();
    int getLockSerialNo();
    long getTagRfId();
    void setTime(int time);
    void setType(int type);
    String getUserId();
}
