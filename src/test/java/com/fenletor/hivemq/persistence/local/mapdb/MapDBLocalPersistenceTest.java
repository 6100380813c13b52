/*
 * Exercises the MapDB-backed local stores directly. The queued-message, retained-message,
 * subscription and message-flow stores are tested in memory, then seven file-backed stores across
 * a close and reopen. setUp points the hivemq.home system property at a temporary folder so that
 * the file stores write below it, and tearDown restores the earlier value. Each test creates its
 * own stores; the publish and pubrel helpers build messages with fixed fields, which shows which
 * fields a store keeps or rewrites.
 */
package com.fenletor.hivemq.persistence.local.mapdb;

import com.fenletor.hivemq.persistence.LWT;
import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.persistence.local.mapdb.file.ClientSessionMapDBLocalFilePersistence;
import com.fenletor.hivemq.persistence.local.mapdb.file.ClientSessionQueuedMessagesMapDBLocalFilePersistence;
import com.fenletor.hivemq.persistence.local.mapdb.file.ClientSessionSubscriptionMapDBLocalFilePersistence;
import com.fenletor.hivemq.persistence.local.mapdb.file.IncomingMessageFlowLocalMapDBPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.file.LWTMapDBLocalFilePersistence;
import com.fenletor.hivemq.persistence.local.mapdb.file.OutgoingMessageFlowLocalMapDBPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.file.RetainedMessageMapDBLocalFilePersistence;
import com.fenletor.hivemq.persistence.local.mapdb.memory.ClientSessionQueuedMessagesMapDBLocalMemoryPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.memory.ClientSessionSubscriptionMapDBLocalMemoryPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.memory.RetainedMessageMapDBLocalMemoryPersistence;
import com.fenletor.hivemq.spi.message.MessageWithID;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.PUBREL;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.spi.message.Topic;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mapdb.DB;
import org.mapdb.DBMaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MapDBLocalPersistenceTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * The value of hivemq.home before the test, or null if it was unset, kept so that later tests
     * in the same JVM see it again.
     */
    private String previousHome;

    @Before
    public void setUp() {
        previousHome = System.getProperty("hivemq.home");
        // This must happen before any file store is built; the file test expects their files below
        // this folder.
        System.setProperty("hivemq.home", home.getRoot().getAbsolutePath());
    }

    @After
    public void tearDown() {
        if (previousHome == null) {
            // System.setProperty rejects null, so an unset original is restored by clearing it.
            System.clearProperty("hivemq.home");
        } else {
            System.setProperty("hivemq.home", previousHome);
        }
    }

    @Test
    public void queue_is_ordered_by_timestamp_per_client_and_poll_remove_drain_take_entries_out() {
        final ClientSessionQueuedMessagesMapDBPersistence queue = new ClientSessionQueuedMessagesMapDBLocalMemoryPersistence();
        // Entries are offered out of timestamp order; the store orders them per client, so poll
        // returns t/1 (timestamp 100) first.
        queue.offer("c1", publish("t/3"), 300, "id3");
        queue.offer("c1", publish("t/1"), 100, "id1");
        queue.offer("c1", publish("t/2"), 200, "id2");
        queue.offer("c1", publish("t/4"), 400, "id4");
        // An entry for another client that the c1 operations must leave alone.
        queue.offer("c2", publish("other"), 50, "x");

        assertEquals(4, queue.size("c1"));
        assertEquals("t/1", queue.poll("c1").getTopic());
        assertEquals(3, queue.size("c1"));

        // Removal names both the id and the timestamp the entry was queued with; id3 at 300 takes
        // out t/3.
        queue.remove("c1", "id3", 300);
        final List<PUBLISH> drained = queue.drainQueue("c1");
        // After poll took t/1 and remove took t/3, the drain returns t/2 and then t/4 in timestamp
        // order.
        assertEquals(Arrays.asList("t/2", "t/4"), Arrays.asList(drained.get(0).getTopic(), drained.get(1).getTopic()));
        // The helper gave every publish id 7, yet the first drained one reports 1, so draining
        // sets message ids.
        assertEquals(1, drained.get(0).getMessageId());
        // Draining empties the client's queue, and poll on an empty queue gives null.
        assertEquals(0, queue.size("c1"));
        assertNull(queue.poll("c1"));

        assertEquals(1, queue.size("c2"));
        queue.removeAll("c2");
        assertEquals(0, queue.size("c2"));
    }

    @Test
    public void retained_message_newest_timestamp_wins_and_removal_is_a_timestamped_marker() {
        final RetainedMessageMapDBLocalPersistence retained = new RetainedMessageMapDBLocalMemoryPersistence();
        final RetainedMessage newer = new RetainedMessage("new".getBytes(), QoS.AT_LEAST_ONCE);
        // The persist at 100 comes later in call order but carries an older timestamp, so the
        // message at 200 stays.
        retained.persist("a/b", 200, newer);
        retained.persist("a/b", 100, new RetainedMessage("old".getBytes(), QoS.AT_MOST_ONCE));
        assertEquals(newer, retained.get("a/b").get());
        assertEquals(200L, (long) retained.getTimeStamp("a/b").get());

        // an older removal loses against the newer message
        retained.remove("a/b", 150);
        assertTrue(retained.contains("a/b"));

        // A removal at 300 is newer than the stored 200 and wins; size then counts no entry for
        // a/b.
        retained.remove("a/b", 300);
        assertFalse(retained.get("a/b").isPresent());
        assertEquals(0, retained.size());

        // a message older than the removal stays removed, a newer one is back
        retained.persist("a/b", 250, newer);
        assertFalse(retained.contains("a/b"));
        // At 400 the message is newer than the removal marker at 300 and becomes visible again.
        retained.persist("a/b", 400, newer);
        assertEquals(ImmutableSet.of("a/b"), retained.keys());
    }

    @Test
    public void subscription_is_replaced_by_topic_and_removed_regardless_of_qos() {
        final ClientSessionSubscriptionMapDBLocalPersistence subscriptions = new ClientSessionSubscriptionMapDBLocalMemoryPersistence();
        // c1 gets a/b at QoS 0; the next call adds a/b at QoS 2, which replaces it instead of
        // adding a second entry, and also adds x/#.
        subscriptions.addSubscription("c1", new Topic("a/b", QoS.AT_MOST_ONCE));
        subscriptions.addSubscriptions("c1", new Topic("a/b", QoS.EXACTLY_ONCE), new Topic("x/#", QoS.AT_LEAST_ONCE));
        subscriptions.addSubscription("c2", new Topic("a/b", QoS.AT_LEAST_ONCE));

        assertEquals(2, subscriptions.getSubscriptions("c1").size());
        for (Topic topic : subscriptions.getSubscriptions("c1")) {
            if (topic.getTopic().equals("a/b")) {
                assertEquals(QoS.EXACTLY_ONCE, topic.getQoS());
            }
        }

        // Removal goes by topic name: a topic built from the string alone removes a/b stored at
        // EXACTLY_ONCE.
        subscriptions.remove("c1", Topic.topicFromString("a/b"));
        assertEquals(1, subscriptions.getSubscriptions("c1").size());
        // allEntries spans all clients: x/# of c1 and a/b of c2.
        assertEquals(2, subscriptions.allEntries().size());

        // removeAll returns how many were removed, here the remaining x/#.
        assertEquals(1, subscriptions.removeAll("c1"));
        assertTrue(subscriptions.getSubscriptions("c1").isEmpty());
        assertEquals(1, subscriptions.getSubscriptions("c2").size());
    }

    @Test
    public void message_flow_keeps_one_message_per_id_and_drain_does_not_remove() {
        // The anonymous subclass gives the abstract flow store an in-memory MapDB database.
        final AbstractMessageFlowMapDBPersistence flow = new AbstractMessageFlowMapDBPersistence() {
            @Override
            public DB createDB() {
                return DBMaker.newMemoryDB().make();
            }
        };
        // Id 2 first holds a PUBLISH; the later call with id 2 replaces it with a PUBREL.
        flow.addOrReplace("c1", 2, publish("first"));
        flow.addOrReplace("c1", 1, pubrel(1));
        flow.addOrReplace("c1", 2, pubrel(2));
        flow.addOrReplace("c2", 1, publish("other"));

        assertTrue(flow.get("c1", 2) instanceof PUBREL);
        assertNull(flow.get("c1", 3));
        // Only ids 1 and 2 are present for c1; the replacement added no third entry.
        assertEquals(2, flow.size("c1"));

        // The drain returns the entries ordered by id (1 before 2, although 2 was added first)
        // and, unlike the queue drain, leaves them stored.
        final List<MessageWithID> drained = flow.drain("c1");
        assertEquals(1, drained.get(0).getMessageId());
        assertEquals(2, drained.get(1).getMessageId());
        assertEquals(2, flow.size("c1"));

        // remove returns the removed message, and null once the id is gone.
        assertTrue(flow.remove("c1", 1) instanceof PUBREL);
        assertNull(flow.remove("c1", 1));
        // delete drops every entry of c1 and leaves c2 alone.
        flow.delete("c1");
        assertEquals(0, flow.size("c1"));
        assertEquals(1, flow.size("c2"));
    }

    @Test
    public void file_stores_keep_their_data_across_close_and_reopen() {
        // A 100000-byte payload filled with 7s shows that large values survive the file store
        // intact.
        final byte[] bigPayload = new byte[100000];
        Arrays.fill(bigPayload, (byte) 7);
        final PUBLISH inFlight = publish("flow/topic");
        inFlight.setPayload(bigPayload);
        // The retain and duplicate flags are set so the reopened message can show that they are
        // kept.
        inFlight.setRetain(true);
        inFlight.setDuplicateDelivery(true);

        ClientSessionMapDBLocalFilePersistence sessions = new ClientSessionMapDBLocalFilePersistence();
        ClientSessionQueuedMessagesMapDBLocalFilePersistence queue = new ClientSessionQueuedMessagesMapDBLocalFilePersistence();
        ClientSessionSubscriptionMapDBLocalFilePersistence subscriptions = new ClientSessionSubscriptionMapDBLocalFilePersistence();
        LWTMapDBLocalFilePersistence lwts = new LWTMapDBLocalFilePersistence();
        RetainedMessageMapDBLocalFilePersistence retained = new RetainedMessageMapDBLocalFilePersistence();
        IncomingMessageFlowLocalMapDBPersistence incoming = new IncomingMessageFlowLocalMapDBPersistence();
        OutgoingMessageFlowLocalMapDBPersistence outgoing = new OutgoingMessageFlowLocalMapDBPersistence();

        sessions.persist("c1", 1234L);
        queue.offer("c1", publish("q/1"), 10, "id");
        queue.offer("c1", publish("q/acknowledged"), 5, "acked");
        // The acknowledged entry is removed before closing, so only q/1 should come back.
        queue.remove("c1", "acked", 5);
        subscriptions.addSubscription("c1", new Topic("a/#", QoS.AT_LEAST_ONCE));
        lwts.persist("c1", new LWT("will", "bye".getBytes(), QoS.AT_MOST_ONCE, false));
        retained.persist("r/1", 5, new RetainedMessage("kept".getBytes(), QoS.EXACTLY_ONCE));
        incoming.addOrReplace("c1", 7, inFlight);
        outgoing.addOrReplace("c1", 8, pubrel(8));

        // Every store is closed before the new ones are opened, so the checks below read only what
        // reached the files.
        sessions.closeDB();
        queue.closeDB();
        subscriptions.closeDB();
        lwts.closeDB();
        retained.closeDB();
        incoming.closeDB();
        outgoing.closeDB();
        // Session data lands in data/client_session.db below the home set in setUp.
        assertTrue(new File(home.getRoot(), "data/client_session.db").exists());

        // New instances open the same files, because hivemq.home is unchanged.
        sessions = new ClientSessionMapDBLocalFilePersistence();
        queue = new ClientSessionQueuedMessagesMapDBLocalFilePersistence();
        subscriptions = new ClientSessionSubscriptionMapDBLocalFilePersistence();
        lwts = new LWTMapDBLocalFilePersistence();
        retained = new RetainedMessageMapDBLocalFilePersistence();
        incoming = new IncomingMessageFlowLocalMapDBPersistence();
        outgoing = new OutgoingMessageFlowLocalMapDBPersistence();

        assertEquals(1234L, (long) sessions.get("c1").get());
        assertEquals("q/1", queue.poll("c1").getTopic());
        assertEquals(QoS.AT_LEAST_ONCE, subscriptions.getSubscriptions("c1").iterator().next().getQoS());
        assertEquals("will", lwts.get("c1").get().getWillTopic());
        assertEquals(5L, (long) retained.getTimeStamp("r/1").get());

        final PUBLISH restored = (PUBLISH) incoming.get("c1", 7);
        assertEquals("flow/topic", restored.getTopic());
        assertArrayEquals(bigPayload, restored.getPayload());
        // QoS, flags and the 7 used as both helper id and flow key are checked one by one after
        // the round trip.
        assertEquals(QoS.EXACTLY_ONCE, restored.getQoS());
        assertTrue(restored.isRetain() && restored.isDuplicateDelivery());
        assertEquals(7, restored.getMessageId());
        assertTrue(outgoing.get("c1", 8) instanceof PUBREL);
        assertEquals(8, outgoing.get("c1", 8).getMessageId());

        sessions.closeDB();
        queue.closeDB();
        subscriptions.closeDB();
        lwts.closeDB();
        retained.closeDB();
        incoming.closeDB();
        outgoing.closeDB();
    }

    /**
     * Every message from this helper has QoS EXACTLY_ONCE, message id 7 and the topic text as its
     * payload, so a test that sees another id knows the store set it.
     */
    private static PUBLISH publish(final String topic) {
        final PUBLISH publish = new PUBLISH();
        publish.setTopic(topic);
        publish.setPayload(topic.getBytes());
        publish.setQoS(QoS.EXACTLY_ONCE);
        publish.setMessageId(7);
        return publish;
    }

    /**
     * Builds a bare PUBREL that carries only the given message id.
     */
    private static PUBREL pubrel(final int messageId) {
        final PUBREL pubrel = new PUBREL();
        pubrel.setMessageId(messageId);
        return pubrel;
    }
}
