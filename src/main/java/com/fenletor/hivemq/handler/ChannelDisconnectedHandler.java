/*
 * Handles the closing of one channel and must not be shared, because it remembers whether that
 * channel received a DISCONNECT. When the channel closes it reads the client identifier and
 * subject from the channel-local slots and calls onDisconnect. It then releases the session only
 * if the stored channel for that identifier is still this one. It always clears all five
 * channel-local slots and logs out the subject, if there is one.
 */
package com.fenletor.hivemq.handler;

import com.fenletor.hivemq.callback.CallbackExecutor;
import com.fenletor.hivemq.persistence.lwt.ChannelPersistence;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.fenletor.hivemq.security.Subject;
import com.fenletor.hivemq.spi.message.DISCONNECT;
import com.google.common.base.Optional;

import javax.inject.Inject;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One per channel. When the channel closes it calls the disconnect callbacks, marks the client as
 * disconnected, drops a clean session, logs the subject out and clears the channel's state. A client
 * whose session was taken over by a newer connection keeps its session.
 */
public class ChannelDisconnectedHandler extends SimpleChannelUpstreamHandler implements SubjectStorage,
        ClientIdentifierStorage, ProtocolVersionStorage, BridgeStorage, CertificateStorage {

    private static final Logger log = LoggerFactory.getLogger(ChannelDisconnectedHandler.class);

    private final CallbackExecutor callbackExecutor;
    private final ChannelPersistence channelPersistence;
    private final ClientSessionPersistence clientSessionPersistence;
    private final SessionPurger sessionPurger;
    /**
     * Per-channel state: set by a DISCONNECT and read at close to tell a clean disconnect from a
     * lost connection.
     */
    private boolean disconnectReceived = false;

    @Inject
    public ChannelDisconnectedHandler(final CallbackExecutor callbackExecutor,
                               final ChannelPersistence channelPersistence,
                               final ClientSessionPersistence clientSessionPersistence,
                               final SessionPurger sessionPurger) {
        this.callbackExecutor = callbackExecutor;
        this.channelPersistence = channelPersistence;
        this.clientSessionPersistence = clientSessionPersistence;
        this.sessionPurger = sessionPurger;
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        if (e.getMessage() instanceof DISCONNECT) {
            disconnectReceived = true;
        }
        super.messageReceived(ctx, e);
    }

    @Override
    public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        final Channel channel = ctx.getChannel();
        // This is null when the channel closed before a CONNECT set an identifier; then only the
        // cleanup after this block runs.
        final String clientId = clientIdentifier.get(channel);
        final Subject subject = channelSubject.get(channel);

        if (clientId != null) {
            log.debug("Client {} disconnected", clientId);
            // Relies on a subject being stored whenever a client identifier is stored.
            if (subject.getClientData() != null) {
                // The second argument is true when no DISCONNECT arrived first, meaning the
                // connection was lost rather than ended by the client.
                callbackExecutor.onDisconnect(subject.getClientData(), !disconnectReceived);
            }
            final Optional<Channel> stored = channelPersistence.get(clientId);
            // Compares by reference. If client A reconnects on channel 2 while channel 1 is still
            // open, the store holds channel 2, so closing channel 1 leaves A's entry and session
            // alone.
            if (stored.isPresent() && stored.get() == channel) {
                channelPersistence.remove(clientId);
                // A persistent session is kept so the client can resume it; a non-persistent
                // session is purged.
                if (!clientSessionPersistence.isPersistent(clientId)) {
                    sessionPurger.purge(clientId);
                }
            }
        }

        // These removals run for every channel, with or without an identifier, so the
        // channel-local maps hold no entries for closed channels.
        channelSubject.remove(channel);
        clientIdentifier.remove(channel);
        protocolVersion.remove(channel);
        isBridge.remove(channel);
        channelCertificate.remove(channel);
        // The subject is null when none was ever stored, for example when a client disconnects
        // before logging in.
        if (subject != null) {
            subject.logout();
        }
        super.channelClosed(ctx, e);
    }
}
