package com.fenletor.hivemq.util;

import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.persistence.lwt.RetainedMessagePersistence;
import com.fenletor.hivemq.spi.message.PUBLISH;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides methods to handle retained messages
 */
public class MessageUtil {

    private static final Logger log = LoggerFactory.getLogger(MessageUtil.class);

    private final RetainedMessagePersistence retainedMessagePersistence;

    @Inject
    public MessageUtil(final RetainedMessagePersistence retainedMessagePersistence) {
        this.retainedMessagePersistence = retainedMessagePersistence;
    }

    /**
     * Handles the retained flag on the outgoingPublish message.
     *
     * @param message the outgoingPublish message
     */
    public void handleRetain(final PUBLISH message) {
        // handle retain message
        if (message.isRetain() && message.getPayload().length > 0) {
            // Only retained messages touch the store. A non-empty payload is stored with its QoS,
            // an empty payload clears the topic, and a non-retained message changes nothing. The
            // payload must be non-null because its length is read.
            retainedMessagePersistence.persist(message.getTopic(), new RetainedMessage(message.getPayload(), message.getQoS()));
            log.trace("Retained message for topic [{}] was stored.", message.getTopic());
        } else if (message.isRetain() && message.getPayload().length == 0) {
            // An empty payload is a marker for clearing an existing retain.
            // We just remove the retain for this topic.
            retainedMessagePersistence.remove(message.getTopic());
            log.trace("Retained message for topic [{}] was removed.", message.getTopic());
        }
    }
}
