/*
 * Accepts TCP connections on a ServerSocket and hands each one to a TCPClient run on a fixed
 * thread pool. initialize must succeed before run, which throws IOException while the state is
 * NOT_INITIALIZED; run then blocks in accept until shutdown clears m_Running and closes the
 * socket. Sessions for this endpoint are created as TCPSession through createNewSession.
 */
package com.elranix.sog.endpoint;

import com.elranix.sog.session.ISessionManager;
import com.elranix.sog.session.Session;
import com.elranix.sog.session.TCPSession;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class TCPEndpoint extends ServerEndpoint
{
	private static final Logger logger = Logger.getLogger(TCPEndpoint.class);
	private static final int MAX_BUFFER_SIZE = 1024;
	private ServerSocket _serverSocket;
	private ByteBuffer m_EndpointBuffer = null;

	/**
	 * Both values are read when run starts or a client is accepted, so they must be set before run
	 * to take effect.
	 */
	private int _threadPoolCount = 16;
	private int _waitFirstDataMS = 10000;

	public int getThreadPoolCount()
	{
		return _threadPoolCount;
	}

	public void setThreadPoolCount(int _threadPoolCount)
	{
		this._threadPoolCount = _threadPoolCount;
	}

	public int getWaitFirstDataMS()
	{
		return _waitFirstDataMS;
	}

	public void setWaitFirstDataMS(int _waitFirstDataMS)
	{
		this._waitFirstDataMS = _waitFirstDataMS;
	}


	public TCPEndpoint(ISessionManager manager)
	{
		super(manager);
	}

	public String type()
	{
		return "tcp";
	}

	@Override
	public void send(ITransmittable packet)
	{
	}

	@Override
	public boolean initialize(int port)
	{
		try
		{
			_serverSocket = new ServerSocket(port);
			m_EndpointBuffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
			m_EndpointState = ServerEndpoint.eEndpointState.INITIALIZED;

			return true;
		}
		catch (IOException ex)
		{
			logger.error("Could not fire up TCP endpoint. " + ex);
		}
		return false;
	}

	@Override
	public void run() throws IOException
	{
		if (m_EndpointState == ServerEndpoint.eEndpointState.NOT_INITIALIZED)
			throw new IOException();

		// At most _threadPoolCount clients are served at once; further connections wait in the
		// pool's queue until a client thread finishes.
		ExecutorService executor = Executors.newFixedThreadPool(_threadPoolCount);

		m_Running = true;
		while (m_Running)
		{
			try
			{
				Socket clientSocket = _serverSocket.accept();

				if (logger.isDebugEnabled())
					logger.debug("Got new client connection. " + clientSocket.getRemoteSocketAddress());

				TCPClient client = new TCPClient(clientSocket, m_SessionManager, this, _waitFirstDataMS);
				executor.execute(client);
			}
			catch (IOException ex)
			{
				// After shutdown, the closed socket makes accept throw once, and the loop then
				// ends because m_Running is false.
				logger.error("Could not accept client connection: " + ex);
			}
		}
		// Lets clients that are already running finish but accepts no new tasks.
		executor.shutdown();
	}

	@Override
	public void shutdown()
	{
		// The flag is cleared first, so the accept that the close makes fail ends the loop.
		m_Running = false;
		try
		{
			_serverSocket.close();
		}
		catch (IOException ex)
		{
			logger.warn("Closing TCP endpoint as we need to exit.");
		}
	}

	public Session createNewSession(String id, SocketAddress address)
	{
		Session s = new TCPSession(id, address, this);
		return s;
	}
}
