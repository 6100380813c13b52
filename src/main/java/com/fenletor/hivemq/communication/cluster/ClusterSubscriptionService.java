package com.fenletor.hivemq.communication.cluster;

import java.util.Set;

import org.jgroups.Address;

public interface ClusterSubscriptionService {

    /**
     * This method returns the {@link org.jgroups.Address} from all cluster nodes with a subscription for the given topic
     *
     * @param topic the topic to match subscriptions of cluster nodes
     * @param allClusterNodes all cluster nodes
     * @return a set of {@link org.jgroups.Address} which has a subscription for the given topic
     */
    Set<Address> getClusterNodesWithSubscriptionForTopic(String topic, Set<Address> allClusterNodes);

}
