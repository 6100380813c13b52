/*
 * Holds one shared Netty ChannelLocal that keeps a MessageIDCounter for each channel.
 */
package com.fenletor.hivemq.communication.bridge.handler;

import com.fenletor.hivemq.handler.protocol.qos.MessageIDCounter;

import org.jboss.netty.channel.ChannelLocal;

public interface MessageIdGenerator {
    public ChannelLocal<MessageIDCounter> generator = new ChannelLocal<MessageIDCounter>();
}
