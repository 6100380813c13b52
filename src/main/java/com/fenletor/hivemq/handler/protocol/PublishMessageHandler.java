package com.fenletor.hivemq.handler.protocol;

import com.fenletor.hivemq.PipelineConstants;
import com.fenletor.hivemq.callback.CallbackExecutor;
import com.fenletor.hivemq.handler.BridgeStorage;
import com.fenletor.hivemq.handler.ClientIdentifierStorage;
import com.fenletor.hivemq.handler.SubjectStorage;
import com.fenletor.hivemq.security.Subject;
import com.fenletor.hivemq.spi.callback.exception.OnPublishReceivedException;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.topic.MqttTopicPermission;
import com.fenletor.hivemq.util.MessageUtil;
import com.fenletor.hivemq.util.PublishDispatcherImpl;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handler deals with all the publication logic, like incoming publication callbacks
 * and the publish dispatching.
 *
 */
public class PublishMessageHandler extends SimpleChannelUpstreamHandler implements PipelineConstants,
        ClientIdentifierStorage, SubjectStorage, BridgeStorage {

    private static final Logger log = LoggerFactory.getLogger(PublishMessageHandler.class);


    private final PublishDispatcherImpl publishDispatcher;
    private final CallbackExecutor callbackExecutor;
    private final MessageUtil messageUtil;


    @Inject
    PublishMessageHandler(PublishDispatcherImpl publishDispatcher,
                          CallbackExecutor callbackExecutor,
                          MessageUtil messageUtil) {

        this.publishDispatcher = publishDispatcher;
        this.callbackExecutor = callbackExecutor;
        this.messageUtil = messageUtil;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Handles all the logic, which has to be executed whenever a MQTT PUBLISH was received
     * from a client.
     *
     * @param ctx          The ChannelHandlerContext which is associated with this handler.
     * @param messageEvent The MessageEvent which has been received recently.
     * @throws Exception -
     */
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent messageEvent) throws Exception {

        if (messageEvent.getMessage() instanceof PUBLISH) {

            PUBLISH message = (PUBLISH) messageEvent.getMessage();
            if (StringUtils.containsAny(message.getTopic(), "\u0000#+") || message.getTopic().length() < 1) {
                this.closeChannel(ctx);
                log.debug(
                        "Client {} published to invalid topic {} (Probably contained unicode u0000 or wildcard characters) and got disconnected",
                        this.getHostAddress(ctx), message.getTopic());
                return;
            }

            if (message.getTopic().startsWith("$SYS")) {

                String clientId = getClientId(ctx);
                    if (isBridge.get(ctx.getChannel()) && message.getTopic().equals("$SYS/broker/connection/" + clientId + "/state")) {
                        // allow publishing on the connection status for a bridge client
                    } else {
                        // disconnect if a client publishes to the system topic
                        this.closeChannel(ctx);
                        return;
                    }
            }

            String clientId = getClientId(ctx);
            Subject subject = getSubject(ctx);

            int spins = 0;

            while (subject == null) {
                subject = getSubject(ctx);
                log.debug("Subject is not yet available for client {}, trying again", ((InetSocketAddress) ctx
                        .getChannel().getRemoteAddress()).getAddress().getHostAddress());
                Thread.sleep(10l);
                if (++spins > 100) {
                    log.warn("Could not get subject for client {}, disconnecting client", ((InetSocketAddress) ctx
                            .getChannel().getRemoteAddress()).getAddress().getHostAddress());
                    ctx.getChannel().close();
                    return;
                }

            }

            boolean permitted = subject.isPermitted(new MqttTopicPermission(message.getTopic(), MqttTopicPermission
                    .ALLOWED_QOS.from(message.getQoS()), MqttTopicPermission.ALLOWED_ACTIVITY.PUBLISH));

            if (!permitted) {
                log.debug("Client {} is not permitted to publish to {} ", clientId, message.getTopic());
                closeChannel(ctx);
                callbackExecutor.onInsufficientPublishPermissionDisconnect(subject.getClientData(), message.getTopic(),
                        message.getQoS());

                return;
            }

            ListenableFuture<List<Void>> listListenableFuture = callbackExecutor.onPublishReceived(message, getSubject
                    (ctx).getClientData());

            try {
                listListenableFuture.get();

                messageUtil.handleRetain(message);
                publishDispatcher.dispatch(message);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.error("An interrupted exception occured", e);
            } catch (ExecutionException e) {
                if (e.getCause() instanceof OnPublishReceivedException) {
                    OnPublishReceivedException opre = (OnPublishReceivedException) e.getCause();
                    if (opre.getDisconnectClient()) {
                        closeChannel(ctx);
                        log.debug("Client {} was disconnected due to an Exception from a OnPublishReceivedCallback", clientId, opre);
                    } else {
                        log.debug("An Exception occurred in an OnPublishReceivedCallback. Message will not be forwarded", opre);
                    }
                } else {
                    log.error("An error occurred in a callback. Disconnecting client {} ", clientId, e.getCause());
                    closeChannel(ctx);
                }
            }
        } else {
            super.messageReceived(ctx, messageEvent);
        }
    }

    @VisibleForTesting
    Subject getSubject(ChannelHandlerContext ctx) {
        return this.channelSubject.get(ctx.getChannel());
    }

    @VisibleForTesting
    String getClientId(ChannelHandlerContext ctx) {
        return clientIdentifier.get(ctx.getChannel());
    }

    @VisibleForTesting
    String getHostAddress(ChannelHandlerContext ctx) {
        return ((InetSocketAddress) ctx.getChannel().getRemoteAddress()).getAddress().getHostAddress();
    }

    @VisibleForTesting
    ChannelFuture closeChannel(ChannelHandlerContext ctx) {
        return ctx.getChannel().close();
    }
}
