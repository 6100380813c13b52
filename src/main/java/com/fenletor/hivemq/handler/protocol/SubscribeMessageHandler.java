package com.fenletor.hivemq.handler.protocol;

import com.fenletor.hivemq.callback.CallbackExecutor;
import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.handler.ClientIdentifierStorage;
import com.fenletor.hivemq.handler.ProtocolVersionStorage;
import com.fenletor.hivemq.handler.SubjectStorage;
import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.persistence.lwt.RetainedMessagePersistence;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.fenletor.hivemq.security.Subject;
import com.fenletor.hivemq.spi.callback.exception.InvalidSubscriptionException;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.ProtocolVersion;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.spi.message.SUBACK;
import com.fenletor.hivemq.spi.message.SUBSCRIBE;
import com.fenletor.hivemq.spi.message.Topic;
import com.fenletor.hivemq.spi.services.SYSTopicService;
import com.fenletor.hivemq.spi.topic.MqttTopicPermission;
import com.fenletor.hivemq.spi.topic.TopicMatcher;
import com.fenletor.hivemq.spi.topic.exception.InvalidTopicException;
import com.fenletor.hivemq.spi.topic.sys.SYSTopicEntry;
import com.fenletor.hivemq.util.PublishDispatcherImpl;
import com.fenletor.hivemq.util.WildcardValidationUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the SUBSCRIBE message type. It checks if the client is allowed to subscribe to a topic
 * and sends a SUBACK message back to the client, if successful. It also replays retained messages on the topic
 * if existing.
 *
 */
public class SubscribeMessageHandler extends SimpleChannelUpstreamHandler implements ClientIdentifierStorage, SubjectStorage, ProtocolVersionStorage {

    private static final Logger log = LoggerFactory.getLogger(SubscribeMessageHandler.class);

    private final CallbackExecutor callbackExecutor;
    private final TopicMatcher topicMatcher;
    private final PublishDispatcherImpl publishDispatcher;
    private final SYSTopicService sysTopicService;
    private final RetainedMessagePersistence retainedMessagePersistence;
    private final ClientSessionPersistence clientSessionPersistence;
    private final WildcardValidationUtil wildcardValidationUtil;
    private final boolean sysEnabled;


    @Inject
    SubscribeMessageHandler(Configurations configurations, CallbackExecutor callbackExecutor, TopicMatcher topicMatcher, PublishDispatcherImpl publishDispatcher, SYSTopicService sysTopicService, RetainedMessagePersistence retainedMessagePersistence, ClientSessionPersistence clientSessionPersistence, WildcardValidationUtil wildcardValidationUtil) {
        this.callbackExecutor = callbackExecutor;
        this.topicMatcher = topicMatcher;
        this.publishDispatcher = publishDispatcher;
        this.sysTopicService = sysTopicService;
        this.retainedMessagePersistence = retainedMessagePersistence;
        this.clientSessionPersistence = clientSessionPersistence;
        this.wildcardValidationUtil = wildcardValidationUtil;
        this.sysEnabled = configurations.global().isSysEnabled();
    }


	@Override
	public void messageReceived(final ChannelHandlerContext ctx, MessageEvent e) throws Exception {

        /**
         * Only handle the SUBSCRIBE message type. Pass all other ones upstream.
         */
		if(e.getMessage() instanceof SUBSCRIBE){
			SUBSCRIBE message = (SUBSCRIBE) e.getMessage();

            List<Topic> topics = message.getTopics();
            final List<Topic> topicsAfterPermissionChecks = checkAndModifyTopicPermissions(ctx, topics);
			if(topicsAfterPermissionChecks.isEmpty()){
                ctx.getChannel().close();
				return;
			}

            String clientId = getClientId(ctx);

            /* Is the client allowed to subscribe for topics ? */
            try {
                callSubscriptionCallbacks(ctx.getChannel(), message);
            } catch(InvalidSubscriptionException ise) {
                ctx.getChannel().close();
                log.debug("Client {} was disconnected due to an invalid subscription Exception from a Callback", clientId, ise);
                return;

            }

            //create Subscriptions
            List<Byte> qosList = createSubscriptions(topicsAfterPermissionChecks, clientId);

            cleanSubscriptions(topicsAfterPermissionChecks);


			writeSubAck(ctx, e, message, qosList).addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					if (future.isSuccess()) {
                        if(sysEnabled){
                            publishSysTopic(ctx, topicsAfterPermissionChecks);
                        }
						publishRetainedMessages(ctx, topicsAfterPermissionChecks);
					}
				}
			});
		}
        else{
            super.messageReceived(ctx, e);
        }

	}

    /**
     * Removes the invalid marked Subscriptions. This is necessary because they shouldn't be available
     * in the future.
     *
     * @param topicsAfterPermissionChecks The list of Subscriptions to clean.
     */
    private void cleanSubscriptions(List<Topic> topicsAfterPermissionChecks) {
        Iterator<Topic> iterator = topicsAfterPermissionChecks.iterator();
        while (iterator.hasNext()) {
            Topic next = iterator.next();
            if(next.getQoS() == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Method is VisibleForTesting protected
     * @param ctx
     * @param e
     * @param message
     * @param byteList
     */
    @VisibleForTesting
    protected ChannelFuture writeSubAck(ChannelHandlerContext ctx, MessageEvent e, SUBSCRIBE message, List<Byte> byteList) {
        return Channels.write(ctx.getChannel(), new SUBACK(message.getMessageId(), byteList));
    }

    /**
     * Checks the permission for the topic and disconnects the client, if a subscription is not permitted.
     * As for the spec following checks will be performed:
     * @[MQTT-4.7.3-1] The Topic Filter MUST NOT contain the null character (Unicode U+0000).
     * The behavior is for now to disconnect the client when a client subscribes to a topic with a null character
     * @[MQTT-4.7.3-4] The Server SHOULD support Topic filters that contain the ‘#’ and ‘+’ wildcard characters.
     * @param topics
     * @return the topics to subscribe to, where not permitted ones have no QoS, or an empty list if the client
     * has to be disconnected
     */
    private List<Topic> checkAndModifyTopicPermissions(ChannelHandlerContext ctx, List<Topic> topics) {
        List<Topic> topicsToReturn = new ArrayList<Topic>(topics.size());

        for(Topic topic : topics){
            if(topic.getTopic().contains("\u0000") || topic.getTopic().length() < 1 || !wildcardValidationUtil.validate(topic.getTopic())){
                log.debug("Client {} subscribed to invalid topic {} (Probably contained unicode u0000 characters) and got disconnected", ((InetSocketAddress)ctx.getChannel().getRemoteAddress()).getAddress().getHostAddress(), topic.getTopic());
                return Collections.emptyList();
            }

            Subject subject = getSubject(ctx.getChannel());

            int spins = 0;

            // TODO there is a racing condition on login and the first SUBSCRIPTION
            while(subject == null){
                subject = getSubject(ctx.getChannel());
                log.debug("Subject is not yet available for client {}, trying again", ((InetSocketAddress)ctx.getChannel().getRemoteAddress()).getAddress().getHostAddress());
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    log.trace("Interrupted Exception", e);
                    spins = 100;
                }

                if(++spins > 100){
                    log.warn("Could not get subject for client {}, disconnecting client", ((InetSocketAddress)ctx.getChannel().getRemoteAddress()).getAddress().getHostAddress());
                    ctx.getChannel().close();
                    return Collections.emptyList();
                }

            }

            boolean permitted = subject.isPermitted(
                    new MqttTopicPermission(
                            topic.getTopic(),
                            MqttTopicPermission.ALLOWED_QOS.from(topic.getQoS()),
                            MqttTopicPermission.ALLOWED_ACTIVITY.SUBSCRIBE));

            if(!permitted){
                switch (getProtocolVersion(ctx)) {
                    case MQTTv3_1:
                        callbackExecutor.onInsufficientSubscribePermissionDisconnect(subject.getClientData(), topic.getTopic(), topic.getQoS());
                        String clientId = getClientId(ctx);
                        log.debug("Client {} is not permitted to subscribe to {} ", clientId, topic.getTopic());
                        return Collections.emptyList();
                    case MQTTv3_1_1:
                        topicsToReturn.add(new Topic(topic.getTopic(), null));
                        break;
                    default:
                        throw new IllegalStateException("Only MQTTv3_1 and MQTTv3_1_1 is possible!");
                }
            }
             else {
                topicsToReturn.add(topic);
            }
        }

        return topicsToReturn;

    }

    @VisibleForTesting
    protected ProtocolVersion getProtocolVersion(ChannelHandlerContext ctx) {
        return protocolVersion.get(ctx.getChannel());
    }

    /**
     * Method is VisibleForTesting protected
     * @param ctx
     */
    @VisibleForTesting
    protected String getClientId(ChannelHandlerContext ctx) {
        return clientIdentifier.get(ctx.getChannel());
    }

    /**
     * Method is VisibleForTesting protected
     * @param channel
     */
    @VisibleForTesting
    protected Subject getSubject(Channel channel) {
        return channelSubject.get(channel);
    }

    private List<Byte> createSubscriptions(List<Topic> topics, String clientId) {

        List<Byte> byteList = new ArrayList<Byte>();

        List<Topic> topicList = new ArrayList<Topic>();

        for(Topic topic : topics){
            //add Byte with error code
            if(topic.getQoS() == null){
                byteList.add((byte) 0x80);
                // don't add a subscription
                continue;
            }

            topicList.add(topic);
            log.trace("Adding subscriptions for client [{}] and topic [{}]", clientId, topic);
            byteList.add((byte)topic.getQoS().getQosNumber());
        }

        Topic[] topicArray = new Topic[topicList.size()];

        topicList.toArray(topicArray);
        clientSessionPersistence.addSubscriptions(clientId, topicArray);

        log.trace("Applied all subscriptions for client [{}]", clientId);


        return byteList;
    }



    private void callSubscriptionCallbacks(Channel channel, SUBSCRIBE message) throws InvalidSubscriptionException {

        ListenableFuture<List<Void>> listListenableFuture = callbackExecutor.onSubscribe(message, getSubject(channel).getClientData());
        Futures.get(listListenableFuture, InvalidSubscriptionException.class);
    }

	/**
	 * Publishes only the $SYS topics which messages correspond the subscribed topic
	 *
	 * @param ctx
	 * @param topicsInSubscribeMessage
	 */
	private void publishSysTopic(ChannelHandlerContext ctx, List<Topic> topicsInSubscribeMessage) {
		Collection<SYSTopicEntry> allEntries = sysTopicService.getAllEntries();

		for (Topic topic : topicsInSubscribeMessage) {
			for (SYSTopicEntry sysTopicEntry : allEntries) {
				try {
					if (topicMatcher.matches(topic.getTopic(), sysTopicEntry.topic())) {
						PUBLISH publish = new PUBLISH();
						publish.setTopic(sysTopicEntry.topic());
						publish.setPayload(sysTopicEntry.payload().get());
						publish.setDuplicateDelivery(false);
						publish.setQoS(QoS.AT_MOST_ONCE);
						publish.setRetain(false);
						Channels.write(ctx.getChannel(), publish);
					}
				} catch (InvalidTopicException e) {
					log.error("Invalid topic was found: {} ", sysTopicEntry.topic(), e);
				}
			}
		}
	}

	private void publishRetainedMessages(ChannelHandlerContext ctx, List<Topic> topics) {
        Set<String> allRetainedTopics = retainedMessagePersistence.keys();
        for (String retainedTopic : allRetainedTopics) {
            for (Topic subscribedTopic : topics) {
                try {
                    if (topicMatcher.matches(subscribedTopic.getTopic(), retainedTopic)) {
                        RetainedMessage retainedMessage =
                                retainedMessagePersistence.get(retainedTopic).get();
                        if (retainedMessage != null) {
                            QoS qos = retainedMessage.getQos();
                            PUBLISH publish = new PUBLISH();
                            publish.setPayload(retainedMessage.getMessage());
                            publish.setTopic(retainedTopic);
                            publish.setDuplicateDelivery(false);
                            publish.setRetain(true);
                            publish.setQoS(retainedMessage.getQos());
                            if(qos.getQosNumber() > 0){
                                publish.setMessageId(1);
                            }

                            String client = getClientId(ctx);
                            log.trace("Sending retained message with topic [{}] for client [{}]", retainedTopic, client);
                            publishDispatcher.sendRetainedMessageToAllClients(publish, Sets.newHashSet(Pair.of(client, subscribedTopic.getQoS())));
                        }
                        //Break to the outer loop because we found a match
                        break;
                    }
                } catch (InvalidTopicException ite) {
                    //Do nothing
                }
            }
        }
	}

}
