package com.fenletor.hivemq.persistence.cluster.bootstrap.mq;

import com.fenletor.hivemq.persistence.cluster.bootstrap.ClusterCommandType;

/**
 * The supported {@link MessageQueueClusterRemoveCommand} types.
 *
 */
public enum MessageQueueClusterRemoveCommandType implements ClusterCommandType {

    /**
     * Command type when a polling a message from the client queue.
     */
    POLL(0),

    /**
     * Command type when a message is removed on puback, pubrel or in a
     * session cleanup.
     */
    REMOVE(1),

    /**
     * Command type when removing all messages of the client queue.
     */
    REMOVE_ALL(2);

    private final int commandId;


    MessageQueueClusterRemoveCommandType(int commandId) {
        this.commandId = commandId;
    }

    @Override
    public int getCommandId() {
        return commandId;
    }

    public static MessageQueueClusterRemoveCommandType valueOf(int commandId) {

        for(MessageQueueClusterRemoveCommandType commandType :  values()) {
            if (commandType.getCommandId() == commandId) {
                return commandType;
            }
        }
        return null;
    }
}
