/*
 * Its single method takes the UNSUBSCRIBE packet and ClientData and declares no checked exception
 * to reject it.
 */
package com.fenletor.hivemq.spi.callback.events;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.message.UNSUBSCRIBE;
import com.fenletor.hivemq.spi.security.ClientData;

/**
 * Called for every UNSUBSCRIBE.
 */
public interface OnUnsubscribeCallback extends Callback {

    void onUnsubscribe(UNSUBSCRIBE message, ClientData clientData);
}
