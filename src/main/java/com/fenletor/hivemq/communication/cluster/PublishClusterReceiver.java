package com.fenletor.hivemq.communication.cluster;

import org.jgroups.Receiver;

/**
 * The {@code PublishClusterReceiver} receives a {@link PublishCommand} and handles this message.
 *
 * This commands are only send from cluster nodes.
 *
 */
public interface PublishClusterReceiver extends Receiver{
}
