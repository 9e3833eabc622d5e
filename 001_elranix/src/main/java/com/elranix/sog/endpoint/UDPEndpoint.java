/*
 * Serves UDP on one socket bound by initialize. run loops on the caller's thread, receiving each
 * datagram into a fresh buffer, getting a session for the sender's address from the session
 * manager and passing the buffer on to it. Outbound, send queues a copy of each packet, and a
 * transmitter thread started by the constructor takes them one at a time and writes them to the
 * same socket. shutdown ends both loops.
 */
package com.elranix.sog.endpoint;

import com.elranix.sog.data.TransmitPacket;
import com.elranix.sog.session.ISession;
import com.elranix.sog.session.ISessionManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDPEndpoint extends ServerEndpoint {

	private static final Logger 	logger 			= LoggerFactory.getLogger(UDPEndpoint.class);
	
	/**
	 * At most 64 packets wait to be sent, and received datagrams longer than 1024 bytes lose their
	 * excess bytes.
	 */
	private static final int		MAX_QUEUE_SIZE 	= 64;
	private static final int		MAX_BUFFER_SIZE = 1024;

	private DatagramSocket				m_Socket 		   = null;
	private ByteBuffer 					m_EndpointBuffer   = null;
	/**
	 * Declared before m_Transmitter, so the queue already exists when the transmitter thread is
	 * created.
	 */
	private final BlockingQueue<TransmitPacket>	m_TransmitQueue	   = getTransmitQueue();
	private Thread						m_Transmitter	   = new Thread(new UDPTransmitter());
	
	
	private ArrayBlockingQueue<TransmitPacket> getTransmitQueue() {
		return new ArrayBlockingQueue<TransmitPacket>(MAX_QUEUE_SIZE);
	}
	
	@Override
	public void send(ITransmittable packet) {
		if (packet instanceof TransmitPacket) {
			TransmitPacket txPacket = (TransmitPacket) packet; 
			// The new wrapper holds a copy of the bytes written so far, in write mode, so the caller
			// may reuse its ByteBuffer at once. add throws IllegalStateException once all 64 slots
			// are full rather than blocking the caller.
			ByteBuffer written = txPacket.getBuffer().duplicate().flip();
			m_TransmitQueue.add(new TransmitPacket(ByteBuffer.allocate(written.remaining()).put(written), txPacket.getAddress()));
		}
		
	}

	public UDPEndpoint(ISessionManager manager) {
		super(manager);

		m_Transmitter.start();
	}

	private final class UDPTransmitter implements Runnable {

		/**
		 * Shadows the endpoint's own m_Running; only the interrupt handler below clears it.
		 */
		private boolean m_Running = true;
				
		UDPTransmitter() {
			
		}

		public boolean isRunning() {
			return m_Running;
		}

		public void setRunning(boolean m_Running) {
			this.m_Running = m_Running;
		}

		@Override
		public void run() {
			
			// The loop keeps taking packets until an interrupt, which shutdown sends, ends it.
			while (m_Running) {
				
				try {
					TransmitPacket packet = m_TransmitQueue.take();
					packet.getBuffer().flip(); // reset position.
										
					// Using array() from offset 0 works because send allocated a plain heap copy;
					// for example, 20 queued bytes give limit 20 after the flip, and bytes 0 to 19
					// go out.
					DatagramPacket dgp = 
							new DatagramPacket(packet.getBuffer().array(), packet.getBuffer().limit(), packet.getAddress());
					m_Socket.send(dgp);
								
				} catch (IOException ex) {
					// A failed send is logged and the loop moves on to the next packet.
					logger.error("Error transmitting packet. " + ex); 
				} catch (InterruptedException ex) {
					logger.error("Interupted while transmitting packet. " + ex); 
					m_Running = false;
				}
			}
			
		}
		
	};
	
	@Override
	public boolean initialize(int port) {
		
		boolean init = false;
		
		try {
			
			// If binding fails, false is returned and the state is left as it was.
			m_Socket =  new DatagramSocket(port); 
			m_EndpointBuffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
			
			init = true;
			
			m_EndpointState = eEndpointState.INITIALIZED;
			
		} catch (IOException ex) {
			
			logger.error("Could not intiialized server port. " + ex);
			
		}
		
		return init;		
	}
	
	/**
	 * Prints bytes as two-digit hex, 16 per line with an extra space after the eighth byte of each
	 * line; bytes 0x0A and 0xFF print as 0A FF.
	 */
	private void dumpBuffer(byte[] data, int length) {
		
		int counter = 0;
		
		System.out.println(""); 
		System.out.println("==================== UDP Endpoint RX Begin ===================="); 
		System.out.println(""); 
		for (int i = 0; i < length; i++) {				
			
			System.out.print(String.format("%02X ", data[i]));
			counter++;
			
			if (counter %  16 == 0) {
				System.out.println("");
			} else if (counter % 8 == 0) {
				System.out.print(" ");
			} 
		}
		
		System.out.println("");
		System.out.println(""); 
		System.out.println("==================== UDP Endpoint RX End ====================");
		System.out.println(""); 
		System.out.flush();
		
	}
	
	@Override
	public void run() throws IOException {
		
		if (this.m_EndpointState == eEndpointState.NOT_INITIALIZED) 
			throw new IOException();
		
		m_Running = true;
		
		while (m_Running) {
			// A new buffer is made for each datagram, so one already handed to the session manager
			// is never overwritten by the next receive.
			ByteBuffer bb = ByteBuffer.allocate(MAX_BUFFER_SIZE);
			bb.clear();
			
			DatagramPacket dgp = new DatagramPacket(bb.array(), bb.limit());
			
			// Blocking call until datagram received. Once shutdown has closed the socket it throws,
			// and the loop ends.
			try {
				m_Socket.receive(dgp);
			} catch (SocketException ex) {
				if (!m_Running)
					break;
				throw ex;
			}
						
			if (logger.isDebugEnabled()) {
				String hostname = 
						(((InetSocketAddress)dgp.getSocketAddress()).getAddress() == null)?
								((InetSocketAddress)dgp.getSocketAddress()).getHostName():((InetSocketAddress)dgp.getSocketAddress()).getAddress().getHostAddress();
				logger.debug("Receiving from: " + hostname + ":" + ((InetSocketAddress)dgp.getSocketAddress()).getPort() + " Length: " + dgp.getLength());				
			}
						
			// Create byte buffer with correct position.
			bb.position(dgp.getLength());
			// Position marks the datagram length and limit stays at 1024, so a flip yields exactly
			// the received bytes; a null session drops the datagram.
			ISession session = m_SessionManager.createSession(dgp.getSocketAddress() , this);							
						
			if (session != null) {
				if (logger.isDebugEnabled()) 
					logger.debug("Sending session to SessionManager...");
				m_SessionManager.handleData(session, bb);
			}
			
		}
		
	}

	@Override
	public void shutdown() {
		// Clears the flag, stops the transmitter and closes the socket, so a blocked receive in
		// run() returns at once.
		m_Running = false;		
		m_Transmitter.interrupt();
		if (m_Socket != null)
			m_Socket.close();
	}

}
