package com.elranix.sog.endpoint;

/**
 * Marker class for poly morphic messages.
 * @see com.elranix.sog.data.TransmitPacket
 *
 */
public interface ITransmittable {

}
