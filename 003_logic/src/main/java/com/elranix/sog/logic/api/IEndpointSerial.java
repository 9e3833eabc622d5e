/*
 * Lets callers read and replace an asset serial string without depending on the concrete type;
 * Endpoint implements it.
 */
package com.elranix.sog.logic.api;

public interface IEndpointSerial {

    String getAssetSerial();

    void setAssetSerial(String assetSerial);
}
