package com.fenletor.hivemq.persistence.cluster.bootstrap;

import com.fenletor.hivemq.ioc.annotations.Cluster;
import com.fenletor.hivemq.persistence.cluster.ClusterClientSessionLookupTable;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueClusterPutCommand;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionQueuedMessagesPersistence;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionSubscriptionPersistence;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.Topic;
import com.fenletor.hivemq.spi.topic.TopicMatcher;
import com.fenletor.hivemq.spi.topic.exception.InvalidTopicException;
import com.google.inject.Inject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For each master node, buffers a put command for every subscribed client of that node. When a
 * master leaves and no higher-priority slave remains, its buffer is offered to the local
 * queued-message persistence after a delay. The watchdog drops entries older than maxMessageAge.
 */
public class MasterNodeClientSessionsServiceImpl implements MasterNodeClientSessionsService {
    private final Logger log = LoggerFactory.getLogger(MasterNodeClientSessionsServiceImpl.class);

    private final ClusterClientSessionLookupTable clientSessionLookupTable;
    private final ClientSessionQueuedMessagesPersistence messageQueuePersistence;
    private final TopicMatcher topicMatcher;
    private final ClientSessionSubscriptionPersistence clientSessionSubscriptionPersistence;
    private final ExecutorService executorService;
    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * Master node name to buffered commands; its key set is the set of known master nodes.
     */
    private final Map<String, List<MessageQueueClusterPutCommand>> masterNodeClientSessions = new HashMap<>();
    /**
     * Master node to the slaves ranked above this node for it. This node persists a removed
     * master's messages only once that set is empty.
     */
    private final Map<String, Set<String>> masterNodesForHigherPrioritySlaveNodes = new HashMap<>();
    /**
     * Removed masters still waiting for their higher-priority slaves to leave.
     */
    private final List<String> removedMasterNodesWithHigherPrioritySlaveNodes = new ArrayList<>();

    /**
     * Each master has up to two slaves, so view indices 0 to 2 are the masters of index 3.
     */
    private final int maxSlaveNodes = 2;
    private final long watchDogSchedule = 5000L;
    private final long maxMessageAge = 5000L;
    private final long persistDelay = 1000L;

    @Inject
    public MasterNodeClientSessionsServiceImpl(final ClusterClientSessionLookupTable clientSessionLookupTable,
                                               final ClientSessionQueuedMessagesPersistence messageQueuePersistence,
                                               final TopicMatcher topicMatcher,
                                               final ClientSessionSubscriptionPersistence clientSessionSubscriptionPersistence,
                                               @Cluster ScheduledExecutorService scheduledExecutorService,
                                               @Cluster ExecutorService executorService) {
        this.clientSessionLookupTable = clientSessionLookupTable;
        this.messageQueuePersistence = messageQueuePersistence;
        this.topicMatcher = topicMatcher;
        this.clientSessionSubscriptionPersistence = clientSessionSubscriptionPersistence;
        this.executorService = executorService;
        this.scheduledExecutorService = scheduledExecutorService;
        // Every 5000 ms, commands with a timestamp at or before now minus 5000 ms are dropped.
        scheduledExecutorService.scheduleAtFixedRate(new MasterNodeClientSessionsWatchDog(this, maxMessageAge),
                watchDogSchedule, watchDogSchedule, TimeUnit.MILLISECONDS);
    }

    /**
     * This service is the only user of the two cluster executors, so it shuts them down.
     */
    @PreDestroy
    public void shutdownExecutors() {
        scheduledExecutorService.shutdownNow();
        executorService.shutdown();
    }

    @Override
    public synchronized void put(final PUBLISH publish, long timeStamp){
        //only publishes with a QoS > 0 should be persisted
        if(publish.getQoS().getQosNumber() < 1){
            return;
        }

        List<String> subscribedClients = findSubscribedClients(publish.getTopic());
        for(String client : subscribedClients){
            // Each client copy gets its own random id, so one publish matching three clients
            // yields three ids.
            String id = UUID.randomUUID().toString();
            MessageQueueClusterPutCommand command = new MessageQueueClusterPutCommand(publish.getTopic(), client, timeStamp, id, publish.getQoS(), publish.getPayload());
            String name = findNodeForClient(command.getClient());
            // Clients found on no known master node are skipped.
            if(name != null) {
                masterNodeClientSessions.get(name).add(command);
            }
        }
    }

    private void addMasterNode(String node) {
        // Re-adding an existing master keeps its buffer and slave set.
        if(!masterNodeClientSessions.containsKey(node)){
            masterNodeClientSessions.put(node, new ArrayList<MessageQueueClusterPutCommand>());
            masterNodesForHigherPrioritySlaveNodes.put(node, new HashSet<String>());
        }
    }

    @Override
    public synchronized void deleteOldMessages(Long timestamp){
        for(String node : masterNodeClientSessions.keySet()){
            deleteOldMessagesForNode(node, timestamp);
        }
    }

    @Override
    public synchronized void deleteOldMessages(final String client, final Long timestamp){
        // If no master holds the client, nothing is removed.
        String node = findNodeForClient(client);
        deleteOldMessagesForNode(node, timestamp);
    }

    private void deleteOldMessagesForNode(String node, Long timestamp) {
        List<MessageQueueClusterPutCommand> removeList = new ArrayList<MessageQueueClusterPutCommand>();
        if(node != null) {
            for(MessageQueueClusterPutCommand putCommand : masterNodeClientSessions.get(node)){
                // Inclusive: with cutoff 10000, a command stamped 10000 is removed.
                if(timestamp >= putCommand.getTimeStamp()){
                    removeList.add(putCommand);
                }
            }
            masterNodeClientSessions.get(node).removeAll(removeList);
        }
    }

    @Override
    public synchronized void removeMasterNodeAndPersistMessages(final String removedNode, final List<String> previousView, final int ownIndex){
        if (masterNodeClientSessions.containsKey(removedNode)) {
            // With no higher-priority slave left, this node persists now; otherwise the node is
            // parked until those slaves are gone.
            if (masterNodesForHigherPrioritySlaveNodes.get(removedNode).isEmpty()) {
                removeAndPersist(removedNode);
            } else {
                removedMasterNodesWithHigherPrioritySlaveNodes.add(removedNode);
            }
        }
        List<String> removeList = new ArrayList<>();
        //check if there is a node, which has removed node as higher priority node -> when all slave nodes from the
        //others node are gone, the removed node should be persisted the moment when all other slave nodes are gone.
        for(String node : masterNodesForHigherPrioritySlaveNodes.keySet()){
            //remove node of the removeList
            Set<String> higherPrioritySlaveNodes = masterNodesForHigherPrioritySlaveNodes.get(node);
            if(higherPrioritySlaveNodes.contains(removedNode)) {
                higherPrioritySlaveNodes.remove(removedNode);
                //remove node of the removedMasterNodesWithHigherPrioritySlaveNodes, if the higherPrioritySlaveNodes is in removedMasterNodesWithHigherPrioritySlaveNodes
                if(higherPrioritySlaveNodes.isEmpty() && removedMasterNodesWithHigherPrioritySlaveNodes.contains(node)){
                    removeList.add(node);
                }
            }
        }
        // Parked masters whose last higher-priority slave just left are persisted now.
        for(String node : removeList){
            removedMasterNodesWithHigherPrioritySlaveNodes.remove(node);
            removeAndPersist(node);
        }
        // New master assignments are derived from the view as it was before the removal.
        addMasterNodesAfterRemove(removedNode, previousView, ownIndex);
    }

    /**
     * a delay is needed to allow every node to finish removing the dropped node and adding the new master nodes.
     * @param node
     */
    private void removeAndPersist(final String node){
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(persistDelay);
                    final List<MessageQueueClusterPutCommand> messageQueueClusterPutCommands;
                    // The maps are changed under the same lock as the service's other methods.
                    synchronized (MasterNodeClientSessionsServiceImpl.this) {
                        messageQueueClusterPutCommands = masterNodeClientSessions.get(node);
                        //node has to be removed before persisting messages is started
                        masterNodeClientSessions.remove(node);
                        masterNodesForHigherPrioritySlaveNodes.remove(node);
                    }
                    persistMessages(messageQueueClusterPutCommands);
                } catch (InterruptedException e) {
                    log.error("Thread for queued messages backup system was interrupted while waiting for messages do be replicated ", e);
                }
            }
        });
    }

    private void persistMessages(List<MessageQueueClusterPutCommand> messageQueueClusterPutCommands) {
        for(MessageQueueClusterPutCommand putCommand : messageQueueClusterPutCommands){
            String client = putCommand.getClient();
            long timestamp = putCommand.getTimeStamp();
            String id = putCommand.getId();
            PUBLISH publish = new PUBLISH();
            publish.setTopic(putCommand.getTopic());
            publish.setPayload(putCommand.getPayload());
            publish.setQoS(putCommand.getQos());
            publish.setMessageId(1);
            messageQueuePersistence.offer(client, publish, timestamp, id);
        }
        log.debug("persisted messages for a disconnected cluster node.");
    }

    private String findNodeForClient(final String client){
        for(String node : masterNodeClientSessions.keySet()){
            // Only masters with an entry in the lookup table are checked; the first master holding
            // the client wins.
            if(clientSessionLookupTable.contains(node) && clientSessionLookupTable.get(node).contains(client)){
                return node;
            }
        }
        // null means no known master holds the client.
        return null;
    }

    private List<String> findSubscribedClients(final String topic){
        List<String> clients = new ArrayList<>();
        for(String node : masterNodeClientSessions.keySet()){
            if(clientSessionLookupTable.contains(node)){
                for(String client : clientSessionLookupTable.get(node)){
                    Set<Topic> subscriptions = clientSessionSubscriptionPersistence.getSubscriptions(client);
                    for(Topic subscription : subscriptions){
                        try {
                            // A client is added once per matching subscription, so two matching
                            // subscriptions give two buffered copies.
                            if(topicMatcher.matches(subscription.getTopic(), topic)){
                                clients.add(client);
                            }
                        } catch (InvalidTopicException e) { //TODO remove try catch
                            // An invalid topic is only logged, and the remaining subscriptions are
                            // still checked.
                            log.debug("Could not queue a publish message for a the master cluster node with id {}, because the topic {} is invalid. ", node,  topic, e);
                        }
                    }
                }
            }
        }
        return clients;
    }

    private void addMasterNodesAfterRemove(final String removedNode, final List<String> oldView, final int ownIndex) {
        int removedIndex = oldView.indexOf(removedNode);
        //remove node is the last node, which shutdown so no new master node are needed.
        if(removedIndex == oldView.size() - 1){
            return;
        }
        //If removed node is below the master node.
        addLowerMasterNodesAfterRemove(removedIndex, oldView, ownIndex);
        //If removed node is a master node.
        addHigherMasterNodesAfterRemove(removedIndex, oldView, ownIndex);

    }

    private void addLowerMasterNodesAfterRemove(int removedIndex, final List<String> oldView, final int ownIndex) {
        // Example: ownIndex 3, removedIndex 5 gives distance 2. Index 6 becomes a master, with
        // index 4 as its higher-priority slave.
        int nodeDistance = removedIndex  - ownIndex;
        if(nodeDistance <= maxSlaveNodes && nodeDistance > 0){
            //TODO own node gets added as master node, where he is the last slave node
            int nextNodeIndex = ownIndex + maxSlaveNodes + 1;
            // No new master if the view has no node that far down.
            if(nextNodeIndex < oldView.size()){
                String newMaster = oldView.get(nextNodeIndex);
                addMasterNode(newMaster);
                //removed node can be the last slave node, so nothing is added (pointless, but save) or somewhere in the middle
                //and the higher priority nodes get changed.
                for (int i = ownIndex + 1; i < nextNodeIndex; i++) {
                    if (i != removedIndex) {
                        masterNodesForHigherPrioritySlaveNodes.get(newMaster).add(oldView.get(i));
                    }
                }
            }
        }
    }

    private void addHigherMasterNodesAfterRemove(int removedIndex, final List<String> oldView, final int ownIndex) {
        // Only add some new masterNodes, if:
        // -> removedIndex is higher than ownIndex and is a masterNode.
        // -> nodes lower than the removed index doesnt shutdown too.
        if(removedIndex <= maxSlaveNodes && ownIndex == 3){
            // Example: removedIndex 1, ownIndex 3 makes nodes 0 and 2 masters. Node 0 gets slave
            // 2, and node 2 gets slave 0.
            List<String> newMasterNodes = new ArrayList<String>();
            //removedIndex is 0,1 or 2. if removedIndex = 0 then i=1 and 2 gets replaces, else 0 gets replaces etc
            for(int i = 0; i < maxSlaveNodes + 1; i++){
                if(i != removedIndex){
                    String newMasterNode = oldView.get(i);
                    newMasterNodes.add(newMasterNode);
                    addMasterNode(newMasterNode);
                }
            }
            for(String newMasterNode : newMasterNodes){
                //add higher prio nodes lower than newMasterNode
                for(int i = 0; i < oldView.indexOf(newMasterNode); i++){
                    if(i != removedIndex) {
                        masterNodesForHigherPrioritySlaveNodes.get(newMasterNode).add(oldView.get(i));
                    }
                }
                //add higher prio nodes higher than newMasterNode
                for(int i = oldView.indexOf(newMasterNode) + 1; i < ownIndex; i++){
                    if(i != removedIndex) {
                        masterNodesForHigherPrioritySlaveNodes.get(newMasterNode).add(oldView.get(i));
                    }
                }
            }
        }
    }

    @Override
    public synchronized void addNewNodeAsMaster(final List<String> subsequentNodes) {
        if(subsequentNodes.size() == 0){
            return;
        }
        // The last entry is the new node, and its distance is the list size. Example: [a, b] makes
        // b a master with a as its higher-priority slave.
        int newNodeDistance = subsequentNodes.size();
        String newNode = subsequentNodes.get(newNodeDistance - 1);
        // Only distances 1 or 2 make the new node a master.
        if(newNodeDistance != 0 && newNodeDistance <= maxSlaveNodes){
            addMasterNode(newNode);
            //the invalid case, where own node gets added (subsequentNodes.lastIndexOf(ownNode) == maxSlaveNodes) is not checked.
            for(int i =  0; i < newNodeDistance - 1; i++){ //-1, because the new node is not a slave node
                masterNodesForHigherPrioritySlaveNodes.get(newNode).add(subsequentNodes.get(i));
            }
        }
    }

    @Override
    public synchronized void addOldNodeAsMaster(final List<String> previousNodes) {
        // With more than two previous nodes, nothing is added.
        if(previousNodes.size() > maxSlaveNodes){
            return;
        }
        //every previous node becomes a master node, with all other previous nodes as higher priority slave nodes
        for(int i = 0; i < previousNodes.size(); i++){
            String node = previousNodes.get(i);
            addMasterNode(node);

            for(int j = 0; j < i; j++){
                masterNodesForHigherPrioritySlaveNodes.get(node).add(previousNodes.get(j));
            }
            for(int j = i + 1; j < previousNodes.size(); j++){
                masterNodesForHigherPrioritySlaveNodes.get(node).add(previousNodes.get(j));
            }
        }
    }

    /**
     * Writes every master, its higher-priority slaves and its buffered messages to standard out.
     * Payloads are decoded with the platform default charset.
     */
    private void print(){
        for(String node : masterNodeClientSessions.keySet()){
            System.out.print("node = " + node);
            for(String slave : masterNodesForHigherPrioritySlaveNodes.get(node)) {
                System.out.print("; higher prio slave = " + slave);
            }
            System.out.println();
            for(MessageQueueClusterPutCommand putCommand : masterNodeClientSessions.get(node)){
                System.out.println("client: " + putCommand.getClient() + ", topic: " + putCommand.getTopic() + ", timestamp: "
                        + putCommand.getTimeStamp() + ", message: " + new String(putCommand.getPayload(), Charset.defaultCharset()));
            }
        }
    }
}
