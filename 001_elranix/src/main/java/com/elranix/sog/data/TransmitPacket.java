/*
 * Pairs a ByteBuffer with a destination SocketAddress; UDPEndpoint.send queues a copy of each one
 * for its transmitter thread to send.
 */
package com.elranix.sog.data;

import com.elranix.sog.endpoint.ITransmittable;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

public final class TransmitPacket implements ITransmittable {

	private ByteBuffer 		 m_Buffer;
	private SocketAddress	 m_Address;

	public TransmitPacket(ByteBuffer buffer, SocketAddress address) {
		m_Buffer = buffer;
		m_Address = address;
	}

	public SocketAddress getAddress() {
		return m_Address;
	}

	public ByteBuffer getBuffer() {
		return m_Buffer;
	}

}
