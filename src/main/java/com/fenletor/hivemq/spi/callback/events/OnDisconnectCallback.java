package com.fenletor.hivemq.spi.callback.events;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.security.ClientData;

/**
 * Called when a client disconnects, gracefully or abruptly.
 */
public interface OnDisconnectCallback extends Callback {

    void onDisconnect(ClientData clientData, boolean abruptAbort);
}
