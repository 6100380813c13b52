/*
 * Answers which cluster nodes should receive a publish for a topic by returning the given node set
 * unchanged.
 */
package com.fenletor.hivemq.communication.cluster;

import java.util.Set;

import org.jgroups.Address;

public class ClusterSubscriptionServiceImpl implements ClusterSubscriptionService {

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public Set<Address> getClusterNodesWithSubscriptionForTopic(String topic, Set<Address> allClusterNodes) {
        // The input set is handed back as is, so every node passed in counts as subscribed to
        // every topic.
        return allClusterNodes;
    }
}
