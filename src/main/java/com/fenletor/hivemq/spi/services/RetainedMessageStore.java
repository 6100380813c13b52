/*
 * Interface over the retained messages: it looks them up by topic string as a Guava Optional,
 * removes them by topic or by message, and adds, replaces, clears and counts them.
 */
package com.fenletor.hivemq.spi.services;

import com.fenletor.hivemq.spi.message.RetainedMessage;
import com.google.common.base.Optional;
import java.util.Set;

/**
 * Reads and changes the retained messages.
 */
public interface RetainedMessageStore {

    Set<RetainedMessage> getRetainedMessages();

    Optional<RetainedMessage> getRetainedMessage(String topic);

    void remove(String topic);

    void remove(RetainedMessage retainedMessage);

    void clear();

    void addOrReplace(RetainedMessage retainedMessage);

    boolean contains(RetainedMessage retainedMessage);

    int size();
}
