/*
 * Turns the notification fetched for a key into a MSG_SET message. getKeyNotifications must run
 * first to store the notification; getNotification then writes the text into notify tags, adding
 * the colour when present. With nothing stored or a null text, getNotification falls back to
 * none(), an empty notify message.
 */
package com.elranix.sog.protocol.sog;

import com.elranix.sog.client.service.KeyService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.logic.api.KeyNotification;
import com.elranix.sog.utils.GeneralUtils;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;

import kmsg.KMsg;
import kmsg.KTagFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SogNotificationManager {

	private static final Logger logger = LoggerFactory.getLogger(SogNotificationManager.class);
	/**
	 * Limit passed to GeneralUtils.clip for each text line sent to the key.
	 */
	private static final int MAX_NOTIFY_WIDTH = 23;

	/**
	 * Set only by getKeyNotifications; a failed fetch leaves the previous value in place.
	 */
	private KeyNotification notification = null;

	public boolean isNotificationsAvailable() {
		return (notification != null);
	}

	public KMsg getNotification() {
		if (isNotificationsAvailable() && (notification.getMessage() != null)) {
			KTagFactory factory = new KTagFactory();
			KMsg kmsg1 = new KMsg(GLAM.GLAM_MsgID.MSG_SET.ordinal());
			if (notification.getMessage().contains("\n")) {

				// keep trailing empty parts so both lines always exist
				String[] messages = notification.getMessage().split("\n", -1);
				// Only the first two lines are used. The first goes into the notify tag and the
				// second into the lock status tag; for example "A\nB\nC" sends "A" and "B".
				String msg = GeneralUtils.clip(messages[0], MAX_NOTIFY_WIDTH);
				kmsg1.addTag(factory
						.createKTag(
								GLAM.GLAM_TagID.TAG_NOTIFY_MSG.ordinal(),
								msg));

				msg = GeneralUtils.clip(messages[1], MAX_NOTIFY_WIDTH);
				kmsg1.addTag(factory
						.createKTag(
								GLAM.GLAM_TagID.TAG_LOCK_STATUS.ordinal(),
								msg));
			} else {
				String msg = GeneralUtils.clip(notification.getMessage(), MAX_NOTIFY_WIDTH);
				kmsg1.addTag(factory
						.createKTag(
								GLAM.GLAM_TagID.TAG_NOTIFY_MSG.ordinal(),
								msg));
			}
			// Colour is added as a separate lock description tag only when it is non-null and
			// non-empty.
			if ((notification.getColour() != null)
					&& !notification.getColour().isEmpty()) {

				kmsg1.addTag(factory
						.createKTag(
								GLAM.GLAM_TagID.TAG_LOCK_DESC.ordinal(),
								notification.getColour()));
			}
			return kmsg1;
		}
		return none();
	}

	/**
	 * Gives the key an empty notify text, the reply used when there is nothing to show.
	 */
	public KMsg none() {
		KTagFactory factory = new KTagFactory();
		KMsg kmsg1 = new KMsg(GLAM.GLAM_MsgID.MSG_SET.ordinal());
		kmsg1.addTag(factory.createKTag(
				GLAM.GLAM_TagID.TAG_NOTIFY_MSG.ordinal(), ""));
		return kmsg1;
	}

	/**
	 * Errors are only logged, so callers see the outcome through isNotificationsAvailable; a null
	 * notification from the service also makes it false.
	 */
	public void getKeyNotifications(int keySerial, GlamSession session) {
		try {
			KeyService ks = new KeyService(session);
			notification = ks.keyNotification(keySerial);

		} catch (ClientHandlerException ex) {
			logger.error("Could not log key event upload complete.\n" + ex);
		} catch (UniformInterfaceException ex) {
			logger.error("{}",ex);

		} catch (IOException ex) {
			logger.error("{}",ex);

		}
	}

}
