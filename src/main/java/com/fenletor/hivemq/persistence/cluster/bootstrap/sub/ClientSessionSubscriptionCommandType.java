package com.fenletor.hivemq.persistence.cluster.bootstrap.sub;

import com.fenletor.hivemq.persistence.cluster.bootstrap.ClusterCommandType;

/**
 * The supported {@link ClientSessionSubscriptionClusterCommand} types.
 *
 */
public enum ClientSessionSubscriptionCommandType implements ClusterCommandType {

    /**
     * Command type when adding a subscription.
     */
    ADD(0),

    /**
     * Command type when removing a subscription.
     */
    REMOVE(1),

    /**
     * Command type when all subscriptions of a client where removed.
     */
    REMOVE_ALL(2);


    private final int commandId;


    ClientSessionSubscriptionCommandType(int commandId) {
        this.commandId = commandId;
    }

    @Override
    public int getCommandId() {
        return commandId;
    }

    public static ClientSessionSubscriptionCommandType valueOf(int commandId) {

        for(ClientSessionSubscriptionCommandType commandType :  values()) {
            if (commandType.getCommandId() == commandId) {
                return commandType;
            }
        }
        return null;
    }
}
