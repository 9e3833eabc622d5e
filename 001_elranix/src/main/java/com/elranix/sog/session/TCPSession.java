/*
 * A session that sends outgoing buffers through an attached TCPClient and stops that client once
 * the session state becomes STOPPED; reading does nothing.
 */
package com.elranix.sog.session;

import com.elranix.sog.endpoint.ServerEndpoint;
import com.elranix.sog.endpoint.TCPClient;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

public class TCPSession extends Session {

	private TCPClient _client;

	public TCPClient getClient() {
		return _client;
	}

	public void setClient(TCPClient _client) {
		this._client = _client;
	}

	public TCPSession(String id, SocketAddress address, ServerEndpoint endpoint) {
		super(id, address, endpoint);
	}

	@Override
	public void setSessionState(ISession.eSessionState m_SessionState) {
		super.setSessionState(m_SessionState);
		if (m_SessionState == ISession.eSessionState.STOPPED) {
			// A client exists only after setClient, so stopping a session without one just records
			// the state.
			if (_client != null) {
				_client.stop();
			}
		}
	}

	@Override
	public void read(ByteBuffer bb) throws IOException {
		// no-op
	}

	@Override
	public void write(ByteBuffer bb) throws IOException {
		// Without a client, the buffer is silently dropped.
		if(_client != null){
			_client.send(bb);
		}
	}
}
