/*
 * Setup packet: a received hello carries a serial, a config word and a raw latitude and longitude
 * after the header. The reply constructor writes the version, session id and a timestamp.
 */
package com.elranix.sog.protocol.glam;

public class PduSetup extends Pdu {

    // cmds
    public final static byte SETUP_CMD_HELLO = 0x01;
    public final static byte SETUP_CMD_REPLY = 0x02;
    public final static byte SETUP_CMD_ACK = 0x03;
    // setup message idxs
    private final static int SETUP_SERIAL_IDX = PDU_GLAM_SESS_ID_IDX + 4;
    /**
     * Same offset as the serial: a received packet holds the serial there, and a reply written by
     * this class holds the timestamp.
     */
    private final static int SETUP_TIMESTAMP_IDX = PDU_GLAM_SESS_ID_IDX + 4;
    private final static int SETUP_CFG_IDX = SETUP_SERIAL_IDX + 4;
    private final static int SETUP_LAT_IDX = SETUP_CFG_IDX + 4;
    private final static int SETUP_LON_IDX = SETUP_LAT_IDX + 4;

    // accept packet from wire
    public PduSetup(byte[] data, int length) throws PduException {
        // The getters read up to byte 29, so a shorter packet is refused.
        super(data, length);
        if (length < SETUP_LON_IDX + 4) {
            throw new PduException("Setup Command tooo short");
        }
    }

    // new setup message
    public PduSetup(Pdu p, byte cmd, int glam_sess, int ts, short version) {
        // Makes an 18-byte reply: the copied header, then the timestamp at bytes 14-17. Version
        // and glam session id overwrite the copied header values.
        super(p, 4);

        // set proto version and glam session id
        pack(PDU_PROTO_VERSION_IDX, version);
        pack(PDU_GLAM_SESS_ID_IDX, glam_sess);
        // set the timestamp
        pack(SETUP_TIMESTAMP_IDX, ts);

        // set the command
        data[PDU_CMD_IDX] = cmd;
    }

    public int getSerial() {
        return unPackInt(SETUP_SERIAL_IDX);
    }

    public int getLatInt() {
        return unPackInt(SETUP_LAT_IDX);
    }

    public int getLonInt() {
        return unPackInt(SETUP_LON_IDX);
    }

    public double getLat() {
        double Lat;
        int lat = unPackInt(SETUP_LAT_IDX);
        // Same scale as GlamEvent.setLat: a raw -1 becomes 0, and other values are multiplied by
        // 180 and divided by 2^31, so 0x40000000 gives 90.0.
        if (lat != -1) {
            Lat = lat;
            Lat *= 180.0;
            Lat /= 2147483648.0;
        } else {
            Lat = 0;
        }
        return Lat;
    }

    public double getLon() {
        double Lon;
        int lon = unPackInt(SETUP_LON_IDX);
        if (lon != -1) {
            Lon = lon;
            Lon *= 180.0;
            Lon /= 2147483648.0;
        } else {
            Lon = 0;
        }
        return Lon;
    }
}
