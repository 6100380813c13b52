package com.fenletor.hivemq.handler;

import com.fenletor.hivemq.security.Subject;

import org.jboss.netty.channel.ChannelLocal;

public interface SubjectStorage {

    /**
     * Per-channel slot holding the logged-in Subject. Set by the ConnectMessageHandler, cleared by the
     * ChannelDisconnectedHandler.
     */
    public static final ChannelLocal<Subject> channelSubject = new ChannelLocal<Subject>();
}
