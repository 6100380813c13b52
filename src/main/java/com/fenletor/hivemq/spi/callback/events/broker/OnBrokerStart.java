package com.fenletor.hivemq.spi.callback.events.broker;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.callback.exception.BrokerUnableToStartException;

/**
 * Called when the broker starts. Throwing stops the broker.
 */
public interface OnBrokerStart extends Callback {

    void onBrokerStart() throws BrokerUnableToStartException;
}
