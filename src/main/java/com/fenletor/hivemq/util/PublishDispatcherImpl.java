/*
 * Delivers PUBLISH messages to subscribed clients, other cluster nodes and bridges. For a local
 * publish, dispatch resolves each matching client with its highest subscribed QoS. It then calls
 * sendMessageToAllClients, which forwards the message to the cluster when clustering is on, sends
 * one copy per client and finally passes a copy to every bridge service. Each client copy goes
 * through publishMessageToSingleClient, which assigns a client-specific message id, lowers the QoS
 * to the granted level, and writes to the client's channel. If the client is offline or the write
 * fails, that method queues the message. Messages that arrive from the cluster use
 * sendClusterMessageToAllClients, which only delivers locally.
 */
package com.fenletor.hivemq.util;

import com.fenletor.hivemq.PipelineConstants;
import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.communication.bridge.service.BridgeService;
import com.fenletor.hivemq.communication.bridge.service.BridgeServiceManager;
import com.fenletor.hivemq.communication.cluster.PublishClusterConnection;
import com.fenletor.hivemq.handler.BridgeStorage;
import com.fenletor.hivemq.persistence.cluster.bootstrap.MasterNodeClientSessionsService;
import com.fenletor.hivemq.persistence.lwt.ChannelPersistence;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.spi.message.Topic;
import com.fenletor.hivemq.spi.topic.TopicMatcher;
import com.fenletor.hivemq.spi.topic.exception.InvalidTopicException;
import com.google.common.base.Optional;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains methods that are for distribution of published messages
 */
public class PublishDispatcherImpl implements PublishDispatcher, PipelineConstants, BridgeStorage {

    private final static Logger log = LoggerFactory.getLogger(PublishDispatcherImpl.class);

    private final TopicMatcher topicMatcher;
    /**
     * Its registry supplies the bridge services that receive every locally dispatched message.
     */
    private final BridgeServiceManager bridgeServiceManager;
    private final ChannelPersistence channelPersistence;
    private final ClientSessionPersistence clientSessionPersistence;
    /**
     * This field and the next are used only when clustering is enabled in the global
     * configuration.
     */
    private final PublishClusterConnection publishClusterConnection;
    private final MasterNodeClientSessionsService masterNodeClientSessionsService;
    private final Configurations configurations;

    @Inject
    PublishDispatcherImpl(final TopicMatcher topicMatcher,
                          final BridgeServiceManager bridgeServiceManager,
                          final ChannelPersistence channelPersistence,
                          final ClientSessionPersistence clientSessionPersistence,
                          final PublishClusterConnection publishClusterConnection,
                          final MasterNodeClientSessionsService masterNodeClientSessionsService,
                          final Configurations configurations) {
        this.topicMatcher = topicMatcher;
        this.bridgeServiceManager = bridgeServiceManager;
        this.channelPersistence = channelPersistence;
        this.clientSessionPersistence = clientSessionPersistence;
        this.publishClusterConnection = publishClusterConnection;
        this.masterNodeClientSessionsService = masterNodeClientSessionsService;
        this.configurations = configurations;
    }

    /**
     * Dispatches the {@link com.fenletor.hivemq.spi.message.PUBLISH} message to all subscribed clients.
     * This method contains the overall logic.
     *
     * @param publish the outgoingPublish to send
     */
    @Override
    public void dispatch(final PUBLISH publish) {
        // Only locally received publishes should enter here; cluster-forwarded ones go through
        // sendClusterMessageToAllClients so they are not sent back to the cluster.
        final Set<Pair<String, QoS>> subscribedClients = findSubscribedClients(publish.getTopic());
        sendMessageToAllClients(publish, subscribedClients);
    }

    @Override
    public Set<Pair<String, QoS>> findSubscribedClients(final String topic) {
        final Set<Pair<String, QoS>> clients = new HashSet<>();
        // The lookup table supplies the client ids. Each client's own subscriptions are then
        // matched again against the topic to learn which QoS applies.
        final Set<String> subscribedClients = clientSessionPersistence.getLookupTable().clientsForSubscription(topic);

        // for each client pick the highest QoS among its matching subscriptions
        for (String client : subscribedClients) {
            // Null means no subscription has matched yet, and clients left at null are not added.
            // Example: subscriptions a/# at QoS 1 and a/b at QoS 2, matched against topic a/b,
            // give QoS 2.
            QoS maxQoSFound = null;
            for (Topic subscribedTopic : clientSessionPersistence.getSubscriptions(client)) {
                try {
                    if (topicMatcher.matches(subscribedTopic.getTopic(), topic)) {
                        final QoS qoS = subscribedTopic.getQoS();
                        if ((maxQoSFound == null) || (qoS.getQosNumber() > maxQoSFound.getQosNumber())) {
                            maxQoSFound = qoS;
                        }
                    }
                } catch (InvalidTopicException e) {
                    // An invalid subscription filter is logged and skipped, and the client's
                    // remaining subscriptions are still checked.
                    log.error("Invalid Topic!", e);
                }
            }
            if (maxQoSFound != null) {
                log.trace("Found subscription for topic {} for client {}", topic, client);
                // Client ids come from a Set, so each client gets exactly one entry here.
                clients.add(Pair.of(client, maxQoSFound));
            }
        }

        return clients;
    }

    /**
     * Implementation to send the retained message to all subscribed clients on a new subscription
     * or an overridden subscription
     *
     * @param message the message to send
     * @param clients the clients that should receive the retained message
     */
    @Override
    public void sendRetainedMessageToAllClients(final PUBLISH message, final Set<Pair<String, QoS>> clients) {
        // copy the message
        // this is important because of its state
        final long timestamp = System.currentTimeMillis();
        for (Pair<String, QoS> client : clients) {
            // Each client needs its own copy because publishMessageToSingleClient overwrites the
            // message id and may lower the QoS. A shared object would carry one client's values
            // into another's delivery.
            PUBLISH newMessage = PUBLISH.copy(message);
            newMessage.setRetain(true);
            publishMessageToSingleClient(newMessage, client.getLeft(), client.getRight(), timestamp);
        }

    }

    @Override
    public void publishMessageToSingleClient(final PUBLISH message, final String client, final QoS qos, final long timestamp) {
        // The id comes from the receiving client's session counter, so it is set on each
        // per-client message before any write or queueing.
        message.setMessageId(clientSessionPersistence.nextPublishID(client));
        // downgrade to the QoS granted for the subscription
        final int grantedQos = qos.getQosNumber();
        // This only ever lowers the QoS: a QoS 2 message for a QoS 1 subscription goes out as QoS
        // 1, while a QoS 0 message stays QoS 0 even for a QoS 2 subscription.
        if (grantedQos < message.getQoS().getQosNumber()) {
            message.setQoS(qos);
        }

        // orNull merges a missing channel into the null case, so unknown clients and disconnected
        // clients both take the queueing path below.
        final Channel channel = channelPersistence.get(client).orNull();
        if ((channel != null) && channel.isConnected()) {
            // The write completes asynchronously. If it fails, the listener queues the same
            // message with its already assigned id, lowered QoS and original timestamp.
            channel.write(message).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(final ChannelFuture channelFuture) throws Exception {
                    if (!channelFuture.isSuccess()) {
                        queueMessagesForClient(message, client, timestamp);
                    }
                    log.trace("Sent message for topic {} to client {}", message.getTopic(), client);

                }
            });
        } else {
            // the client is not connected, so queue the message
            queueMessagesForClient(message, client, timestamp);
        }
    }

    private void queueMessagesForClient(final PUBLISH message, final String client, final long timestamp) {
        // Only QoS 1 and QoS 2 messages are queued; a QoS 0 message for an offline client or a
        // failed write is dropped.
        switch (message.getQoS()) {
            case AT_LEAST_ONCE:
                log.trace("Queued QoS1 message for topic [{}] to client [{}]", message.getTopic(), client);
                clientSessionPersistence.queuePublish(client, message, timestamp);
                break;
            case EXACTLY_ONCE:
                log.trace("Queued QoS2 message for topic [{}] to client [{}]", message.getTopic(), client);
                clientSessionPersistence.queuePublish(client, message, timestamp);
                break;
            default:
                break;
        }
        log.trace("Client [{}] has {} queued messages", client, clientSessionPersistence.publishQueueSize(client));
    }

    /**
     * Sends the message to the other cluster nodes and stores it in the master node store
     * when cluster is enabled.
     *
     * @param publishMsg
     */
    private void distributeMessageToOtherClusterNodes(final PUBLISH publishMsg, final long timestamp) {
        // When clustering is off, nothing is sent to other nodes or stored in the master node
        // store.
        if (configurations.global().isClusterEnabled()) {
            publishClusterConnection.sendPublishToClusterNodes(publishMsg, timestamp);
            // The master node store gets the same timestamp that the local deliveries use.
            masterNodeClientSessionsService.put(publishMsg, timestamp);
        }
    }

    @Override
    public void sendClusterMessageToAllClients(final PUBLISH publish, final long timestamp) {
        // Unlike sendMessageToAllClients, this skips cluster and bridge distribution, and each
        // copy keeps the retain flag it arrived with.
        final Set<Pair<String, QoS>> subscribedClients = findSubscribedClients(publish.getTopic());
        for (Pair<String, QoS> clientWithQos : subscribedClients) {
            final String client = clientWithQos.getLeft();
            log.trace("Decided to send message for topic[{}] from cluster to client {}", publish.getTopic(), client);
            publishMessageToSingleClient(PUBLISH.copy(publish), client, clientWithQos.getRight(), timestamp);
        }
    }

    @Override
    public void sendMessageToAllClients(final PUBLISH message, final Set<Pair<String, QoS>> clients) {

        //all clients get the same timestamp
        final long timestamp = System.currentTimeMillis();
        // Cluster distribution receives the original message before the loop runs; only the
        // per-client copies are changed afterwards.
        distributeMessageToOtherClusterNodes(message, timestamp);

        for (Pair<String, QoS> clientWithQos : clients) {
            PUBLISH newMessage = PUBLISH.copy(message);

            // Live deliveries clear the retain flag. Only channels whose isBridge entry is true
            // get the original flag back.
            final boolean originalMessageRetained = newMessage.isRetain();
            newMessage.setRetain(false);

            final String client = clientWithQos.getLeft();

            // A client without a channel keeps retain cleared, and publishMessageToSingleClient
            // then sends its message down the queueing path.
            final Optional<Channel> channelOptional = channelPersistence.get(client);

            if (channelOptional.isPresent()) {
                if (isBridge.get(channelOptional.get())) {
                    newMessage.setRetain(originalMessageRetained);
                }
            }

            log.trace("Decided to send message for topic[{}] to client {}", newMessage.getTopic(), client);
            publishMessageToSingleClient(newMessage, client, clientWithQos.getRight(), timestamp);
        }

        // Bridges receive the original message, with its retain flag unchanged, after all local
        // clients. This happens even when no local client matched.
        distributeMessageToBridges(message);
    }

    /**
     * Distributes the message to the remote broker.
     *
     * @param message the {@link PUBLISH } to send over the bridge.
     */
    private void distributeMessageToBridges(final PUBLISH message) {
        // Every registered bridge service gets a separate copy, so no two bridges share one
        // mutable message.
        for (BridgeService bridgeService : bridgeServiceManager.getRegistryContents().values()) {
            bridgeService.publish(PUBLISH.copy(message));
        }
    }
}
