/*
 * Static helpers that copy event fields into a lock event log record, convert 40-bit tag ids
 * between long and big-endian bytes, convert fixed-point angles to and from degrees, and clip
 * strings.
 */
package com.elranix.sog.utils;

import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.sog.protocol.sog.IBaseEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralUtils
{
    private static final Logger logger = LoggerFactory.getLogger(GeneralUtils.class);

    public static DEventLogStaticLock fromEventLog(IBaseEvent evt)
    {
        DEventLogStaticLock log = new DEventLogStaticLock();
        log.setKeySerialNo(evt.getKeySerialNo());
        log.setLockRfId(evt.getTagRfId());
        log.setLockSerialNo(evt.getLockSerialNo());
        log.setNotificationId(evt.getType());
        log.setLoggedTime(evt.getTime());
        log.setLatitude(evt.getLat());
        log.setLongitude(evt.getLon());

        // With a null user id the keyholder is left unset.
        if(evt.getUserId()!=null)
        {
            log.setKeyholderId(evt.getUserId());
        }

        if(logger.isDebugEnabled())
        {
            logger.debug("Event log: "+log.toString());
        }

        return log;
    }

    public static byte [] tagToBytes(long rf)
    {
        // Writes the low 40 bits big-endian and drops any higher bits, e.g. 0x0102030405 becomes
        // {01,02,03,04,05}.
        final byte[] rfId = new byte[5];

        long mask = 0xFF00000000L;
        for(int i=0; i<5; i++)
        {
            rfId[i] = (byte)((rf & mask) >>> ((4-i)*8));
            mask >>>= 8;
        }
        return rfId;
    }

    public static long tagToLong(byte [] tag)
    {
        long rfId = 0;

        byte shift = (byte)(tag.length-1);
        for(int i = 0; i<tag.length; i++)
        {
            // This is the inverse for arrays up to eight bytes; masking with 0xff stops sign
            // extension, e.g. {0x01,0xFF} gives 0x01FF = 511, and an empty array gives 0.
            rfId |= ((long)tag[i] & 0xffL) << ((shift-i)*8);
        }

        return rfId;
    }

    public static double fixedToDouble(int value)
    {
        double dblValue = 0.0;
        // -1 marks a missing value and maps to 0.0; otherwise 2^31 units equal 180 degrees, e.g.
        // 1073741824 gives 90.0.
        if(value != -1)
        {
            dblValue = (double)value;
            dblValue *= 180;
            dblValue /= 2147483648.0;
        }
        else
        {
            dblValue = 0.0;
        }

        return dblValue;
    }

    public static long doubleToFixed(double dblValue)
    {
        long value = 0;

        // The inverse scaling, truncated toward zero: 90.0 gives 1073741824. It returns a long
        // because 180.0 gives 2147483648, which is beyond int range.
        dblValue /= 180.0;
        dblValue *= 2147483648.0;
        value = (long)dblValue;

        return value;
    }

    public static String clip(String value, int maxLength)
    {
        // A null value yields "". maxLength must not be negative, since substring would then
        // throw.
        String msg = "";
        if(value != null)
        {
            if(value.length() > maxLength)
            {
                msg = value.substring(0, maxLength);
            } else {
                msg = value;
            }
        }
        return msg;
    }

}
