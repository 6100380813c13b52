/*
 * Runs BridgeServiceImpl over a BridgeClient whose connect fails once and then blocks on a latch.
 * The test checks that a lazily started bridge sends every message it was given, in order, across
 * a failed start and a start still in progress.
 */
package com.fenletor.hivemq.communication.bridge.service;

import com.fenletor.hivemq.communication.bridge.client.BridgeClient;
import com.fenletor.hivemq.spi.bridge.Address;
import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.bridge.StartType;
import com.fenletor.hivemq.spi.bridge.State;
import com.fenletor.hivemq.spi.bridge.TopicPattern;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.spi.topic.TopicMatcher;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import static com.fenletor.hivemq.handler.LocalBroker.await;
import static org.junit.Assert.assertEquals;

public class BridgeServiceImplTest {

    /** The first start fails, the second one is held in connect while another message arrives. */
    @Test
    public void lazy_bridge_keeps_messages_after_a_failed_start_and_while_starting() throws Exception {
        final Bridge bridge = new Bridge();
        bridge.setConnectionName("lazy");
        bridge.setStartType(StartType.LAZY);
        bridge.setThreshold(2);
        bridge.setAddresses(Arrays.asList(new Address("127.0.0.1", 1883)));
        // A # pattern with empty prefixes forwards every topic unchanged, so sent holds the raw
        // topic names.
        final TopicPattern out = new TopicPattern();
        out.setPattern("#");
        out.setQoS(QoS.AT_MOST_ONCE);
        out.setType(TopicPattern.Type.OUT);
        out.setLocalPrefix("");
        out.setRemotePrefix("");
        bridge.setTopicPatterns(Arrays.asList(out));

        // getAndSet makes only the first connect throw; later calls pass this check.
        final AtomicBoolean refuse = new AtomicBoolean(true);
        // Holds the second connect open, so the service stays in STARTING until the test releases
        // it.
        final CountDownLatch connected = new CountDownLatch(1);
        // Synchronized because publish may run on another thread while the test reads the size.
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        final BridgeClient client = new BridgeClient(null, bridge) {
            @Override
            public void connect(final Address address) {
                if (refuse.getAndSet(false)) {
                    throw new IllegalStateException("refused");
                }
                Uninterruptibles.awaitUninterruptibly(connected);
            }

            @Override
            public void publish(final PUBLISH publish) {
                sent.add(publish.getTopic());
            }

            @Override
            public void disconnect() {
            }
        };
        final BridgeServiceImpl service = new BridgeServiceImpl(client, null, new TopicMatcher(), null);

        service.publish(publish("a"));
        service.publish(publish("b"));
        // Waits until the refused connect has put the service into FAILURE, with a and b still
        // unsent.
        await(() -> service.getState() == State.FAILURE);
        service.publish(publish("c"));
        await(() -> service.getState() == State.STARTING);
        // d arrives while connect is blocked, so it must be held along with the earlier three.
        service.publish(publish("d"));
        // Releasing the latch lets connect finish, after which all four go out in publish order.
        connected.countDown();
        await(() -> sent.size() == 4);
        assertEquals(Arrays.asList("a", "b", "c", "d"), sent);
    }

    private static PUBLISH publish(final String topic) {
        final PUBLISH publish = new PUBLISH();
        publish.setTopic(topic);
        publish.setPayload(new byte[0]);
        publish.setQoS(QoS.AT_MOST_ONCE);
        return publish;
    }
}
