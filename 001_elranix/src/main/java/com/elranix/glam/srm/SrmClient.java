/*
 * Runs a background thread that polls once per second: each pass opens a GlamSession, wraps it in
 * a ClientSrmService, would walk stakeholders and their SRM action logs, then closes the session
 * and sleeps. start sets the running flag before the thread starts, and stopClient clears it,
 * waits up to ten seconds for run to report that it has halted, and interrupts the thread if it
 * has not. The volatile running flag and the atomic halted flag are the state shared between the
 * caller and the polling thread.
 */
package com.elranix.glam.srm;

import com.elranix.glam.api.Stakeholder;
import com.elranix.glam.api.srm.SrmAction;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class SrmClient extends Thread implements Runnable
{
	private static final Logger logger = Logger.getLogger(SrmClient.class);

	private volatile boolean m_Running = true;
	/**
	 * Set to false when run begins and to true only after its loop exits, so stopClient can tell
	 * whether the thread has finished.
	 */
	private AtomicBoolean m_Halted = new AtomicBoolean();

	public SrmClient()
	{
	}

	@Override
	public synchronized void start()
	{
		m_Running = true;
		super.start();
	}

	/**
	 * Synchronized so that wait can be called on this object's monitor; without a notify the wait
	 * returns after its 10000 ms timeout.
	 */
	public synchronized void stopClient()
	{
		m_Running = false;
		if (!m_Halted.get())
		{
			try
			{
				this.wait(10000);
			}
			catch (InterruptedException ex)
			{
				logger.error("Got interrupted while stopping client. " + ex);
			}
			if (!m_Halted.get())
				interrupt();
		}
	}

	public void initialize()
	{

	}

	public boolean isRunning()
	{
		return m_Running;
	}

	@Override
	public void run()
	{
		m_Halted.set(false);

		// The flag is read again on each pass, so a stop takes effect after the current pass and
		// its sleep.
		while (m_Running)
		{
			GlamSession session = GlamSession.GlamSessionFactory.createSession();
			ClientSrmService s = new ClientSrmService(session);

			try
			{
				// no stakeholders are fetched yet, so the loop below is skipped
				Result<PaginationList<Stakeholder>> result = null;

				if (result != null && result.getResult() != null && result.getResult().getList() != null)
				{
					for (Stakeholder stakeholder : result.getResult().getList())
					{
						if (logger.isDebugEnabled())
							logger.debug("Getting action logs for: " + stakeholder.getShName() + " ID: " + stakeholder.getShId());

						// For each action, SHARE_LOCK_ADD only logs at debug level, SHARE_LOCK_DEL
						// is ignored, and any other type prints a marker.
						Result<PaginationList<SrmAction>> logResult = s.getLogsForStakeholder(stakeholder.getShId());
						if (logResult != null && logResult.getResult() != null && logResult.getResult().getList() != null)
						{
							for (SrmAction action : logResult.getResult().getList())
							{
								switch (action.getActionType())
								{
									case SHARE_LOCK_ADD:
										if (logger.isDebugEnabled())
											logger.debug("Share lock");
										break;
									case SHARE_LOCK_DEL:
										break;
									default:
										System.out.println("??");
								}
							}
						}
						else
						{
							System.out.println("no logs");
						}
					}
				}


			}
			catch (ClientHandlerException ex)
			{
				logger.error("Client handler exception.\n" + ex);
			}
			catch (UniformInterfaceException ex)
			{
				logger.error(ex);

			}
			catch (IOException ex)
			{
				logger.error(ex);
			}

			// A new session is opened and closed on every pass, so no connection is held across
			// the one-second sleep.
			session.close();

			try
			{
				Thread.currentThread().sleep(1000);
			}
			catch (InterruptedException ex)
			{
				// An interrupt here does not end the loop; only a cleared m_Running does.
				logger.error("SrmClient was interrupted. " + ex);
			}
		}
		m_Halted.set(true);
	}
}
