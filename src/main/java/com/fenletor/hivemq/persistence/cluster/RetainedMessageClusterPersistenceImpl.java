/*
 * Turns retained-message writes and removals into PUT or REMOVE commands broadcast to every
 * cluster node through the injected connection. The overloads without a timestamp stamp the
 * command with the current wall-clock milliseconds and delegate to the timestamped versions, so
 * each command sent carries a time. Reads, size, emptiness, clear, contains and key listing are
 * not served here and throw UnsupportedOperationException. No state is held beyond the connection.
 */
package com.fenletor.hivemq.persistence.cluster;

import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.persistence.cluster.bootstrap.retained.RetainedMessageClusterCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.retained.RetainedMessageClusterCommandType;
import com.fenletor.hivemq.persistence.cluster.bootstrap.retained.RetainedMessageClusterConnection;
import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.util.Set;

public class RetainedMessageClusterPersistenceImpl implements RetainedMessageClusterPersistence {

    private final RetainedMessageClusterConnection retainedMessageClusterConnection;

    @Inject
    public RetainedMessageClusterPersistenceImpl(final RetainedMessageClusterConnection retainedMessageClusterConnection) {
        this.retainedMessageClusterConnection = retainedMessageClusterConnection;
    }

    @Override
    public Optional<RetainedMessage> get(String topic) {
        // Lookups are not served by the cluster layer; this always throws, with no message.
        throw new UnsupportedOperationException();
    }

    @Override
    public void persist(String topic, RetainedMessage retainedMessage) {
        // The local clock at call time becomes the command's timestamp.
        persist(topic, System.currentTimeMillis(), retainedMessage);
    }

    @Override
    public Optional<RetainedMessage> remove(String topic) {
        return remove(topic, System.currentTimeMillis());
    }

    @Override
    public void persist(String topic, long timeStamp,
                        RetainedMessage retainedMessage) {
        RetainedMessageClusterCommandType type = RetainedMessageClusterCommandType.PUT;
        // The whole message travels inside the command, together with its topic and timestamp.
        RetainedMessageClusterCommand command = new RetainedMessageClusterCommand(type, topic, timeStamp, retainedMessage);
        retainedMessageClusterConnection.sendCommandToAllNodes(command);
    }

    @Override
    public Optional<RetainedMessage> remove(String topic, long timeStamp) {
        RetainedMessageClusterCommandType type = RetainedMessageClusterCommandType.REMOVE;
        // A REMOVE carries only topic and timestamp; the message slot is null.
        RetainedMessageClusterCommand command = new RetainedMessageClusterCommand(type, topic, timeStamp, null);
        retainedMessageClusterConnection.sendCommandToAllNodes(command);
        return null;
    }

    @Override
    public long size() {
        // Size, isEmpty, clear, contains and keys all throw here; their messages say they belong
        // to the local persistence.
        throw new UnsupportedOperationException("Retained message persistence size should get called local only. ");
    }

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException("Retained message persistence isEmpty should get called local only. ");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("Retained message persistence clear should get called local only. ");
    }

    @Override
    public boolean contains(String key) {
        throw new UnsupportedOperationException("Retained message persistence contains should get called local only. ");
    }

    @Override
    public Set<String> keys() {
        throw new UnsupportedOperationException("Retained message persistence keys should get called local only. ");
    }
}
