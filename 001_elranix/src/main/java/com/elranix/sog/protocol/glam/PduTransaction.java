package com.elranix.sog.protocol.glam;

/**
 * Same offsets as PduEvent: record length or sequence at 14, and record count or the first record
 * at 18.
 */
public class PduTransaction extends Pdu {

    // for data cmd : number of records  must be placed here so very important for trans!!!!!
    private final static int TRANS_NUM_RECORDS_IDX = PDU_GLAM_SESS_ID_IDX + 8;
    // for ack cmd  : sequence num
    // for data cmd : record sizes
    private final static int TRANS_RECORD_LEN_IDX = PDU_GLAM_SESS_ID_IDX + 4;
    private final static int TRANS_SEQ_IDX = PDU_GLAM_SESS_ID_IDX + 4;
    // for data cmd : records start here
    private final static int TRANS_DATA_IDX = PDU_GLAM_SESS_ID_IDX + 8;
    // cmds
    public final static byte TRANS_CMD_SETUP = 0x01;
    public final static byte TRANS_CMD_SETUP_ACK = 0x02;
    public final static byte TRANS_CMD_DATA = 0x03;
    public final static byte TRANS_CMD_DATA_ACK = 0x04;

    // accept packet from wire
    public PduTransaction(byte[] b, int len) throws PduException {
        super(b, len);

        // verify data size for cmd
        switch (getCmd()) {
            case TRANS_CMD_SETUP:
                if (len < 22) {
                    throw new PduException("Transaction Setup Command tooo short");
                }
                break;
            // Unlike events, the data length here is not checked for whole 32-byte records.
            case TRANS_CMD_DATA:
                if (len < 18) {
                    throw new PduException("Transaction Data Command tooo short");
                }
                break;
            default:
                break;
        }
    }

    // helper to create new setup packet from received data packet
    public PduTransaction(PduTransaction p, byte cmd) {
        // The reply is 22 bytes and echoes p's record length and count.
        super(p, 8);
        // set command
        data[PDU_CMD_IDX] = cmd;
        // pack number of records and extra size
        pack(TRANS_NUM_RECORDS_IDX, p.getNumRecords());
        pack(TRANS_RECORD_LEN_IDX, p.getRecordLen());
    }

    public PduTransaction(PduTransaction p, byte cmd, Transaction[] trans) {
        // The size is the header, a 4-byte sequence and 32 bytes per transaction. The sequence is
        // read from offset 14 of p.
        super(p, trans.length * 32 + 4);
        // set command
        data[PDU_CMD_IDX] = cmd;
        // pack sequence
        pack(TRANS_SEQ_IDX, p.getSequence());
        // pack transactions
        for (int i = 0; i < trans.length; i++) {
            // Copies the first 32 bytes of each transaction's data, which must hold at least 32.
            System.arraycopy(trans[i].getData(), 0, data, TRANS_DATA_IDX + (i * 32), 32);
        }
    }

    // record statistics

    // for data cmd: num records
    public int getNumRecords() {
        return unPackInt(TRANS_NUM_RECORDS_IDX);
    }

    // for data cmd: record length
    public int getRecordLen() {
        return unPackInt(TRANS_RECORD_LEN_IDX);
    }

    // for ack cmd: sequence num
    public int getSequence() {
        return unPackInt(TRANS_SEQ_IDX);
    }
}
