package com.fenletor.hivemq.handler.protocol;

import com.fenletor.hivemq.callback.CallbackExecutor;
import com.fenletor.hivemq.handler.SubjectStorage;
import com.fenletor.hivemq.spi.message.PINGREQ;
import com.fenletor.hivemq.spi.message.PINGRESP;
import com.fenletor.hivemq.spi.security.ClientData;
import com.google.inject.Inject;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message handler in order to handle ping request (PINGREQ) messages.
 * if a ping request is detected the handler will send a ping response (PINGRESP) to the client
 *
 */
@ChannelHandler.Sharable
public class PingreqMessageHandler extends SimpleChannelUpstreamHandler implements SubjectStorage {

    private static final Logger log = LoggerFactory.getLogger(PingreqMessageHandler.class);

    /**
     * A single PINGRESP instance is written for every ping on every channel this shared handler
     * serves.
     */
    public static final PINGRESP PINGRESP = new PINGRESP();

    private final CallbackExecutor callbackExecutor;

    @Inject
    public PingreqMessageHandler(CallbackExecutor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * Will send a ping response (PINGRESP) if a ping request (PINGREQ) message is detected
     *
     * @param ctx The ChannelHandlerContext which is associated with this handler.
     * @param e   The MessageEvent which has been received recently.
     * @throws Exception -
     */
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

        if (e.getMessage() instanceof PINGREQ) {

            // The client data comes from the per-channel subject storage rather than handler
            // fields, because one handler instance is shared across channels.
            ClientData clientData = channelSubject.get(ctx.getChannel()).getClientData();
            log.trace("Client {}: Received PINGREQ", clientData.getClientId());

            Channels.write(ctx.getChannel(), PINGRESP);
            log.trace("Client {}: Sent PINGRESP", clientData.getClientId());


            callbackExecutor.onPing(clientData);


        } else {
            // Only non-PINGREQ messages are passed upstream; a PINGREQ ends here, so later
            // handlers never see it.
            super.messageReceived(ctx, e);
        }
    }
}
