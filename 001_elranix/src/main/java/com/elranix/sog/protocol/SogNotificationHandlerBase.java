package com.elranix.sog.protocol;

import com.elranix.glam.server.Configuration;
import com.elranix.sog.protocol.sog.SogNotificationManager;

import org.apache.log4j.Logger;

/**
 * The SOG Protocol notification handled base extends a {@link SogDynamicBaseHandler}.
 * It ensures that throughout the particular endpoint handled such as fingerprint enabled devices etc.
 * that the abstraction of notifications isn't repeated in various protocol versions.
 */
public class SogNotificationHandlerBase extends SogDynamicBaseHandler {
	private static final Logger logger = Logger.getLogger(SogNotificationHandlerBase.class);
	// Notification's manager responsible for handling any notifications for the key.
	protected final SogNotificationManager notificationManager = new SogNotificationManager();
	
	/**
	 * Handles the request for notifications, if enabled. The notification manager is responsible
	 * for making the message required for notifications. This method uses the 
	 * {@link SogNotificationManager} to aid with making notifications.
	 */
	protected void handleNotifications() {
		// Requested notification.
		if (logger.isDebugEnabled()) {
			// Every path below sends exactly one message, so the key always gets an answer: either
			// a notification or the none message.
			logger.debug("Requesting notification. ");
		}
		// Notifications disabled? If it is disabled then we reply with a notification none message.
		if (Configuration.getNotificationEnabled()) {
			// Get any notification
			notificationManager.getKeyNotifications(m_KeySerial, getSession().getGlamSession());
			// Do we have any notifications to report?
			if (notificationManager != null && notificationManager.isNotificationsAvailable()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Key has notifications to send down");
				}
				// Send details of whether we have any notifications down.
				sendKMsg(notificationManager.getNotification());
			}
			else {
				// Indicate that we don't have any notifications.
				sendKMsg(notificationManager.none());
			}
		}
		else {
			if (logger.isDebugEnabled()) {
				// With notifications disabled the key still gets the none message instead of no
				// reply.
				logger.debug("Notifications disabled.");
			}
			// Indicate that we don't have any notifications.
			sendKMsg(notificationManager.none());
		}
	}
	
}
