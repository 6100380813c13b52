/*
 * Retained-message store keyed by topic that adds timestamped variants of persist and remove, so
 * callers can supply the time instead of the current clock.
 */
package com.fenletor.hivemq.persistence.lwt;

import com.fenletor.hivemq.persistence.Persistence;
import com.fenletor.hivemq.persistence.RetainedMessage;
import com.google.common.base.Optional;

public interface RetainedMessagePersistence extends Persistence<String, RetainedMessage> {

    Optional<RetainedMessage> remove(final String topic, final long timeStamp);
    void persist(final String key, final long timeStamp, final RetainedMessage value);
}
