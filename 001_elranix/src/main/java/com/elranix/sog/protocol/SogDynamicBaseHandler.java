/*
 * Builds a MSG_CFG KMsg that tells a connected device the current key's mode and ACL setting, and
 * sends it through sendKMsg, using m_Key from SogProtocolHandler.
 */
package com.elranix.sog.protocol;

import com.elranix.glam.api.Key;
import com.elranix.sog.protocol.sog.GLAM;

import kmsg.KMsg;
import kmsg.KTagFactory;

import org.apache.log4j.Logger;

public class SogDynamicBaseHandler extends SogProtocolHandler
{
	private static final Logger logger = Logger.getLogger(SogDynamicBaseHandler.class);

	/**
	 * Sends the dynamic auto/manual and ACL setting of the key back to an SOG connected device.
	 */
	protected void handleKeyDynamicConfig(Short keyModeSetting)
	{
		if (m_Key == null || keyModeSetting == null)
		{
			// do nothing
		}
		else
		{
			KMsg msg = new KMsg(GLAM.GLAM_MsgID.MSG_CFG.ordinal());
			msg.addTag(KTagFactory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), 0L));
			// The incoming setting is only logged; the value sent is rebuilt from m_Key below.
			short tmp = keyModeSetting;

			if (logger.isDebugEnabled())
				logger.debug("Current configuration key sent: " + tmp);

			// Bit 0 is 1 for a manual key and 0 for an automatic one, and bit 1 is set when
			// allowACL is true: manual with ACL gives 3, automatic without ACL gives 0.
			tmp = (short) ((m_Key.getKeyMode() == Key.eKeyOperationMode.AUTOMATIC) ? 0 : 1);
			if (m_Key.allowACL() != null && m_Key.allowACL())
				tmp |= 0x02;
			else
				tmp &= 0x01;

			if (logger.isDebugEnabled())
				logger.debug("Key now configured to: " + tmp);

			msg.addTag(KTagFactory.createKTag(GLAM.GLAM_TagID.TAG_KEY_MANUAL.ordinal(), tmp));

			sendKMsg(msg);
		}
	}

}
