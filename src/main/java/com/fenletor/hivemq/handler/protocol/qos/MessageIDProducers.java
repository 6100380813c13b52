package com.fenletor.hivemq.handler.protocol.qos;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Singleton;

/**
 * Holds one {@link MessageIDCounter} per client id, so each client gets its own sequence of
 * message ids for the messages the broker sends to it.
 */
@Singleton
public class MessageIDProducers {

    private final ConcurrentMap<String, MessageIDCounter> producers = new ConcurrentHashMap<String, MessageIDCounter>();

    public MessageIDCounter forClient(final String client) {
        MessageIDCounter counter = producers.get(client);
        if (counter == null) {
            final MessageIDCounter newCounter = new MessageIDCounter();
            counter = producers.putIfAbsent(client, newCounter);
            if (counter == null) {
                counter = newCounter;
            }
        }
        return counter;
    }
}
