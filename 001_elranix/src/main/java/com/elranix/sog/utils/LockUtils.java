package com.elranix.sog.utils;

public class LockUtils
{
    public static int DEFAULT_SERIAL = 0x12345678;
    public static int ZERO_SERIAL = 0;
    public static long ZERO_TAG_ID = 0;

    /**
     * Only the two placeholder values fail; every other int, negatives included, passes.
     */
    public static boolean validSerial(int lockSerial)
    {
        // The default and the zero serial are not valid device serials.

        if(lockSerial == DEFAULT_SERIAL)
        {
            return false; // Reserved
        }
        else if((lockSerial == ZERO_SERIAL))
        {
            return false;
        }
        else
        {
            return true; // A valid serial
        }
    }

    /**
     * Only zero fails; any other value, negatives included, passes.
     */
    public static boolean validTagId(long tagId)
    {
        // Cases where the tag is not deemed recordable

        if(tagId == ZERO_TAG_ID)
        {
            return false;
        }

        return true;
    }
}
