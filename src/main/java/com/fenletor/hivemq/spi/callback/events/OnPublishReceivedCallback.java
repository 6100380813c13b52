package com.fenletor.hivemq.spi.callback.events;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.callback.exception.OnPublishReceivedException;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.security.ClientData;

/**
 * Called for every PUBLISH a client sends. Throwing drops the message or disconnects the client.
 */
public interface OnPublishReceivedCallback extends Callback {

    void onPublishReceived(PUBLISH publish, ClientData clientData) throws OnPublishReceivedException;
}
