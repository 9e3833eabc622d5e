package com.elranix.sog.protocol.glam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event PDU. A setup packet carries the record length at 14 and the record count at 18. A data
 * packet carries 32-byte records from 18. An ack carries a sequence at 14.
 */
public class PduEvent extends Pdu {

    private static final Logger logger = LoggerFactory.getLogger(PduEvent.class);
    // for data cmd : number of records  must be placed here so very important for events!!!!!
    private final static int EVENT_NUM_RECORDS_IDX = PDU_GLAM_SESS_ID_IDX + 8;
    // for ack cmd  : sequence num
    // for data cmd : record sizes
    private final static int EVENT_RECORD_LEN_IDX = PDU_GLAM_SESS_ID_IDX + 4;
    /**
     * This shares its offset with the record length, and the command decides which meaning
     * applies.
     */
    private final static int EVENT_SEQ_IDX = PDU_GLAM_SESS_ID_IDX + 4;
    // for data cmd : events start here
    private final static int EVENT_DATA_IDX = PDU_GLAM_SESS_ID_IDX + 8;
    // cmds
    public final static byte EVENT_CMD_SETUP = 0x01;
    public final static byte EVENT_CMD_SETUP_ACK = 0x02;
    public final static byte EVENT_CMD_DATA = 0x03;
    public final static byte EVENT_CMD_DATA_ACK = 0x04;

    // accept packet from wire
    public PduEvent(byte[] b, int len) throws PduException {
        super(b, len);

        // verify data size for cmd
        switch (getCmd()) {
            case EVENT_CMD_SETUP:
                if (len < 22) {
                    throw new PduException("Event Setup Command tooo short");
                }
                break;
            case EVENT_CMD_DATA:
                if (len < 18) {
                    throw new PduException("Event Data Command tooo short");
                }
                // verify number of records is sensible
                if ((len - 18) % 32 != 0) {
                    // Everything after the first 18 bytes must be whole 32-byte records. 18 bytes
                    // alone is a valid data packet with no events.
                    throw new PduException("Event Data Command contains ruined events, length received: " + len);
                }
                break;
            default:
                break;
        }
    }

    // new ack packet
    public PduEvent(PduEvent p) {
        // The ack is 18 bytes: the header plus the 4-byte sequence read from offset 14 of p.
        super(p, 4);
        // set command
        data[PDU_CMD_IDX] = EVENT_CMD_DATA_ACK;
        // pack extra data
        pack(EVENT_SEQ_IDX, p.getSequence());
    }

    // new setup packet
    public PduEvent(PduEvent p, byte cmd) {
        // The reply is 22 bytes and echoes p's record length and count. 22 is also the minimum
        // length accepted for a received setup.
        super(p, 8);
        // set command
        data[PDU_CMD_IDX] = cmd;
        // pack extra data
        pack(EVENT_NUM_RECORDS_IDX, p.getNumRecords());
        pack(EVENT_RECORD_LEN_IDX, p.getRecordLen());
    }

    // record specifics

    // for data cmd: num events
    public int getNumRecords() {
        return unPackInt(EVENT_NUM_RECORDS_IDX);
    }

    // for data cmd: event length
    public int getRecordLen() {
        return unPackInt(EVENT_RECORD_LEN_IDX);
    }

    // for ack cmd: sequence number
    public int getSequence() {
        return unPackInt(EVENT_SEQ_IDX);
    }

    // event begin extracted from packet
    public GlamEvent[] getEvents() {
        // create return list
        int num_evt = (data_len - 18) / 32;
        // For example, data_len 82 gives (82 - 18) / 32 = 2 records, at offsets 18 and 50.
        GlamEvent[] evt = new GlamEvent[num_evt];
        int i;
        for (i = 0; i < num_evt; i++) {
            evt[i] = new GlamEvent();
            // Record layout: sequence at 0, lat at 4, lon at 8, lock serial at 12, key serial at
            // 16, time at 20, tag at 24-28, type at 29. Bytes 30-31 are not read.
            evt[i].setSequence(unPackInt(EVENT_DATA_IDX + (i * 32)));
            evt[i].setLat(unPackInt(EVENT_DATA_IDX + (i * 32) + 4));
            evt[i].setLon(unPackInt(EVENT_DATA_IDX + (i * 32) + 8));
            evt[i].setLockSerial(unPackInt(EVENT_DATA_IDX + (i * 32) + 12));
            evt[i].setKeySerial(unPackInt(EVENT_DATA_IDX + (i * 32) + 16));
            evt[i].setTime(unPackInt(EVENT_DATA_IDX + (i * 32) + 20));
            byte[] tag_number = new byte[5];
            System.arraycopy(data, EVENT_DATA_IDX + (i * 32) + 24, tag_number, 0, 5);
            evt[i].setTagID(tag_number);
            evt[i].setType(data[EVENT_DATA_IDX + (i * 32) + 29]);

            if (logger.isDebugEnabled()) {
                logger.debug("Event - Sequence tag found: " + evt[i].getSequence());
                logger.debug("Event - Key Serial number: " + String.format("0x%08X", evt[i].getKeySerialNo()));
                logger.debug("Event - Type: " + evt[i].getType());
                logger.debug("Event - Time: " + evt[i].getTime());
                logger.debug("Event - Lock Serial: " + String.format("0x%08X", evt[i].getLockSerialNo()));
                logger.debug("Event - RF String: " + evt[i].getTagId());
                logger.debug("Event - RF Tag: " + String.format("0x%010X", evt[i].getTagRfId()));

                logger.debug("Event - Latitude: " + evt[i].getLat());
                logger.debug("Event - Longitude: " + evt[i].getLon());
            }
        }
        return evt;
    }
}
