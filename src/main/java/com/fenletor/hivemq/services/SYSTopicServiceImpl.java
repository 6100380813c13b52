/*
 * Collects sixteen $SYS topic entries from DefaultSYSTopics once, at construction, and answers
 * queries over them with either the whole list or the entries whose type is among those asked for.
 */
package com.fenletor.hivemq.services;

import com.fenletor.hivemq.spi.services.SYSTopicService;
import com.fenletor.hivemq.spi.topic.sys.SYSTopicEntry;
import com.fenletor.hivemq.spi.topic.sys.Type;
import com.fenletor.hivemq.topic.sys.DefaultSYSTopics;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * Serves the built-in $SYS topic entries of {@link DefaultSYSTopics}.
 */
public class SYSTopicServiceImpl implements SYSTopicService {

    private final List<SYSTopicEntry> entries;

    @Inject
    SYSTopicServiceImpl(final DefaultSYSTopics defaultSYSTopics) {
        // The list keeps this order, which is the order results come back in; ImmutableList.of
        // rejects null, so every getter must return an entry.
        entries = ImmutableList.of(
                defaultSYSTopics.getUptime(),
                defaultSYSTopics.getVersion(),
                defaultSYSTopics.getConnectedClients(),
                defaultSYSTopics.getMaxConnectedClients(),
                defaultSYSTopics.getTime(),
                defaultSYSTopics.getSubscriptionCount(),
                defaultSYSTopics.getRetainedMessagesCount(),
                defaultSYSTopics.getPlugins(),
                defaultSYSTopics.getTotalBytesReceived(),
                defaultSYSTopics.getTotalBytesSent(),
                defaultSYSTopics.getDisconnectedClients(),
                defaultSYSTopics.getTotalMessagesReceived(),
                defaultSYSTopics.getTotalMessagesSent(),
                defaultSYSTopics.getTotalPublishesReceived(),
                defaultSYSTopics.getTotalPublishesSent(),
                defaultSYSTopics.getTotalClients());
    }

    /**
     * With no type given all entries, else the entries of the given types.
     */
    @Override
    public Collection<SYSTopicEntry> getAllEntries(final Type... types) {
        if (types.length == 0) {
            // Returns the shared immutable list itself, which callers cannot change.
            return entries;
        }
        // Each entry is visited once, so asking for a type twice does not add its entries twice,
        // and the result keeps the constructor's order.
        final List<Type> wanted = Arrays.asList(types);
        final List<SYSTopicEntry> result = new ArrayList<>();
        for (final SYSTopicEntry entry : entries) {
            if (wanted.contains(entry.type())) {
                result.add(entry);
            }
        }
        // A new mutable list; types that match no entry give an empty list.
        return result;
    }
}
