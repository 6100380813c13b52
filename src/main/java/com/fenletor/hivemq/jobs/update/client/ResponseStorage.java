/*
 * Holds one channel-keyed store of parsed update responses, shared by every implementing class.
 */
package com.fenletor.hivemq.jobs.update.client;

import com.fenletor.hivemq.jobs.update.entity.UpdateResponse;

import org.jboss.netty.channel.ChannelLocal;

public interface ResponseStorage {
    public static final ChannelLocal<UpdateResponse> responseStorage = new ChannelLocal<UpdateResponse>();
}
