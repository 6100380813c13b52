package com.fenletor.hivemq.persistence.cluster.bootstrap.sub;

import com.fenletor.hivemq.persistence.cluster.bootstrap.Command;

/**
 * A {@link com.fenletor.hivemq.persistence.ClientSessionSubscription} Pojo which is sent via
 * jgroups between the cluster nodes.
 *
 */
public interface ClientSessionSubscriptionCommand extends Command {


    /**
     * @return The type of the command.
     */
    ClientSessionSubscriptionCommandType getType();


    /**
     * @return The topic of the command.
     */
    String getTopic();


    /**
     * @return The client id of the command.
     */
    String getClient();


    /**
     * @return The qos of the subscription.
     */
    int getQos();

}
