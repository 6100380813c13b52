/*
 * Adapts the persistence layer's retained messages, which are stored by topic with payload and
 * QoS, to the SPI RetainedMessage, which carries its own topic. Reads rebuild SPI objects from
 * each stored entry, and writes split the topic off as the key. Every method treats a null message
 * or a null topic as absent or as a no-op rather than failing.
 */
package com.fenletor.hivemq.services;

import com.fenletor.hivemq.persistence.lwt.RetainedMessagePersistence;
import com.fenletor.hivemq.spi.message.RetainedMessage;
import com.fenletor.hivemq.spi.services.RetainedMessageStore;
import com.google.common.base.Optional;
import com.google.common.primitives.Ints;
import com.google.inject.Inject;

import java.util.HashSet;
import java.util.Set;

/**
 * This class simply converts the two RetainedMessage classes and delegates all methods.
 *
 */
public class RetainedMessageStoreImpl implements RetainedMessageStore {

    private final RetainedMessagePersistence persistence;

    @Inject
    RetainedMessageStoreImpl(RetainedMessagePersistence persistence) {
        this.persistence = persistence;
    }

    @Override
    public Set<RetainedMessage> getRetainedMessages() {
        Set<RetainedMessage> resultSet = new HashSet<>();
        // Each stored topic is converted through getRetainedMessage; one removed meanwhile is skipped.
        for (String topic : persistence.keys()) {
            Optional<RetainedMessage> retainedMessage = getRetainedMessage(topic);
            if (retainedMessage.isPresent()) {
                resultSet.add(retainedMessage.get());
            }
        }
        return resultSet;
    }

    @Override
    public Optional<RetainedMessage> getRetainedMessage(String topic) {
        if (topic == null) {
            return Optional.absent();
        }
        Optional<com.fenletor.hivemq.persistence.RetainedMessage> fromStore = persistence.get(topic);
        if (!fromStore.isPresent()) {
            return Optional.absent();
        }
        // The SPI object is rebuilt on every call, so callers get a new instance each time.
        return Optional.of(new RetainedMessage(topic, fromStore.get().getMessage(), fromStore.get().getQos()));
    }

    @Override
    public void remove(String topic) {
        if (topic != null) {
            persistence.remove(topic);
        }
    }

    @Override
    public void remove(RetainedMessage retainedMessage) {
        if (retainedMessage != null) {
            // Removal goes by topic alone; the payload and QoS of the argument are ignored.
            remove(retainedMessage.getTopic());
        }
    }

    @Override
    public void clear() {
        persistence.clear();
    }

    @Override
    public void addOrReplace(RetainedMessage retainedMessage) {
        if (retainedMessage != null && retainedMessage.getTopic() != null) {
            persistence.persist(retainedMessage.getTopic(),
                    new com.fenletor.hivemq.persistence.RetainedMessage(retainedMessage.getMessage(),
                            retainedMessage.getQoS()));
        }
    }

    @Override
    public boolean contains(RetainedMessage retainedMessage) {
        // Only the topic is checked, so a message whose topic is stored but whose payload differs
        // still reports true.
        return retainedMessage != null
                && retainedMessage.getTopic() != null
                && persistence.contains(retainedMessage.getTopic());
    }

    @Override
    public int size() {
        // checkedCast throws IllegalArgumentException when the stored count exceeds
        // Integer.MAX_VALUE, instead of wrapping to a negative number.
        return Ints.checkedCast(persistence.size());
    }
}
