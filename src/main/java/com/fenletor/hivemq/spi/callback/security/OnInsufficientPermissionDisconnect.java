package com.fenletor.hivemq.spi.callback.security;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.security.ClientData;
import com.fenletor.hivemq.spi.message.QoS;

/**
 * Called when a client is disconnected for a publish or subscribe it had no permission for.
 */
public interface OnInsufficientPermissionDisconnect extends Callback {

    void onPublishDisconnect(ClientData clientData, String topic, QoS qoS);

    void onSubscribeDisconnect(ClientData clientData, String topic, QoS qoS);
}
