package com.fenletor.hivemq.handler.protocol;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.common.configuration.MQTT;
import com.fenletor.hivemq.handler.BridgeStorage;
import com.fenletor.hivemq.handler.ClientIdentifierStorage;
import com.fenletor.hivemq.handler.SubjectStorage;
import com.fenletor.hivemq.persistence.LWT;
import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.persistence.lwt.LWTPersistence;
import com.fenletor.hivemq.persistence.lwt.RetainedMessagePersistence;
import com.fenletor.hivemq.security.Subject;
import com.fenletor.hivemq.spi.message.CONNECT;
import com.fenletor.hivemq.spi.message.DISCONNECT;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.spi.topic.MqttTopicPermission;
import com.fenletor.hivemq.util.PublishDispatcherImpl;
import com.google.common.base.Charsets;

import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * A last will and testament message handler. This handler deals with the last will and testament messages.
 * This handler will detect if a channel will be closed unintentionally
 * and then publishes the last will message to subscribed clients.
 *
 */
public class LastWillAndTestamentHandler extends SimpleChannelUpstreamHandler {
    /**
     * Shared instance of the {@link LWTPersistence}
     */
    final private LWTPersistence lwtPersistence;
    /**
     * Shared instance of the {@link RetainedMessagePersistence}
     */
    final private RetainedMessagePersistence retainedMessagePersistence;
    /**
     * Shared instance of the {@link PublishDispatcherImpl}
     */
    final private PublishDispatcherImpl publishDispatcher;
    /**
     * Shared instance of the {@link MQTT}
     */
    private final MQTT mqttConfig;
    /**
     * Boolean which indicates if a channel has been closed gracefully
     */
    private boolean gracefulDisconnect = false;
    /**
     * Actual LWT instance
     */
    private LWT lwt;
    /**
     * Key which identifies the lwt in the {@link LWTPersistence}
     */
    private String key;

    /**
     * Constructor of the {@link LastWillAndTestamentHandler}
     *
     * @param lwtPersistence             The singleton instance of the {@link LWTPersistence}
     * @param retainedMessagePersistence The singleton instance of the {@link RetainedMessagePersistence}
     * @param publishDispatcher          The singleton instance of the {@link PublishDispatcherImpl}
     * @param configurations             The configurations which provide the MQTT settings
     */
    @Inject
    LastWillAndTestamentHandler(LWTPersistence lwtPersistence, RetainedMessagePersistence retainedMessagePersistence,
                                PublishDispatcherImpl publishDispatcher,
                                Configurations configurations) {
        this.lwtPersistence = lwtPersistence;
        this.retainedMessagePersistence = retainedMessagePersistence;
        this.publishDispatcher = publishDispatcher;
        this.mqttConfig = configurations.mqtt();
    }

    /**
     * Stores the last will and testament message.
     * If the channel will be closed unintentionally the lwt message
     * is sent out to other clients.
     *
     * @param ctx The ChannelHandlerContext which is associated with this handler.
     * @param e   The MessageEvent which has been received recently.
     * @throws Exception -
     */
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

        if (e.getMessage() instanceof CONNECT) {
            CONNECT message = (CONNECT) e.getMessage();
            if (message.isWill()) {
                this.key = UUID.randomUUID().toString();
                this.lwt = new LWT(message.getWillTopic(), message.getWillMessage().getBytes(Charsets.UTF_8), message
                        .getWillQos(), message.isWillRetain());
                lwtPersistence.persist(key, this.lwt);
            } else {
                ctx.getPipeline().remove(this);
            }
        } else if (e.getMessage() instanceof DISCONNECT) {
            this.gracefulDisconnect = true;
        }

        super.messageReceived(ctx, e);
    }

    /**
     * Publishes the lwt message to the subscribed clients.<br/>
     * Will be called every time a channel is disconnected.
     *
     * @param ctx The ChannelHandlerContext which is associated with this handler.
     * @param e   The ChannelStateEvent which has been received recently.
     * @throws Exception -
     */
    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {


        if (this.lwt != null && isWillPermitted(ctx)) {
            if (!this.gracefulDisconnect) {
                publishLWT();
            } else {
                if (mqttConfig.isLwtOnEveryDisconnect()) {
                    publishLWT();
                }
            }
        }
        // The stored will goes whether it was published or not.
        if (this.lwt != null) {
            lwtPersistence.remove(key);
        }

        super.channelDisconnected(ctx, e);
    }

    private boolean isWillPermitted(ChannelHandlerContext ctx) {
        String topic = lwt.getWillTopic();
        if (topic == null || topic.length() < 1 || StringUtils.containsAny(topic, "\u0000#+")) {
            return false;
        }
        if (topic.startsWith("$SYS")) {
            String clientId = ClientIdentifierStorage.clientIdentifier.get(ctx.getChannel());
            if (!(Boolean.TRUE.equals(BridgeStorage.isBridge.get(ctx.getChannel()))
                    && topic.equals("$SYS/broker/connection/" + clientId + "/state"))) {
                return false;
            }
        }
        Subject subject = SubjectStorage.channelSubject.get(ctx.getChannel());
        return subject != null && subject.isPermitted(new MqttTopicPermission(topic, MqttTopicPermission
                .ALLOWED_QOS.from(lwt.getQos()), MqttTopicPermission.ALLOWED_ACTIVITY.PUBLISH));
    }

    private void publishLWT() {
        PUBLISH publish = new PUBLISH();
        publish.setTopic(lwt.getWillTopic());
        publish.setPayload(lwt.getWillPayload());
        publish.setDuplicateDelivery(false);
        publish.setRetain(false);
        publish.setQoS(lwt.getQos());

        if (lwt.isRetain()) {
            retainedMessagePersistence.persist(lwt.getWillTopic(), new RetainedMessage(lwt.getWillPayload(), lwt.getQos()));
        }

        Set<Pair<String, QoS>> subscribedClients = this.publishDispatcher.findSubscribedClients(lwt.getWillTopic());
        this.publishDispatcher.sendMessageToAllClients(publish, subscribedClients);
    }

}
