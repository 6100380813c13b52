/*
 * An UNSUBSCRIBE packet listing topic filter strings, starting with an empty list.
 */
package com.fenletor.hivemq.spi.message;

import java.util.ArrayList;
import java.util.List;

public class UNSUBSCRIBE extends MessageWithID {

    private List<String> topics = new ArrayList<>();

    public UNSUBSCRIBE() {
        // As with SUBSCRIBE, MQTT requires QoS 1 in this packet's fixed header.
        setQoS(QoS.AT_LEAST_ONCE);
    }

    public List<String> getTopics() {
        return topics;
    }

    public void setTopics(final List<String> topics) {
        this.topics = topics;
    }
}
