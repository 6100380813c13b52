/*
 * Sharable singleton that sees traffic in both directions: messageReceived handles inbound
 * messages and writeRequested handles outbound writes. Each one picks the matching
 * CallbackExecutor method by message type and passes the client data of the channel's subject. The
 * subject is read from the per-channel slot, so the handler keeps no state of its own beyond the
 * executor. Every event is passed on unchanged after the callback call, whether or not a type
 * matched.
 */
package com.fenletor.hivemq.handler;

import com.fenletor.hivemq.callback.CallbackExecutor;
import com.fenletor.hivemq.security.Subject;
import com.fenletor.hivemq.spi.message.CONNACK;
import com.fenletor.hivemq.spi.message.PUBACK;
import com.fenletor.hivemq.spi.message.PUBCOMP;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.PUBREC;
import com.fenletor.hivemq.spi.message.PUBREL;
import com.fenletor.hivemq.spi.message.SUBACK;
import com.fenletor.hivemq.spi.message.UNSUBACK;
import com.fenletor.hivemq.spi.security.ClientData;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

/**
 * Calls the low-level plugin callbacks for the messages that pass it, inbound PUBACK, PUBREC, PUBREL and
 * PUBCOMP and outbound CONNACK, PUBLISH, PUBACK, PUBREC, PUBREL, PUBCOMP, SUBACK and UNSUBACK. Only in the
 * pipeline when plugin.LowLevelCallbacksEnabled is set.
 */
@Singleton
@ChannelHandler.Sharable
public class CallbackHandler extends SimpleChannelHandler implements SubjectStorage {

    private final CallbackExecutor callbackExecutor;

    @Inject
    CallbackHandler(final CallbackExecutor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        final Object message = e.getMessage();
        // The else-if chain calls at most one callback per message; other inbound types, such as
        // CONNECT or PUBLISH, pass through without a callback.
        if (message instanceof PUBACK) {
            callbackExecutor.onPubackReceived((PUBACK) message, clientData(ctx.getChannel()));
        } else if (message instanceof PUBREC) {
            callbackExecutor.onPubrecReceived((PUBREC) message, clientData(ctx.getChannel()));
        } else if (message instanceof PUBREL) {
            callbackExecutor.onPubrelReceived((PUBREL) message, clientData(ctx.getChannel()));
        } else if (message instanceof PUBCOMP) {
            callbackExecutor.onPubcompReceived((PUBCOMP) message, clientData(ctx.getChannel()));
        }
        // Passing the event on after the callback means the callback sees the message before any
        // later handler does.
        super.messageReceived(ctx, e);
    }

    @Override
    public void writeRequested(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        final Object message = e.getMessage();
        // This runs when the write is requested, before the message is encoded and sent, so a
        // "send" callback does not mean the bytes reached the client.
        if (message instanceof CONNACK) {
            callbackExecutor.onConnackSend((CONNACK) message, clientData(ctx.getChannel()));
        } else if (message instanceof PUBLISH) {
            callbackExecutor.onPublishSend((PUBLISH) message, clientData(ctx.getChannel()));
        } else if (message instanceof PUBACK) {
            callbackExecutor.onPubackSend((PUBACK) message, clientData(ctx.getChannel()));
        } else if (message instanceof PUBREC) {
            callbackExecutor.onPubrecSend((PUBREC) message, clientData(ctx.getChannel()));
        } else if (message instanceof PUBREL) {
            callbackExecutor.onPubrelSend((PUBREL) message, clientData(ctx.getChannel()));
        } else if (message instanceof PUBCOMP) {
            callbackExecutor.onPubcompSend((PUBCOMP) message, clientData(ctx.getChannel()));
        } else if (message instanceof SUBACK) {
            callbackExecutor.onSubackSend((SUBACK) message, clientData(ctx.getChannel()));
        } else if (message instanceof UNSUBACK) {
            callbackExecutor.onUnsubackSend((UNSUBACK) message, clientData(ctx.getChannel()));
        }
        // Passes the write downstream unchanged.
        super.writeRequested(ctx, e);
    }

    /**
     * Null when the client is not logged in, as for a refusing CONNACK.
     */
    private ClientData clientData(final Channel channel) {
        // Returns null when no subject is stored for the channel.
        final Subject subject = channelSubject.get(channel);
        return subject == null ? null : subject.getClientData();
    }
}
