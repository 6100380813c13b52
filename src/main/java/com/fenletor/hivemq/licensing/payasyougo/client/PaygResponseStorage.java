package com.fenletor.hivemq.licensing.payasyougo.client;

import com.fenletor.hivemq.licensing.payasyougo.entity.response.PaygResponse;

import org.jboss.netty.channel.ChannelLocal;

/**
 *
 * This class stores pay-as-you-go server responses in local channel variables
 *
 *
 */
public interface PaygResponseStorage {
    /*
     * The response storage for PAYG responses
     */
    public static final ChannelLocal<PaygResponse> responseStorage = new ChannelLocal<>();
}
