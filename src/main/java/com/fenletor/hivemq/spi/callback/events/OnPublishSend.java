package com.fenletor.hivemq.spi.callback.events;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.security.ClientData;

/**
 * Called for every PUBLISH sent to a client.
 */
public interface OnPublishSend extends Callback {

    void onPublishSend(PUBLISH publish, ClientData clientData);
}
