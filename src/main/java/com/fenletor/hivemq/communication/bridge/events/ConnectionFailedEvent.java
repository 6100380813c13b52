package com.fenletor.hivemq.communication.bridge.events;

import com.fenletor.hivemq.spi.bridge.Address;

/**
 * Callback for one failed attempt to connect to an address.
 */
public interface ConnectionFailedEvent {


    /**
     * A connection attempt failed.
     *
     * @param address The address that was tried.
     */

    void connectionFailed(Address address);
}
