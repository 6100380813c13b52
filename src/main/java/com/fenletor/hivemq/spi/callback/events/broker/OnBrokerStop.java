package com.fenletor.hivemq.spi.callback.events.broker;

import com.fenletor.hivemq.spi.callback.Callback;

/**
 * Called when the broker stops.
 */
public interface OnBrokerStop extends Callback {

    void onBrokerStop();
}
