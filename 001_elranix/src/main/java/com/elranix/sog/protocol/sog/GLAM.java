/*
 * Builds the Kourier dictionary for the GLAM protocol. Message and tag IDs come from enum
 * ordinals; each tag is paired with a wire value type and each message with a tag list. All three
 * arrays are then packed into one KourierDictDef with dictionary ID and version 1. One instance is
 * created eagerly and returned by get(), so the arrays and DictDef are built once, when the class
 * loads. Instance fields initialize top to bottom, so the tag lists must precede glam_msg_list and
 * every array must precede DictDef.
 */
package com.elranix.sog.protocol.sog;

import com.elranix.kmsg.kourier.ITag;
import com.elranix.kmsg.kourier.KourierDictDef;
import com.elranix.kmsg.kourier.KourierMetaDef;
import com.elranix.kmsg.kourier.KourierMsgDef;
import com.elranix.kmsg.kourier.KourierTagDef;

import java.util.ArrayList;
import java.util.Arrays;

import static com.elranix.sog.protocol.sog.GLAM.GLAM_TagID.*;
import static kmsg.KTag.KTagType.*;

public class GLAM {
    /**
     * Created during class initialization, so get() never returns null and every caller shares the
     * same arrays and DictDef.
     */
    private static final GLAM m_Instance = new GLAM();

    public static GLAM get() {
        return m_Instance;
    }

    /**
     * Message IDs are the ordinals passed to KourierMsgDef below, so MSG_SET is 0 and
     * MSG_USER_INFO is 10. Inserting or reordering constants changes the ID of every later
     * message.
     */
    public enum GLAM_MsgID {
        MSG_SET,
        MSG_REQ,
        MSG_ERR,
        MSG_EVT,
        MSG_TRANS,
        MSG_DATA,
        MSG_DEL,
        MSG_CFG,
        MSG_LOCK_INFO,
        MSG_FINGERPRINT_INFO,
        MSG_USER_INFO,
    }

    /**
     * intValue() makes each tag's ID its position in this enum, from TAG_KEY_SN at 0 to
     * TAG_SITE_NAME at 76. Inserting a constant anywhere but the end shifts the ID of every tag
     * after it.
     */
    public enum GLAM_TagID implements ITag {
        TAG_KEY_SN,
        TAG_KEY_BOX,
        TAG_KEY_CELL,
        TAG_KEY_PIN,
        TAG_KEY_PUK,
        TAG_KEY_APN,
        TAG_KEY_APN_PASS,
        TAG_KEY_APN_USER,
        TAG_KEY_SW,
        TAG_KEY_HW,
        TAG_KEY_INDICATE,
        TAG_KEY_BAR,
        TAG_KEY_BATTERY,
        TAG_EVT_TYPE,
        TAG_LOCK_SN,
        TAG_LOCK_SEQ,
        TAG_LOCK_LAT,
        TAG_LOCK_LON,
        TAG_LOCK_TIME,
        TAG_LOCK_TAG,
        TAG_LOCK_STATUS,
        TAG_LOCK_OPEN,
        TAG_LOCK_CLOSE,
        TAG_LOCK_DESC,
        TAG_LOCK_TYPE,
        TAG_TRANS_TYPE,
        TAG_TRANS_START,
        TAG_TRANS_END,
        TAG_TRANS_RADUIS,
        TAG_TRANS_LAT,
        TAG_TRANS_LON,
        TAG_TRANS_ACK,
        TAG_TRANS_CNT,
        TAG_TRANS_REQ,
        TAG_TRANS_DURESS,
        TAG_SRV_NAME,
        TAG_SRV_PORT,
        TAG_BIN_DATA,
        TAG_FILE_NAME,
        TAG_FILE_SIZE,
        TAG_FILE_PACKET,
        TAG_FILE_CRC,
        TAG_FILE_VERSION,
        TAG_JSON_NAME,
        TAG_JSON_PORT,
        TAG_KEY_MANUAL,
        TAG_GPS_SPOOFING,
        TAG_JOB_CARD,
        TAG_ID_CLOSE,
        TAG_ID_OPEN,
        TAG_LOGIC_AND,
        TAG_LOGIC_OR,
        TAG_LOGIC_END,
        TAG_LOCK_INFO,
        TAG_LOCK_END,
        TAG_LOCK_COOLDOWN_TIME,
        TAG_LOCK_ONE_SHOT,
        TAG_TRANS_SITE_ID,
        TAG_NOTIFY_MSG,
        TAG_KEY_POWER_DOWN,
        TAG_FINGERPRINT_DATA,
        TAG_FINGERPRINT_COUNT,
        TAG_TRANS_BAR,
        TAG_BLE_MAC,
        TAG_SUSPEND,
        TAG_UNSUSPEND,
        TAG_SUSPEND_DURESS,
        TAG_USER_ID,
        TAG_USER_FIRSTNAME,
        TAG_USER_LASTNAME,
        TAG_USER_INFO,
        TAG_USER_END,
        TAG_USER_INDEX,
        TAG_VERIFY_TIMEOUT,
        TAG_BATTERY_LOW,
        TAG_BATTERY_HIGH,
        TAG_SITE_NAME;

        @Override
        public int intValue() {
            return ordinal();
        }
    }

    /**
     * Has no explicit codes, so any numeric value for these indicators can only come from
     * ordinal(): TRANSFER 0, LOCK 1, ERROR 2.
     */
    public enum TAG_KEY_INDICATE_Type {
        INDICATE_KEY_TRANSFER,
        INDICATE_KEY_LOCK,
        INDICATE_KEY_ERROR,
    }

    /**
     * Codes are explicit and not contiguous: after 17 they jump to 22, then 25, then 31 to 36.
     * Convert with getMask(), not ordinal(); for example, EVENT_KEY_COMMS_FAILURE has ordinal 18
     * but code 22. TAG_EVT_TYPE is declared KT_UINT8, so codes must stay below 256.
     */
    public enum TAG_EVT_TYPE_Type {
        EVENT_KEY_START(0),
        EVENT_KEY_LOCK_DISCOVERY(1),
        EVENT_KEY_OPEN_AUTH(2),
        EVENT_KEY_CLOSE_AUTH(3),
        EVENT_KEY_CLOSE_AUTH_LATE(4),
        EVENT_KEY_OPEN_AUTH_CLOSED(5),
        EVENT_KEY_CLOSE_AUTH_OPENED(6),
        EVENT_KEY_OPEN_ERROR(7),
        EVENT_KEY_CLOSE_ERROR(8),
        EVENT_KEY_OPEN_ATTEMPT(9),
        EVENT_KEY_CLOSE_ATTEMPT(10),
        EVENT_KEY_AUTH_COMM_SUCCESS(11),
        EVENT_KEY_AUTH_COMM_FAILURE(12),
        EVENT_KEY_OPEN_NOTAG(13),
        EVENT_KEY_CLOSE_NOTAG(14),
        EVENT_KEY_TAG_CHECK_ERROR(15),
        EVENT_KEY_DURESS(16),
        EVENT_KEY_TAMPER(17),
        EVENT_KEY_COMMS_FAILURE(22),
        EVENT_KEY_INIT_COMMS_FAILURE(25),
        EVENT_KEY_OPEN_AUTH_NO_GPS(31),
        EVENT_KEY_CLOSE_AUTH_NO_GPS(32),
        EVENT_KEY_OPEN_AUTH_RADUIS_LRG(33),
        EVENT_KEY_CLOSE_AUTH_RADUIS_LRG(34),
        EVENT_KEY_OPEN_AUTH_TIME_INVAL(35),
        EVENT_KEY_CLOSE_AUTH_TIME_INVAL(36),
        ;

        private final int mask;

        TAG_EVT_TYPE_Type(int mask) {
            this.mask = mask;
        }

        public int getMask() {
            return mask;
        }
    }

    /**
     * Codes start at 1, so each getMask() value is one more than the ordinal; TRANS_TYPE_SITE_SYNC
     * is ordinal 6 and code 7. TAG_TRANS_TYPE is declared KT_UINT8.
     */
    public enum TAG_TRANS_TYPE_Type {
        TRANS_TYPE_ACCESS(1),
        TRANS_TYPE_COMMISSION(2),
        TRANS_TYPE_ACCESS_COMM(3),
        TRANS_TYPE_NOAUTH(4),
        TRANS_TYPE_LATE_AUTH(5),
        TRANS_TYPE_REPLACE_LATCH(6),
        TRANS_TYPE_SITE_SYNC(7);

        private final int mask;

        TAG_TRANS_TYPE_Type(int mask) {
            this.mask = mask;
        }

        public int getMask() {
            return mask;
        }
    }

    /**
     * Dictionary ID and version, passed as the first two arguments of KourierDictDef.
     */
    public final short dictID = 1;
    public final short dictVer = 1;

    /**
     * Pairs tag IDs with their KTag value types, for example TAG_KEY_SN as KT_UINT32 and
     * TAG_LOCK_TAG as KT_BYTES. DictDef takes its tag count from this array's length, so the count
     * follows the entries listed here.
     */
    public final KourierTagDef[] glam_tag_list = {
            new KourierTagDef(TAG_KEY_SN, KT_UINT32),
            new KourierTagDef(TAG_KEY_BOX, KT_STRING),
            new KourierTagDef(TAG_KEY_CELL, KT_STRING),
            new KourierTagDef(TAG_KEY_PIN, KT_STRING),
            new KourierTagDef(TAG_KEY_PUK, KT_STRING),
            new KourierTagDef(TAG_KEY_APN, KT_STRING),
            new KourierTagDef(TAG_KEY_APN_PASS, KT_STRING),
            new KourierTagDef(TAG_KEY_APN_USER, KT_STRING),
            new KourierTagDef(TAG_KEY_SW, KT_STRING),
            new KourierTagDef(TAG_KEY_HW, KT_STRING),
            new KourierTagDef(TAG_KEY_INDICATE, KT_UINT8),
            new KourierTagDef(TAG_KEY_BAR, KT_UINT8),
            new KourierTagDef(TAG_KEY_BATTERY, KT_UINT8),
            new KourierTagDef(TAG_EVT_TYPE, KT_UINT8),
            new KourierTagDef(TAG_LOCK_SN, KT_UINT32),
            new KourierTagDef(TAG_LOCK_SEQ, KT_UINT32),
            new KourierTagDef(TAG_LOCK_LAT, KT_UINT32),
            new KourierTagDef(TAG_LOCK_LON, KT_UINT32),
            new KourierTagDef(TAG_LOCK_TIME, KT_UINT32),
            new KourierTagDef(TAG_LOCK_TAG, KT_BYTES),
            new KourierTagDef(TAG_LOCK_STATUS, KT_STRING),
            new KourierTagDef(TAG_LOCK_OPEN, KT_UINT8),
            new KourierTagDef(TAG_LOCK_CLOSE, KT_UINT8),
            new KourierTagDef(TAG_LOCK_DESC, KT_STRING),
            new KourierTagDef(TAG_LOCK_TYPE, KT_UINT32),
            new KourierTagDef(TAG_TRANS_TYPE, KT_UINT8),
            new KourierTagDef(TAG_TRANS_START, KT_UINT32),
            new KourierTagDef(TAG_TRANS_END, KT_UINT32),
            new KourierTagDef(TAG_TRANS_RADUIS, KT_UINT32),
            new KourierTagDef(TAG_TRANS_LAT, KT_UINT32),
            new KourierTagDef(TAG_TRANS_LON, KT_UINT32),
            new KourierTagDef(TAG_TRANS_ACK, KT_UINT8),
            new KourierTagDef(TAG_TRANS_CNT, KT_UINT32),
            new KourierTagDef(TAG_TRANS_REQ, KT_UINT8),
            new KourierTagDef(TAG_TRANS_DURESS, KT_UINT8),
            new KourierTagDef(TAG_SRV_NAME, KT_STRING),
            new KourierTagDef(TAG_SRV_PORT, KT_UINT16),
            new KourierTagDef(TAG_BIN_DATA, KT_BYTES),
            new KourierTagDef(TAG_FILE_NAME, KT_STRING),
            new KourierTagDef(TAG_FILE_SIZE, KT_UINT32),
            new KourierTagDef(TAG_FILE_PACKET, KT_UINT32),
            new KourierTagDef(TAG_FILE_CRC, KT_UINT16),
            new KourierTagDef(TAG_FILE_VERSION, KT_UINT32),
            new KourierTagDef(TAG_JSON_NAME, KT_STRING),
            new KourierTagDef(TAG_JSON_PORT, KT_UINT16),
            new KourierTagDef(TAG_KEY_MANUAL, KT_UINT8),
            new KourierTagDef(TAG_GPS_SPOOFING, KT_NULL),
            new KourierTagDef(TAG_JOB_CARD, KT_STRING),
            new KourierTagDef(TAG_ID_CLOSE, KT_BYTES),
            new KourierTagDef(TAG_ID_OPEN, KT_BYTES),
            new KourierTagDef(TAG_LOGIC_AND, KT_NULL),
            new KourierTagDef(TAG_LOGIC_OR, KT_NULL),
            new KourierTagDef(TAG_LOGIC_END, KT_NULL),
            new KourierTagDef(TAG_LOCK_INFO, KT_NULL),
            new KourierTagDef(TAG_LOCK_END, KT_NULL),
            new KourierTagDef(TAG_LOCK_COOLDOWN_TIME, KT_UINT32),
            new KourierTagDef(TAG_LOCK_ONE_SHOT, KT_UINT8),
            new KourierTagDef(TAG_TRANS_SITE_ID, KT_UINT32),
            new KourierTagDef(TAG_NOTIFY_MSG, KT_STRING),
            new KourierTagDef(TAG_KEY_POWER_DOWN, KT_UINT32),
            new KourierTagDef(TAG_FINGERPRINT_DATA, KT_BYTES),
            new KourierTagDef(TAG_FINGERPRINT_COUNT, KT_UINT8),
            new KourierTagDef(TAG_SUSPEND, KT_UINT32),
            new KourierTagDef(TAG_UNSUSPEND, KT_UINT32),
            new KourierTagDef(TAG_SUSPEND_DURESS, KT_UINT32),
            new KourierTagDef(TAG_USER_ID, KT_STRING),
            new KourierTagDef(TAG_USER_FIRSTNAME, KT_STRING),
            new KourierTagDef(TAG_USER_LASTNAME, KT_STRING),
            new KourierTagDef(TAG_USER_INFO, KT_NULL),
            new KourierTagDef(TAG_USER_END, KT_NULL),
            new KourierTagDef(TAG_USER_INDEX, KT_UINT32),
            new KourierTagDef(TAG_VERIFY_TIMEOUT, KT_UINT32),
    };

    /**
     * Tag lists handed to the message definitions, each holding only TAG_KEY_SN. They must be
     * declared before glam_msg_list, because instance fields initialize in order and a later
     * declaration would still be null when that array is built.
     */
    ArrayList<ITag> req_msg_set = new ArrayList<>(Arrays.asList(TAG_KEY_SN));
    ArrayList<ITag> req_msg_req = new ArrayList<>(Arrays.asList(TAG_KEY_SN));
    ArrayList<ITag> req_msg_evt = new ArrayList<>(Arrays.asList(TAG_KEY_SN));

    /**
     * Each entry takes the message ordinal, the size of its tag list and the list itself; entries
     * with 0 and null get no tag list. MSG_CFG reuses req_msg_set, so editing that list changes
     * both MSG_SET and MSG_CFG.
     */
    public final KourierMsgDef[] glam_msg_list = {
            new KourierMsgDef(GLAM_MsgID.MSG_SET.ordinal(), req_msg_set.size(), req_msg_set),
            new KourierMsgDef(GLAM_MsgID.MSG_REQ.ordinal(), req_msg_req.size(), req_msg_req),
            new KourierMsgDef(GLAM_MsgID.MSG_ERR.ordinal(), 0, null),
            new KourierMsgDef(GLAM_MsgID.MSG_EVT.ordinal(), req_msg_evt.size(), req_msg_evt),
            new KourierMsgDef(GLAM_MsgID.MSG_TRANS.ordinal(), 0, null),
            new KourierMsgDef(GLAM_MsgID.MSG_DATA.ordinal(), 0, null),
            new KourierMsgDef(GLAM_MsgID.MSG_DEL.ordinal(), 0, null),
            new KourierMsgDef(GLAM_MsgID.MSG_CFG.ordinal(), req_msg_set.size(), req_msg_set),
            new KourierMsgDef(GLAM_MsgID.MSG_LOCK_INFO.ordinal(), 0, null),
            new KourierMsgDef(GLAM_MsgID.MSG_FINGERPRINT_INFO.ordinal(), 0, null),
            new KourierMsgDef(GLAM_MsgID.MSG_USER_INFO.ordinal(), 0, null),
    };

    /**
     * Empty, so DictDef receives a meta count of 0.
     */
    KourierMetaDef[] glam_meta_list = {
    };

    /**
     * Declared last because it reads the lengths and contents of the three arrays above. With the
     * single instance, it is built once with 11 messages, 0 meta entries and the tag count from
     * glam_tag_list.
     */
    public KourierDictDef DictDef = new KourierDictDef(dictID, dictVer,
                                                glam_msg_list.length, glam_tag_list.length, glam_meta_list.length,
                                                glam_msg_list, glam_tag_list, glam_meta_list);
}
