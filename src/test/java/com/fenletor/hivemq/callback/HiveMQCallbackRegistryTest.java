/*
 * Exercises the callback registry: lookup by callback interface in insertion order, a duplicate
 * registration that is ignored, and one change event per add, remove and clear, delivered to a
 * listener.
 */
package com.fenletor.hivemq.callback;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.callback.events.broker.OnBrokerStart;
import com.fenletor.hivemq.spi.callback.events.broker.OnBrokerStop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HiveMQCallbackRegistryTest {

    /**
     * One interface joining both callback types, so a single instance shows up under each type it
     * implements.
     */
    interface StartAndStop extends OnBrokerStart, OnBrokerStop {
    }

    @Test
    public void callbacks_are_found_by_type_in_order_and_changes_are_reported() {
        final HiveMQCallbackRegistry registry = new HiveMQCallbackRegistry();
        final List<CallbackRegistryChangedEvent> events = new ArrayList<>();
        // Records every change event in arrival order, which the indexed assertions below rely on.
        registry.addChangedListener(events::add);

        final OnBrokerStart start = () -> { };
        final StartAndStop both = new StartAndStop() {
            @Override
            public void onBrokerStart() {
            }

            @Override
            public void onBrokerStop() {
            }
        };
        registry.addCallback(start);
        registry.addCallback(both);
        // Registering start again adds no entry and fires no event, so the list stays [start,
        // both] and only two events exist.
        registry.addCallback(start);

        assertEquals(Arrays.asList(start, both), registry.getCallbacks(OnBrokerStart.class));
        assertEquals(Arrays.<OnBrokerStop>asList(both), registry.getCallbacks(OnBrokerStop.class));
        assertEquals(2, registry.getAllCallbacks().size());
        assertEquals(2, events.size());
        assertEquals(CallbackRegistryChangedEvent.Type.ADDED, events.get(1).getType());
        // Each ADDED event carries just the callback that was added.
        assertEquals(Arrays.<Callback>asList(both), new ArrayList<>(events.get(1).changedCallbacks()));

        registry.removeCallback(start);
        assertEquals(Arrays.<OnBrokerStart>asList(both), registry.getCallbacks(OnBrokerStart.class));
        assertEquals(CallbackRegistryChangedEvent.Type.REMOVED, events.get(2).getType());
        assertEquals(Arrays.<Callback>asList(start), new ArrayList<>(events.get(2).changedCallbacks()));

        // Clearing fires a single CLEARED event, which brings the count to four.
        registry.removeAllCallbacks();
        assertTrue(registry.getAllCallbacks().isEmpty());
        assertEquals(CallbackRegistryChangedEvent.Type.CLEARED, events.get(3).getType());
        assertEquals(4, events.size());
    }
}
