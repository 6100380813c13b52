/*
 * Tests the QoS handlers without a network by running them in Netty DecoderEmbedder pipelines
 * whose channel carries a client identifier. Messages written with Channels.write travel
 * downstream through the handlers and come out of the embedder's queue. Messages reaching the
 * pipeline's upstream end come out of the same queue, so poll and size see both directions.
 * MemoryFlow keeps each client's message flows in memory and is shared by the handlers within a
 * test. InFlightHandler gets proxy persistences over one deque and a timer that only records its
 * tasks, so retries run only when runAll is called.
 */
package com.fenletor.hivemq.handler.protocol.qos;

import com.fenletor.hivemq.communication.bridge.handler.BridgeConfig;
import com.fenletor.hivemq.handler.ClientIdentifierStorage;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionQueuedMessagesPersistence;
import com.fenletor.hivemq.persistence.lwt.qos.IncomingMessageFlowPersistence;
import com.fenletor.hivemq.persistence.lwt.qos.OutgoingMessageFlowPersistence;
import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.message.MessageWithID;
import com.fenletor.hivemq.spi.message.PUBACK;
import com.fenletor.hivemq.spi.message.PUBCOMP;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.PUBREC;
import com.fenletor.hivemq.spi.message.PUBREL;
import com.fenletor.hivemq.spi.message.QoS;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;
import org.junit.Test;

import static org.junit.Assert.*;

public class QoSFlowTest {

    /**
     * JUnit builds a new test object for each method, so each test starts with an empty flow.
     */
    private final MemoryFlow flow = new MemoryFlow();

    @Test
    public void sender_keeps_qos1_until_puback_and_qos2_until_pubcomp() {
        final DecoderEmbedder<Object> embedder = channel("c", new QoSSenderHandler(flow));

        write(embedder, publish(1, QoS.AT_LEAST_ONCE));
        write(embedder, publish(2, QoS.EXACTLY_ONCE));
        write(embedder, publish(3, QoS.AT_MOST_ONCE));
        // All three PUBLISH messages come out, the QoS 0 one included, but only the QoS 1 and 2
        // ones are expected to be stored in the flow.
        assertEquals(3, embedder.size());
        embedder.pollAll();
        assertEquals(2, flow.size("c"));

        embedder.offer(id(new PUBACK(), 1));
        // The PUBACK goes on upstream, and the stored QoS 1 entry is expected to be gone.
        assertTrue(embedder.poll() instanceof PUBACK);
        assertNull(flow.get("c", 1));

        embedder.offer(id(new PUBREC(), 2));
        // The PUBREC is expected to make the sender write a PUBREL with the same id, store it in
        // place of the PUBLISH, and pass the PUBREC on upstream.
        final Object pubrel = embedder.poll();
        assertTrue(pubrel instanceof PUBREL);
        assertEquals(2, ((PUBREL) pubrel).getMessageId());
        assertTrue(flow.get("c", 2) instanceof PUBREL);
        assertTrue(embedder.poll() instanceof PUBREC);

        embedder.offer(id(new PUBCOMP(), 2));
        // The PUBCOMP ends the QoS 2 flow, leaving client c with no entries.
        assertEquals(0, flow.size("c"));
    }

    @Test
    public void in_flight_limit_queues_then_sends_on_ack_and_resends_with_dup() {
        final Deque<PUBLISH> queue = new ArrayDeque<PUBLISH>();
        final List<TimerTask> retries = new ArrayList<TimerTask>();
        // Both session persistences are proxies over the same deque. The recording timer means
        // that nothing is retried until runAll.
        final InFlightHandler inFlight = new InFlightHandler(flow, fake(ClientSessionPersistence.class, queue),
                fake(ClientSessionQueuedMessagesPersistence.class, queue), timer(retries), 1, 0, 10);
        // InFlightHandler comes first in the pipeline, so upstream acknowledgements reach it
        // before QoSSenderHandler, while downstream writes pass QoSSenderHandler first.
        final DecoderEmbedder<Object> embedder = channel("c", inFlight, new QoSSenderHandler(flow));

        write(embedder, publish(1, QoS.AT_LEAST_ONCE));
        write(embedder, publish(2, QoS.EXACTLY_ONCE));
        // Only the first PUBLISH leaves the pipeline. The second is expected to wait in the deque,
        // with one flow entry for the message in flight.
        assertEquals(1, ((PUBLISH) embedder.poll()).getMessageId());
        assertNull(embedder.poll());
        assertEquals(1, queue.size());
        assertEquals(1, flow.size("c"));

        // Acknowledging message 1 is expected to free the slot and send the queued message from
        // the deque.
        embedder.offer(id(new PUBACK(), 1));
        embedder.pollAll();
        assertTrue(queue.isEmpty());
        // The handler sets the sent message's id itself, so the test reads the message back from
        // the flow instead of assuming id 2.
        final PUBLISH second = (PUBLISH) flow.drain("c").get(0);
        assertEquals(QoS.EXACTLY_ONCE, second.getQoS());

        // unconfirmed after the retry interval: sent again with DUP
        runAll(retries);
        final PUBLISH resent = (PUBLISH) embedder.poll();
        assertEquals(second.getMessageId(), resent.getMessageId());
        assertTrue(resent.isDuplicateDelivery());

        // resumed session: the unconfirmed message again, with DUP
        inFlight.sendPendingMessages(embedder.getPipeline().getChannel(), "c");
        assertTrue(((PUBLISH) embedder.poll()).isDuplicateDelivery());
    }

    @Test
    public void receiver_acknowledges_and_delivers_qos2_once() {
        final DecoderEmbedder<Object> embedder = channel("c", new QoSReceiverHandler(flow));

        embedder.offer(publish(4, QoS.AT_LEAST_ONCE));
        // For a QoS 1 PUBLISH, the acknowledgement comes out first, followed by the message passed
        // upstream.
        assertEquals(4, ((PUBACK) embedder.poll()).getMessageId());
        assertTrue(embedder.poll() instanceof PUBLISH);

        embedder.offer(publish(5, QoS.EXACTLY_ONCE));
        assertEquals(5, ((PUBREC) embedder.poll()).getMessageId());
        assertTrue(embedder.poll() instanceof PUBLISH);

        final PUBLISH again = publish(5, QoS.EXACTLY_ONCE);
        again.setDuplicateDelivery(true);
        // The duplicate with the same id is expected to be answered with another PUBREC but not
        // passed upstream, while id 5 still has a stored flow.
        embedder.offer(again);
        assertTrue(embedder.poll() instanceof PUBREC);
        assertNull("a QoS 2 message must not be delivered twice", embedder.poll());

        // The PUBREL is expected to produce a PUBCOMP with id 5, go on upstream itself, and clear
        // id 5 from the flow.
        embedder.offer(id(new PUBREL(), 5));
        assertEquals(5, ((PUBCOMP) embedder.poll()).getMessageId());
        assertTrue(embedder.poll() instanceof PUBREL);
        assertNull(flow.get("c", 5));

        // after the flow ended, the id is free for a new message
        embedder.offer(publish(5, QoS.EXACTLY_ONCE));
        // Discards the PUBREC for the new message, so the next poll checks that the PUBLISH is
        // delivered again.
        embedder.poll();
        assertTrue(embedder.poll() instanceof PUBLISH);
    }

    @Test
    public void bridge_channel_keys_flows_by_bridge_client_id() {
        // This channel has only the bridge attribute and no client identifier. The flow is
        // expected to be keyed as "bridge:" followed by the bridge's client id.
        final DecoderEmbedder<Object> embedder = new DecoderEmbedder<Object>(new QoSReceiverHandler(flow));
        final Bridge bridge = new Bridge();
        bridge.setClientId("b1");
        BridgeConfig.channelBridgeConfig.set(embedder.getPipeline().getChannel(), bridge);

        embedder.offer(publish(7, QoS.EXACTLY_ONCE));
        assertNotNull(flow.get("bridge:b1", 7));
    }

    @Test
    public void message_ids_cycle_from_1_to_65535() {
        final MessageIDCounter counter = new MessageIDCounter();
        assertEquals(1, counter.nextID());
        // The loop calls nextID for i from 2 to 65534, 65533 calls returning 2 through 65534. The
        // next call then gives 65535, and the one after wraps to 1.
        for (int i = 2; i < 65535; i++) {
            counter.nextID();
        }
        assertEquals(65535, counter.nextID());
        assertEquals(1, counter.nextID());
        // After reset, next also starts again at 1.
        counter.reset();
        assertEquals(1, counter.next());

        // Each client id gets its own counter: a's second value is 2 even though b was asked for
        // an id in between.
        final MessageIDProducers producers = new MessageIDProducers();
        producers.forClient("a").next();
        assertEquals(1, producers.forClient("b").next());
        assertEquals(2, producers.forClient("a").next());
    }

    /**
     * Stores the client identifier on the embedder's channel. The handlers key the flows by it, as
     * the flow.size("c") checks show.
     */
    private static DecoderEmbedder<Object> channel(final String clientId, final ChannelUpstreamHandler... handlers) {
        final DecoderEmbedder<Object> embedder = new DecoderEmbedder<Object>(handlers);
        ClientIdentifierStorage.clientIdentifier.set(embedder.getPipeline().getChannel(), clientId);
        return embedder;
    }

    private static void write(final DecoderEmbedder<Object> embedder, final Object message) {
        // Channels.write sends the message downstream from the pipeline's tail, unlike offer,
        // which feeds it upstream from the head.
        Channels.write(embedder.getPipeline().getChannel(), message);
    }

    private static PUBLISH publish(final int messageId, final QoS qoS) {
        final PUBLISH publish = new PUBLISH();
        publish.setTopic("t");
        publish.setPayload(new byte[]{1});
        publish.setQoS(qoS);
        publish.setMessageId(messageId);
        return publish;
    }

    private static <T extends MessageWithID> T id(final T message, final int messageId) {
        message.setMessageId(messageId);
        return message;
    }

    private static void runAll(final List<TimerTask> tasks) {
        // Iterates over a copy, so tasks that schedule new retries while running do not change the
        // list during the loop.
        for (TimerTask task : new ArrayList<TimerTask>(tasks)) {
            try {
                // The Timeout argument is null because the recording timer never creates one.
                task.run(null);
            } catch (Exception e) {
                // Checked exceptions from a task become an AssertionError, so the test fails with
                // the cause attached.
                throw new AssertionError(e);
            }
        }
    }

    private static Timer timer(final List<TimerTask> tasks) {
        // newTimeout only records the task and returns null, ignoring the delay, so retries run
        // only through runAll.
        return new Timer() {
            @Override
            public Timeout newTimeout(final TimerTask task, final long delay, final TimeUnit unit) {
                tasks.add(task);
                return null;
            }

            @Override
            public Set<Timeout> stop() {
                return Collections.emptySet();
            }
        };
    }

    /**
     * The session persistences as far as the in-flight handler uses them, over one queue.
     */
    private static <T> T fake(final Class<T> type, final Deque<PUBLISH> queue) {
        // A one-element array lets the anonymous handler change the counter. nextPublishID returns
        // 101, then 102, and so on.
        final int[] ids = {100};
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(final Object proxy, final Method method, final Object[] args) {
                switch (method.getName()) {
                    case "queuePublish":
                        // The PUBLISH is taken from the second argument, and the first argument is
                        // not used.
                        queue.add((PUBLISH) args[1]);
                        return null;
                    case "publishQueueSize":
                        return (long) queue.size();
                    case "poll":
                        return queue.poll();
                    case "nextPublishID":
                        return ++ids[0];
                    default:
                        // Any method not listed throws instead of returning a default value.
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        }));
    }

    /**
     * Implements both flow persistences over one map, so handlers in the same test share storage.
     * Each client gets a TreeMap, which orders its entries by message id.
     */
    private static class MemoryFlow implements IncomingMessageFlowPersistence, OutgoingMessageFlowPersistence {

        private final Map<String, Map<Integer, MessageWithID>> flows = new HashMap<String, Map<Integer, MessageWithID>>();

        /**
         * Creates the client's map on first use, so get, size and drain on an unknown client
         * return empty results instead of failing, and leave an empty map behind.
         */
        private Map<Integer, MessageWithID> of(final String client) {
            if (!flows.containsKey(client)) {
                flows.put(client, new TreeMap<Integer, MessageWithID>());
            }
            return flows.get(client);
        }

        public MessageWithID get(final String client, final int id) { return of(client).get(id); }

        public void addOrReplace(final String client, final int id, final MessageWithID message) { of(client).put(id, message); }

        public MessageWithID remove(final String client, final int id) { return of(client).remove(id); }

        /**
         * Drops the client's map, and a later call recreates an empty one.
         */
        public void delete(final String client) { flows.remove(client); }

        public int size(final String client) { return of(client).size(); }

        /**
         * Returns a copy in message-id order, so callers can read the entries without changing the
         * stored map.
         */
        public List<MessageWithID> drain(final String client) { return new ArrayList<MessageWithID>(of(client).values()); }
    }
}
