/*
 * Lets callers publish a message into the broker: after checking that the message and its topic,
 * payload and QoS are present, it applies retain handling and then hands the message to the
 * dispatcher.
 */
package com.fenletor.hivemq.services;

import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.services.PublishService;
import com.fenletor.hivemq.util.MessageUtil;
import com.fenletor.hivemq.util.PublishDispatcherImpl;
import com.google.common.base.Preconditions;

import javax.inject.Inject;

/**
 * Publish Service providing the user with the ability to publish messages.
 */
public class PublishServiceImpl implements PublishService {

    private final PublishDispatcherImpl publishDispatcher;
    private final MessageUtil messageUtil;

    @Inject
    PublishServiceImpl(final PublishDispatcherImpl publishDispatcher,
                       final MessageUtil messageUtil) {
        this.publishDispatcher = publishDispatcher;
        this.messageUtil = messageUtil;
    }

    @Override
    public void publish(final PUBLISH publish) {
        // Each check throws a NullPointerException carrying its message, so nothing is retained or
        // dispatched for an incomplete message.
        Preconditions.checkNotNull(publish, "Publish must not be null");
        Preconditions.checkNotNull(publish.getTopic(), "Topic must not be null");
        Preconditions.checkNotNull(publish.getPayload(), "Payload must not be null");
        Preconditions.checkNotNull(publish.getQoS(), "QoS must not be null");
        messageUtil.handleRetain(publish);
        publishDispatcher.dispatch(publish);
    }
}
