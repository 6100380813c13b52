package com.fenletor.hivemq.spi.services;

import com.fenletor.hivemq.spi.message.PUBLISH;

/**
 * Publishes a message to the subscribers of its topic.
 */
public interface PublishService {

    void publish(PUBLISH publish);
}
