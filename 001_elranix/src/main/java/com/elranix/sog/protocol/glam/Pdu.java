/*
 * Base for the wire packets, which share a 14-byte header. The header holds the protocol version
 * (bytes 0-1), then type, command, key crypt and glam crypt (bytes 2-5), the key session id (6-9)
 * and the glam session id (10-13). createPdu checks the length and picks the subclass from the
 * type byte. All multi-byte fields are big-endian. Replies are built by copying a received header
 * into a new buffer and writing their own fields after it.
 */
package com.elranix.sog.protocol.glam;

public class Pdu {

    // header idxs
    protected final static int PDU_PROTO_VERSION_IDX = 0;
    protected final static int PDU_TYPE_IDX = PDU_PROTO_VERSION_IDX + 2;
    protected final static int PDU_CMD_IDX = PDU_TYPE_IDX + 1;
    protected final static int PDU_KEY_CRYPT_IDX = PDU_CMD_IDX + 1;
    protected final static int PDU_GLAM_CRYPT_IDX = PDU_KEY_CRYPT_IDX + 1;
    protected final static int PDU_KEY_SESS_ID_IDX = PDU_GLAM_CRYPT_IDX + 1;
    protected final static int PDU_GLAM_SESS_ID_IDX = PDU_KEY_SESS_ID_IDX + 4;
    // pdu type
    public final static byte PDU_TYPE_SETUP = (byte) 0x80;
    public final static byte PDU_TYPE_EVENT = (byte) 0x81;
    public final static byte PDU_TYPE_TRANS = (byte) 0x82;
    // packet data
    protected byte[] data;
    // length of original data, may differ than data.length
    protected int data_len;

    // accept packet from wire
    protected Pdu(byte[] b, int len) {
        data = b;
        data_len = len;
    }

    // construct smaller packet from template
    protected Pdu(Pdu orig, int extra) {
        // The new buffer has the header plus extra zeroed bytes; the template must hold at least
        // 14 bytes.
        data = new byte[14 + extra];
        data_len = data.length;
        // copy header
        System.arraycopy(orig.data, 0, data, 0, 14);
    }

    // construct smaller packet from template; the version is not used
    protected Pdu(Pdu orig, int extra, short version) {
        data = new byte[14 + extra];
        data_len = data.length;
        // copy header
        System.arraycopy(orig.data, 0, data, 0, 14);
    }

    // raw byte to value conversion
    protected short unPackShort(int start_idx) {
        // Bytes 0x01 0x02 give 258; 0xFF 0xFF gives -1 after the cast to short.
        int temp = ((data[start_idx] & 0xff) << 8);
        temp += ((data[++start_idx]) & 0xff);
        return (short) temp;
    }

    protected int unPackInt(int start_idx) {
        // Bytes 80 00 00 01 give -2147483647: the final int cast keeps the sign of the top byte.
        long temp = ((data[start_idx] & 0xff) << 24);
        temp += ((data[++start_idx] & 0xff) << 16);
        temp += ((data[++start_idx] & 0xff) << 8);
        temp += ((data[++start_idx] & 0xff));
        return (int) temp;
    }

    // value to raw byte conversion
    protected void pack(int start_idx, int val) {
        // Writes four bytes, highest first, so unPackInt at the same index reads the value back.
        data[start_idx] = (byte) ((val >> 24) & 0xff);
        data[++start_idx] = (byte) ((val >> 16) & 0xff);
        data[++start_idx] = (byte) ((val >> 8) & 0xff);
        data[++start_idx] = (byte) ((val) & 0xff);
    }

    protected void pack(int start_idx, short val) {
        data[start_idx] = (byte) ((val >> 8) & 0xff);
        data[++start_idx] = (byte) ((val) & 0xff);
    }

    // factory method for creating pdu specific type
    public static Pdu createPdu(byte[] b, int length) throws PduException {
        Pdu p = null;

        // check raw data size is big enough to contain header
        if (length < 14) {
            throw new PduException("Data too small for header");
        }

        // create pdu of correct type
        switch (b[PDU_TYPE_IDX]) {
            case PDU_TYPE_SETUP:
                p = new PduSetup(b, length);
                break;
            case PDU_TYPE_TRANS:
                p = new PduTransaction(b, length);
                break;
            case PDU_TYPE_EVENT:
                p = new PduEvent(b, length);
                break;
            default:
                throw new PduException("Unknown PDU Type " + Integer.toHexString(b[PDU_TYPE_IDX] & 0xff));
        }
        return p;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * May be smaller than getData().length when the packet came in a larger buffer.
     */
    public int getSize() {
        return data_len;
    }

    public short getProtoVersion() {
        return unPackShort(PDU_PROTO_VERSION_IDX);
    }

    public int getKeySessID() {
        return unPackInt(PDU_KEY_SESS_ID_IDX);
    }

    public int getGlamSessID() {
        return unPackInt(PDU_GLAM_SESS_ID_IDX);
    }

    public byte getType() {
        return data[PDU_TYPE_IDX];
    }

    public byte getCmd() {
        return data[PDU_CMD_IDX];
    }
}
