package com.fenletor.hivemq.persistence.cluster.bootstrap.retained;

import com.fenletor.hivemq.persistence.cluster.bootstrap.ClusterCommandType;

/**
 * The supported {@link RetainedMessageClusterCommand} types.
 *
 */
public enum RetainedMessageClusterCommandType implements ClusterCommandType {

    /**
     * Command type when adding a new {@link com.fenletor.hivemq.persistence.RetainedMessage} to a topic.
     */
    PUT(0),

    /**
     * Command type when removing a {@link com.fenletor.hivemq.persistence.RetainedMessage} from a topic.
     */
    REMOVE(1);


    private final int commandId;


    RetainedMessageClusterCommandType(int commandId) {
        this.commandId = commandId;
    }

    @Override
    public int getCommandId() {
        return commandId;
    }

    public static RetainedMessageClusterCommandType valueOf(int commandId) {

        for(RetainedMessageClusterCommandType commandType :  values()) {
            if (commandType.getCommandId() == commandId) {
                return commandType;
            }
        }
        return null;
    }
}
