/*
 * A UDP session: write wraps the outgoing buffer with this session's remote address in a
 * TransmitPacket and hands it to the endpoint to send.
 */
package com.elranix.sog.session;

import com.elranix.sog.data.TransmitPacket;
import com.elranix.sog.endpoint.ServerEndpoint;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

public class UDPSession extends Session
{
    public UDPSession(String id, SocketAddress address, ServerEndpoint endpoint)
    {
        super(id, address, endpoint);
    }

	public void read(ByteBuffer bb) throws IOException {
		
	}

	public void write(ByteBuffer bb) throws IOException {

        m_Endpoint.send(new TransmitPacket(bb, m_Address));
	}
}
