/*
 * Builds three fixed transaction messages instead of asking the server, so the protocol layer can
 * be run without schedule data. The overriding fetch never uses the TransactionService made in the
 * constructor; it fills a fresh map, keys each message by m_IndexCnt, then calls resetLastSend.
 */
package com.elranix.sog.protocol.sog;

import com.elranix.sog.client.service.TransactionService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.utils.GeneralUtils;

import java.util.Calendar;
import java.util.Hashtable;

import kmsg.KMsg;
import kmsg.KTagFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The debug implementation of the transaction manager which sends some test messages to the lock.
 */
public class SogTransManDebug extends SogTransMan {

	private static final int NUM_TRANS = 3;

	private static final Logger logger = LoggerFactory.getLogger(SogTransManDebug.class);

	public SogTransManDebug(GlamSession session, int keySerial) {
		super(session, new TransactionService(session), keySerial);
	}

	@Override
	public void fetch() {

		final KTagFactory factory = new KTagFactory();
		System.out.println("Debug manager fetch.");
		// Lock serials run 2, 3, 4 across the three messages.
		long lockSer = 0x2L;
		// A new map drops earlier messages, but m_IndexCnt is not reset, so keys continue from its
		// current value.
		this.m_Transactions = new Hashtable<Integer, KMsg>();
		for (int i = 0; i < NUM_TRANS; i++) {
			System.out.println("KMsg " + i);
			KMsg trans = new KMsg(GLAM.GLAM_MsgID.MSG_TRANS.ordinal());
			trans.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), (long) this.m_IndexCnt));
			trans.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SN.ordinal(), lockSer++));
			trans.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_TAG.ordinal(),
					new byte[] { 10, 0x2, 0x3, 0x4, (byte) this.m_IndexCnt }));
			String desc = "GH 0000" + i;
			trans.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_DESC.ordinal(), desc));
			// Each message moves one degree: the first sits at -25.76667599, 28.250000381, the
			// third at -27.76667599, 30.250000381.
			trans.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_LAT.ordinal(),
					GeneralUtils.doubleToFixed(-25.76667599 - i)));
			trans.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_LON.ordinal(),
					GeneralUtils.doubleToFixed(28.250000381 + i)));
			trans.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_RADUIS.ordinal(), 3L));
			trans.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_TYPE.ordinal(), 0x2));
			long time = Calendar.getInstance().getTimeInMillis() / 1000L;
			// The start is 300 seconds before now and the end 3600 seconds after the start, so
			// each transaction is already open.
			time -= 300L;
			trans.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_START.ordinal(), time));
			trans.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_END.ordinal(), time + 3600L));
			this.m_Transactions.put(Integer.valueOf(m_IndexCnt++), trans);
		}
		resetLastSend();
	}
}
