/*
 * Packs one lock schedule entry into a fixed 32-byte record, big-endian throughout: a 4-byte lock
 * serial at offset 0x0C, 4-byte start and end times at 0x10 and 0x14, a 5-byte RF tag at 0x18 and
 * a one-byte operation code at 0x1E. Each setter writes only its own slice of one shared buffer,
 * so they can run in any order, and bytes never written stay zero.
 */
package com.elranix.sog.protocol.glam;

import com.elranix.glam.api.IShareLockEnums;

public class Transaction
{
	private byte []data = new byte[32];
		
	private static final int TRANS_LAT_IDX = 0x0000;
	private static final int TRANS_LON_IDX = 0x0004;
	private static final int TRANS_RADIUS_IDX = 0x0008;
	private static final int TRANS_LOCK_SER_IDX = 0x000C;
	private static final int TRANS_START_IDX = 0x0010;
	private static final int TRANS_END_IDX = 0x0014;
	private static final int TRANS_RFID_IDX = 0x0018;
	private static final int TRANS_TYPE_IDX = 0x001E;
	
	private static final int TRANS_TYPE_ACCESS = 0x01;
	private static final int TRANS_TYPE_COMMISSION = 0x02;
	private static final int TRANS_TYPE_ACCESS_COMM = 0x03;
	private static final int TRANS_TYPE_NOAUTH = 0x04;
	private static final int TRANS_TYPE_LATE_AUTH = 0x05;
	private static final int TRANS_TYPE_REPLACE_LATCH = 0x06;
	
	private static final byte TAG_BYTE_LENGTH = 5;
	private static final byte TAG_BYTE_SHIFT_LENGTH = 4;
	
	public Transaction()
	{
		
	}
		
	/**
	 * Reads the first eight characters as four hex pairs, most significant first: "0A0B0C0D"
	 * stores 0x0A, 0x0B, 0x0C, 0x0D at offsets 0x0C to 0x0F. A shorter string throws
	 * StringIndexOutOfBoundsException, and a non-hex pair throws NumberFormatException.
	 */
	public void setLockSerial(final String ser)
	{		
		for(int i = 0; i < 4; ++i)
			data[TRANS_LOCK_SER_IDX + i] = (byte)(Integer.parseInt(ser.substring((i*2), (i*2) + 2), 16) & 0xFF);
	}
	
	public void setLockSerial(final int ser)
	{
		long mask = 0xFF000000L;
		
		for(int i = 0; i < 4; ++i)
		{
			// The mask keeps only byte i counted from the top, and the shift brings it down, so
			// 0x12345678 becomes 0x12, 0x34, 0x56, 0x78. The mask also drops the sign-extension
			// bits a negative int gains when widened to long.
			data[TRANS_LOCK_SER_IDX + i] = (byte) ((ser & mask) >>> (3-i)*8);
			mask >>>= 8;
		}
	}
	
	public void setLockRfId(final String rf_id)
	{
		for(int i = 0; i < TAG_BYTE_LENGTH; ++i)
		{
			data[TRANS_RFID_IDX + i] = (byte)(Integer.parseInt(rf_id.substring((i*2), (i*2) + 2), 16) & 0xFF);
		}
	}
	
	public void setLockRfId(final long rf_id)
	{
		long mask = 0xFF00000000L;
		
		for(int i = 0; i < TAG_BYTE_LENGTH; ++i)
		{
			// Uses the same scheme over 40 bits: the mask starts at bits 32 to 39, so 0x0102030405
			// is stored as 01 02 03 04 05 and anything above bit 39 is ignored.
			data[TRANS_RFID_IDX + i] = (byte) ((rf_id & mask) >>> (TAG_BYTE_LENGTH-1-i)*8);
			mask >>>= 8;
		}
	}
	
	/**
	 * An operation without a case hits the default and leaves the type byte as it was, which is
	 * zero on a new instance. A null argument throws NullPointerException from the enum switch.
	 */
	public void setLockOperation(final IShareLockEnums.eScheduleOperation oper)
	{
		switch(oper)
		{
		case ACCESS:
			data[TRANS_TYPE_IDX] = TRANS_TYPE_ACCESS;
			break;
		case ACCESS_COMMISSION:
			data[TRANS_TYPE_IDX] = TRANS_TYPE_ACCESS_COMM;
			break;
		case COMMISSION:
			data[TRANS_TYPE_IDX] = TRANS_TYPE_COMMISSION;
			break;
		case LATCH_REPLACEMENT:
			data[TRANS_TYPE_IDX] = TRANS_TYPE_REPLACE_LATCH;
			break;
		default:
			break;
		}
	}
	
	public void setStartTime(final int start)
	{
		data[TRANS_START_IDX] = (byte)((start >> 24) & 0xFF); 
		data[TRANS_START_IDX + 1] = (byte)((start >> 16) & 0xFF);
		data[TRANS_START_IDX + 2] = (byte)((start >> 8) & 0xFF);
		data[TRANS_START_IDX + 3] = (byte)((start) & 0xFF);
	}
	
	public void setEndTime(final int end)
	{
		data[TRANS_END_IDX] = (byte)((end >> 24) & 0xFF);
		data[TRANS_END_IDX + 1] = (byte)((end >> 16) & 0xFF);
		data[TRANS_END_IDX + 2] = (byte)((end >> 8) & 0xFF);
		data[TRANS_END_IDX + 3] = (byte)((end) & 0xFF);
	}
	
	/**
	 * Returns the live buffer, not a copy, so later setter calls change bytes the caller already
	 * holds.
	 */
	public byte[] getData()
	{
		return data;
	}
}
