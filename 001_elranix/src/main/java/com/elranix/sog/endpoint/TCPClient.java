/*
 * Serves one accepted socket: run reads bytes into a fixed buffer, feeds them to a Framer, and for
 * each completed frame copies the payload into a fresh ByteBuffer and passes it, with the session
 * for the remote address, to the ISessionManager. A timer stops the client if no frame arrives
 * within the configured timeout. At end of stream, a session with an empty data queue that is not
 * DONE is marked FAULTY_DATA. send frames a buffer and writes it on the same socket, so it needs
 * run to have opened the output stream first.
 */
package com.elranix.sog.endpoint;

import com.elranix.sog.session.ISession;
import com.elranix.sog.session.ISessionManager;
import com.elranix.sog.session.TCPSession;
import com.elranix.sog.utils.Framer;
import com.elranix.sog.utils.LegacyBuffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class TCPClient implements Runnable
{
	private static final Logger logger = Logger.getLogger(TCPClient.class);
	private static final int MAX_BUFFER_SIZE = 1024;

	private final Socket _clientSocket;
	private final ISessionManager _sessionManager;
	private final ServerEndpoint _endpoint;
	private ISession _session;
	/**
	 * The 5000 ms default is replaced by the timeout passed to the constructor.
	 */
	private int _checkValidDataMS = 5000;
	private boolean _running = true;
	private Long _started;
	private final Framer _framer = new Framer();
	private DataInputStream _inFromClient;
	private DataOutputStream _outToClient;

	public TCPClient(Socket clientSocket, ISessionManager manager, ServerEndpoint endpoint, int timeout)
	{
		this._clientSocket = clientSocket;
		this._sessionManager = manager;
		this._endpoint = endpoint;
		this._checkValidDataMS = timeout;
	}

	@Override
	public void run()
	{
		Timer check = null;
		try
		{
			_started = System.currentTimeMillis();
			_inFromClient = new DataInputStream(_clientSocket.getInputStream());
			_outToClient = new DataOutputStream(_clientSocket.getOutputStream());

			// Atomic because it is read by the timer thread and written by the reading thread.
			final AtomicBoolean firstFrameReceived = new AtomicBoolean(false);

			byte[] incoming = new byte[MAX_BUFFER_SIZE];

			check = new Timer("tcpclient-check");
			// A one-shot task: if no frame has arrived by the timeout, stop closes the input
			// stream, which makes the blocked read throw and run exit through finally.
			check.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					if (!firstFrameReceived.get())
					{
						logger.warn("No data received for this client...clearing out.");
						stop();
					}
				}
			}, _checkValidDataMS);

			while (_running)
			{
				// One read returns up to 1024 bytes and may hold only part of a frame, which the
				// Framer keeps until the rest arrives.
				int bytesRead = _inFromClient.read(incoming);

				if (bytesRead == -1)
				{
					if (logger.isDebugEnabled())
						logger.debug("No more data on this socket.");
					
					ISession session = _sessionManager.createSession(_clientSocket.getRemoteSocketAddress(), _endpoint);

					if (session != null && session.getDataQueue().isEmpty() && session.getSessionState() != ISession.eSessionState.DONE)
					{
						logger.warn("Session not done so set to [FAULTY_DATA]");
						session.setSessionState(ISession.eSessionState.FAULTY_DATA);
					}

					_running = false;
				}
				else
				{
					if (logger.isDebugEnabled())
						logger.debug("Read " + bytesRead + " from client..." + _clientSocket);
					// Returns true only once a whole frame has been assembled from the bytes fed
					// so far.
					boolean frameFound = _framer.rxData(incoming, bytesRead);

					if (frameFound)
					{
						if (!firstFrameReceived.get())
						{
							// The first complete frame cancels the idle check, so a later quiet
							// period does not drop the client.
							check.cancel();
							firstFrameReceived.set(true);
						}

						byte[] unFramedData = _framer.getFrame();

						ByteBuffer bb = ByteBuffer.allocate(MAX_BUFFER_SIZE);
						LegacyBuffer.clear(bb);
						bb.put(unFramedData);
						// The buffer ends with its position at the payload length, for example 12
						// for a 12-byte frame.
						LegacyBuffer.position(bb, unFramedData.length);

						ISession session = _sessionManager.createSession(_clientSocket.getRemoteSocketAddress(), _endpoint);

						if (session != null)
						{
							// The first frame attaches this client to its TCPSession, so replies
							// for that session can be written back through send.
							if (session instanceof TCPSession && ((TCPSession) session).getClient() == null)
								((TCPSession) session).setClient(this);

							if (logger.isDebugEnabled())
								logger.debug("Sending session to SessionManager...");
							_sessionManager.handleData(session, bb);
						}
					}
				}
			}
		}
		catch (IOException ex)
		{
			logger.error("IOException caught for this client. " + ex);
		}
		finally
		{
			// The timer thread ends here whether or not a frame came.
			if (check != null)
				check.cancel();
			try
			{
				if (logger.isDebugEnabled())
					logger.debug("Closing client socket");
				_clientSocket.close();
			}
			catch (IOException ex)
			{
				logger.warn("Could not close client socket. " + ex);
			}
		}
	}

	public void send(ByteBuffer bb)
	{
		try
		{
			// Flipping sets the limit to the bytes written, so only that prefix of the backing
			// array is framed.
			LegacyBuffer.flip(bb);
			byte[] framed = _framer.frameCreate(bb.array(), bb.limit());

			_outToClient.write(framed);
		}
		catch (IOException ex)
		{
			logger.error("Could not write out to client. " + ex);
		}
	}

	public void stop()
	{
		// The guard makes repeated calls, such as from the timer and the read loop, close the
		// stream only once.
		if (_running)
		{
			_running = false;

			try
			{
				_inFromClient.close();
			}
			catch (IOException ex)
			{
				logger.error("Could not stop client inputstream. " + ex);
			}
		}
	}
}
