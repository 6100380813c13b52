/*
 * Immutable value object for one subscription change sent between nodes: the change type, the
 * client id, the topic string and the QoS as its plain integer number. The receiver turns that
 * number back into a QoS with QoS.valueOf.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap.sub;

/**
 * A {@link com.fenletor.hivemq.persistence.ClientSessionSubscription} Pojo which is sent via
 * jgroups between the cluster nodes.
 *
 */
public class ClientSessionSubscriptionClusterCommand implements ClientSessionSubscriptionCommand {

    private final ClientSessionSubscriptionCommandType type;

    private final String topic;

    private final String client;

    private final int qos;


    /**
     * The argument order is client before topic, unlike the field order, so callers must pass
     * (type, client, topic, qos).
     */
    public ClientSessionSubscriptionClusterCommand(ClientSessionSubscriptionCommandType type, String client, String topic, int qos) {
        this.type = type;
        this.client = client;
        this.topic = topic;
        this.qos = qos;
    }

    @Override
    public ClientSessionSubscriptionCommandType getType() {
        return type;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public String getClient() {
        return client;
    }

    @Override
    public int getQos() {
        return qos;
    }


}
