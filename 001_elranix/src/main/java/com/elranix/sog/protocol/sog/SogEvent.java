package com.elranix.sog.protocol.sog;

import com.elranix.sog.utils.GeneralUtils;

import java.util.Arrays;

import kmsg.KMsg;
import kmsg.KTag;
import kmsg.KTagBytes;
import kmsg.KTagString;
import kmsg.KTagUInt32;
import kmsg.KTagUInt8;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to hold the Associated event data from a GLAM message.
 * 
 */
public class SogEvent implements IBaseEvent {
	private static final Logger logger = LoggerFactory.getLogger(SogEvent.class);

	/**
	 * @see IBaseEvent#getSequence
	 */
	private int Sequence;

	/**
	 * @see IBaseEvent#getLat
	 */
	private double Lat;

	/**
	 * @see IBaseEvent#getLon
	 */
	private double Lon;

	/**
	 * @see IBaseEvent#getTime
	 */
	private int Time;

	/**
	 * Unique RFID Tag Id
	 */
	private byte[] TagId;

	/**
	 * @see IBaseEvent#getType
	 */
	private int Type;

	private int m_LockType;

	/**
	 * @see IBaseEvent#getLockSerialNo
	 */
	private int m_LockSerialNo;

	/**
	 * @see IBaseEvent#getKeySerialNo
	 */
	private int m_KeySerialNo;

	/**
	 * @see IBaseEvent#getTagRfId
	 */
	private long m_TagRfId;

	/**
	 * @see IBaseEvent#getUserId
	 */
	private String userId;

	/**
	 * Boxed so that null means the battery tag never arrived, unlike the int fields that stay at
	 * 0.
	 */
	private Integer batteryLow;

	private Integer batteryHigh;

	/**
	 * Fingerprint data that goes along with this event data.  Will be null if no fingerprint data is present.
	 */
	private byte[] m_Fingerprint;

	/**
	 * Fields left out here stay null: user id, battery levels, fingerprint and TagId.
	 */
	public SogEvent()
	{
		// Initialize our private data values.
		Sequence = 0;
		Lat = 0.0;
		Lon = 0.0;
		Time = 0;
		Type = 0;
		m_LockSerialNo = 0;
		m_KeySerialNo = 0;
		m_TagRfId = 0;
		m_LockType = 0;
	}

	/**
	 * Lock type, battery levels and TagId are not taken from the source and keep their field
	 * defaults. The fingerprint array reference is shared, not copied.
	 */
	public SogEvent(SogEvent evt){
		this.Sequence = evt.getSequence();
		this.Lat = evt.getLat();
		this.Lon = evt.getLon();
		this.Time = evt.getTime();
		this.Type = evt.getType();
		this.m_LockSerialNo = evt.getLockSerialNo();
		this.m_KeySerialNo = evt.getKeySerialNo();
		this.m_TagRfId = evt.getTagRfId();
		this.m_Fingerprint = evt.getFingerprint();
		this.userId = evt.getUserId();
	}

	public void populate(KMsg msg) {
		if (null != msg) {
			KTag tag = msg.gotoFirst();
			while ((tag = msg.getTag()) != null) {
				// Each recognised tag overwrites its field, so a repeated tag ID keeps the last
				// value; unknown IDs are skipped and a null message leaves every field as it was.
				// The cast must match the tag's real class or a ClassCastException is thrown.
				if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal()) {
					// Unsigned 32-bit values above 0x7FFFFFFF wrap negative in the int cast, e.g.
					// 0xFFFFFFFF becomes -1.
					Sequence = (int) ((KTagUInt32)tag).getValue();
					if (logger.isDebugEnabled()) {
						logger.debug("Event - Sequence tag found: " + Sequence);
					}
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_SN.ordinal()) {
					m_KeySerialNo = (int) ((KTagUInt32)tag).getValue();
					if (logger.isDebugEnabled()) {
						logger.debug("Event - Key Serial number: " + ((KTagUInt32)tag).getValue());
					}
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_EVT_TYPE.ordinal()) {
					Type = ((KTagUInt8)tag).getValue();
					if (logger.isDebugEnabled()) {
						logger.debug("Event - Type: " + Type);
					}
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_TIME.ordinal()) {
					Time = (int) ((KTagUInt32)tag).getValue();
					if (logger.isDebugEnabled()) {
						logger.debug("Event - Time: " + Time);
					}
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_SN.ordinal()) {
					m_LockSerialNo = (int) ((KTagUInt32)tag).getValue();
					if (logger.isDebugEnabled()) {
						logger.debug("Event - Lock Serial: " + String.format("0x%08X", m_LockSerialNo));
					}
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_TAG.ordinal()) {
					m_TagRfId = GeneralUtils.tagToLong(((KTagBytes)tag).getValue());
					if (logger.isDebugEnabled()) {
						// Pads to ten hex digits, one per nibble of a 40-bit tag.
						logger.debug("Event - RF Tag: " + String.format("0x%010X", m_TagRfId));
					}
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_LAT.ordinal()) {
					Lat = GeneralUtils.fixedToDouble((int) ((KTagUInt32)tag).getValue());
					if (logger.isDebugEnabled()) {
						logger.debug("Event - Latitude: " + Lat  + " Int Latittude: " + ((KTagUInt32)tag).getValue());
					}
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_LON.ordinal()) {
					Lon = GeneralUtils.fixedToDouble((int) ((KTagUInt32)tag).getValue());
					if (logger.isDebugEnabled()) {
						logger.debug("Event - Longitude: " + Lon + " Int Longitude: " + ((KTagUInt32)tag).getValue());
					}
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_TYPE.ordinal()) {
					// After the int cast any wire value of 2^31 or more is negative, and the check
					// below turns it into 0.
					m_LockType = (int) ((KTagUInt32)tag).getValue();
					if (m_LockType < 0) {
						m_LockType = 0;
					}
					if (logger.isDebugEnabled()) {
						logger.debug("Event - Lock Type: " + String.format("%d", m_LockType));
					}
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_FINGERPRINT_DATA.ordinal()) {
					// Here we get a copy of the fingerprint data as temporary data.
					byte[] kmsgArray = ((KTagBytes)tag).getValue();
					// A tag without a byte array leaves any earlier fingerprint in place.
					if (null != kmsgArray) {
						// The copy keeps the fingerprint independent of the message's own buffer.
						m_Fingerprint = Arrays.copyOf(kmsgArray, kmsgArray.length);
						if (logger.isDebugEnabled()) {
							logger.debug("Event - Fingerprint Data Length: " + String.format("%d", m_Fingerprint.length));
						}
					}
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_USER_ID.ordinal()) {
					userId = ((KTagString) tag).getValue();
					if (logger.isDebugEnabled()) {
						logger.debug("Event - User Id: " + userId);
					}
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_BATTERY_HIGH.ordinal()) {
					batteryHigh = (int) ((KTagUInt32) tag).getValue();
					if (logger.isDebugEnabled()) {
						logger.debug("Event - Battery High: " + batteryHigh);
					}
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_BATTERY_LOW.ordinal()) {
					batteryLow = (int) ((KTagUInt32) tag).getValue();
					if (logger.isDebugEnabled()) {
						logger.debug("Event - Battery Low: " + batteryLow);
					}
				}
			}
		}
	}

	/**
	 *
	 * Get the latitude value of the position this event referenced. The value
	 * is converted from the glam message when the event is populated.
	 *
	 * @see IBaseEvent#getLat
	 */
	@Override
	public double getLat() {
		return Lat;
	}

	@Override
	public double getLon() {
		return Lon;
	}

	@Override
	public int getSequence() {
		return Sequence;
	}

	public byte[] getTagId() {
		return TagId;
	}

	@Override
	public int getTime() {
		return Time;
	}

	@Override
	public int getType() {
		return Type;
	}

	public static Logger getLogger() {
		return logger;
	}

	@Override
	public int getKeySerialNo() {
		return m_KeySerialNo;
	}

	@Override
	public int getLockSerialNo() {
		return m_LockSerialNo;
	}

	@Override
	public long getTagRfId() {
		return m_TagRfId;
	}

	@Override
	public void setTime(int time) {
		Time = time;
	}

	@Override
	public void setType(int type) {
		// Keeps only the low 8 bits, the range of the UInt8 type tag, e.g. 0x1FF becomes 0xFF.
		Type = type & 0xFF;
	}

	/**
	 * Get the fingerprint data that goes along with this event.  Will return null if there was no fingerprint data in
	 * the original Glam message.
	 * @return A byte array of fingerprint data, or null.
	 */
	public byte[] getFingerprint() {
		return m_Fingerprint;
	}

	/**
	 * Set the fingerprint data that goes along with this event.
	 * @param fingerprint The given fingerprint data.
	 */
	public void setFingerprint(byte[] fingerprint) {
		// Stores the caller's array itself, so later changes to it show through getFingerprint.
		m_Fingerprint = fingerprint;
	}

	/**
	 * Get whether the associated message is valid of not according to the serial number value. It is assumed to be invalid if
	 * equal to the default value loaded during population of the object. Valid is true, invalid is false.
	 * 
	 * @return Validity of associated position message.
	 */
	public boolean isValidSerial() {
		// Zero is also the value left when no lock serial tag was read.
		if ((m_LockSerialNo == 0x12345678) || (m_LockSerialNo == 0)) {
			return false;
		}
		else {
			return true;
		}
	}

	public boolean isValidRfId() {
		// Zero is the value left when no RF tag was read.
		if ((m_TagRfId == -1) || (m_TagRfId == 0))	{
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Get whether the associated message is valid of not according to the latitude and longitude values. It is assumed to be 
	 * invalid if either the latitude or the longitude is 0.0, which should indicate that the message was null when populate got the 
	 * message. Valid is true, invalid is false.
	 * 
	 * @return Validity of associated position message.
	 */
	public boolean validPos() {
		// The test is exact, so a real position on the equator or prime meridian is also reported
		// as invalid.
		if ((Lat == 0.0) || (Lon == 0.0)) {
			return false;
		}
		else {
			return true;
		}
	}

	public int getLockType() {
		return m_LockType;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	public Integer getBatteryHigh() {
		return batteryHigh;
	}

	public Integer getBatteryLow() {
		return batteryLow;
	}
}
