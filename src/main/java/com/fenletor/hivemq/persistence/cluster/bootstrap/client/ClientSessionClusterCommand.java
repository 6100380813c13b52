package com.fenletor.hivemq.persistence.cluster.bootstrap.client;

import com.fenletor.hivemq.persistence.cluster.bootstrap.Command;

/**
 * A client session Pojo which is sent via jgroups between the cluster nodes.
 *
 */
public class ClientSessionClusterCommand implements Command {

    private final ClientSessionClusterCommandType type;

    private final String client;

    public ClientSessionClusterCommand(ClientSessionClusterCommandType type, String client) {
        this.type = type;
        this.client = client;
    }

    @Override
    public ClientSessionClusterCommandType getType() {
        return type;
    }

    public String getClient() {
        return client;
    }
}
