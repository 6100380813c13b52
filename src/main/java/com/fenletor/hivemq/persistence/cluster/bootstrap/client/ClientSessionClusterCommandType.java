package com.fenletor.hivemq.persistence.cluster.bootstrap.client;

import com.fenletor.hivemq.persistence.cluster.bootstrap.ClusterCommandType;

/**
 * The supported {@link ClientSessionClusterCommand} types.
 *
 */
public enum ClientSessionClusterCommandType implements ClusterCommandType {

    /**
     * Command type when a client connected to the sending node.
     */
    CONNECT(0),

    /**
     * Command type when the receiving node takes over the persistent session of a client.
     */
    PUT(1),

    /**
     * Command type when the sending node no longer holds the persistent session of a client.
     */
    REMOVED(2),

    /**
     * Command type when the sending node holds the persistent session of a client.
     */
    NOTIFY(3);


    private final int commandId;


    ClientSessionClusterCommandType(int commandId) {
        this.commandId = commandId;
    }

    @Override
    public int getCommandId() {
        return commandId;
    }

    public static ClientSessionClusterCommandType valueOf(int commandId) {

        for(ClientSessionClusterCommandType commandType :  values()) {
            if (commandType.getCommandId() == commandId) {
                return commandType;
            }
        }
        return null;
    }
}
