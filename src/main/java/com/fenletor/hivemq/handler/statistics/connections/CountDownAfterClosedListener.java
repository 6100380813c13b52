/*
 * Decrements the shared connection counter when the future it is attached to completes; the
 * counter handler attaches it to each counted channel's close future.
 */
package com.fenletor.hivemq.handler.statistics.connections;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

class CountDownAfterClosedListener implements ChannelFutureListener {
    private MQTTConnectionCounter mqttConnectionCounter;

    CountDownAfterClosedListener(MQTTConnectionCounter mqttConnectionCounter) {
        this.mqttConnectionCounter = mqttConnectionCounter;
    }

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        // The future's outcome is not checked, so the decrement runs on any completion.
        mqttConnectionCounter.decreaseConnectionCount();
    }
}
