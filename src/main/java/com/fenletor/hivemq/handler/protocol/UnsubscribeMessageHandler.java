package com.fenletor.hivemq.handler.protocol;

import com.fenletor.hivemq.callback.CallbackExecutor;
import com.fenletor.hivemq.handler.ClientIdentifierStorage;
import com.fenletor.hivemq.handler.SubjectStorage;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.fenletor.hivemq.spi.message.Topic;
import com.fenletor.hivemq.spi.message.UNSUBACK;
import com.fenletor.hivemq.spi.message.UNSUBSCRIBE;
import com.fenletor.hivemq.spi.security.ClientData;
import com.fenletor.hivemq.util.WildcardValidationUtil;
import com.google.common.annotations.VisibleForTesting;

import java.net.InetSocketAddress;
import java.util.List;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the UNSUBSCRIBE message type. It tries to remove the subscriptions for a client.
 * If successful, it replies with an UNSUBACK.
 * 
 *
 */
public class UnsubscribeMessageHandler extends SimpleChannelUpstreamHandler implements ClientIdentifierStorage, SubjectStorage {

    private static final Logger log = LoggerFactory.getLogger(SubscribeMessageHandler.class);

    private final CallbackExecutor callbackExecutor;
    private final ClientSessionPersistence clientSessionPersistence;
    private final WildcardValidationUtil wildcardValidationUtil;

    @Inject
    UnsubscribeMessageHandler(CallbackExecutor callbackExecutor, ClientSessionPersistence clientSessionPersistence, WildcardValidationUtil wildcardValidationUtil){
        this.callbackExecutor = callbackExecutor;
        this.clientSessionPersistence = clientSessionPersistence;

        this.wildcardValidationUtil = wildcardValidationUtil;
    }

	@Override
	public void messageReceived(final ChannelHandlerContext ctx, MessageEvent e) throws Exception {

		/**
		 * Only handle UNSUBSCRIBE messages. Pass all other ones upstream.
		 */
		if(e.getMessage() instanceof UNSUBSCRIBE){
			final UNSUBSCRIBE message = (UNSUBSCRIBE) e.getMessage();

            List<String> topics = message.getTopics();
            for(String topic : topics){
                if(topic.contains("\u0000") || topic.length() < 1 || !wildcardValidationUtil.validate(topic)){
                    log.debug("Client {} unsubscribed to invalid topic {} (Probably contained unicode u0000 characters) and got disconnected", ((InetSocketAddress)ctx.getChannel().getRemoteAddress()).getAddress().getHostAddress(), topic);
                    ctx.getChannel().close();
                    return;
                }
            }

            String clientId = clientIdentifier.get(e.getChannel());
            for(String topicString : message.getTopics()){
                clientSessionPersistence.removeSubscription(clientId, Topic.topicFromString(topicString));
            }

			write(ctx, e, message).addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					callbackExecutor.onUnsubscribe(message, getClientData(ctx));

				}
			});
		}
        else{
            super.messageReceived(ctx, e);
        }

	}

    /**
     * Method is VisibleForTesting protected
     * @param ctx
     */
    @VisibleForTesting
    protected ClientData getClientData(ChannelHandlerContext ctx) {
        return channelSubject.get(ctx.getChannel()).getClientData();
    }

    /**
     * Method is VisibleForTesting protected
     * @param ctx
     * @param e
     * @param message
     */
    @VisibleForTesting
    protected ChannelFuture write(ChannelHandlerContext ctx, MessageEvent e, UNSUBSCRIBE message) {
        return Channels.write(ctx.getChannel(), new UNSUBACK(message.getMessageId()));
    }

}
