/*
 * Local store of retained messages under string keys, joined to retained-message persistence, that
 * also reports a timestamp per key.
 */
package com.fenletor.hivemq.persistence.local;

import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.persistence.lwt.RetainedMessagePersistence;
import com.google.common.base.Optional;

public interface RetainedMessageLocalPersistence extends LocalPersistence<String, RetainedMessage>,
        RetainedMessagePersistence {
    public Optional<Long> getTimeStamp(String key);
}
