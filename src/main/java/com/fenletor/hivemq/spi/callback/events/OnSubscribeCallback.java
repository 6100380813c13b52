/*
 * Its single method takes the SUBSCRIBE packet and the client's ClientData, and may throw the
 * checked InvalidSubscriptionException, optionally with a message.
 */
package com.fenletor.hivemq.spi.callback.events;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.callback.exception.InvalidSubscriptionException;
import com.fenletor.hivemq.spi.message.SUBSCRIBE;
import com.fenletor.hivemq.spi.security.ClientData;

/**
 * Called for every SUBSCRIBE. Throwing rejects the subscription.
 */
public interface OnSubscribeCallback extends Callback {

    void onSubscribe(SUBSCRIBE message, ClientData clientData) throws InvalidSubscriptionException;
}
