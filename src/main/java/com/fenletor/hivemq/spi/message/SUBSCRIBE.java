/*
 * A SUBSCRIBE packet holding the requested Topic filters with their QoS.
 */
package com.fenletor.hivemq.spi.message;

import java.util.ArrayList;
import java.util.List;

public class SUBSCRIBE extends MessageWithID {

    private List<Topic> topics = new ArrayList<>();

    public SUBSCRIBE() {
        // MQTT requires QoS 1 in the SUBSCRIBE fixed header.
        setQoS(QoS.AT_LEAST_ONCE);
    }

    public List<Topic> getTopics() {
        return topics;
    }

    public void setTopics(final List<Topic> topics) {
        this.topics = topics;
    }
}
