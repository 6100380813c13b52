/*
 * Keeps a two-way index between clients and subscription topics in an in-memory MapDB store. Each
 * subscription is stored twice, as (topic, client) and (client, topic), so lookups by either side
 * are prefix scans. Separate sets cache the known topics and clients. A concurrent heap copy of
 * the topics backs wildcard matching. Each change commits to the store.
 */
package com.fenletor.hivemq.persistence.lookuptable;

import com.fenletor.hivemq.spi.topic.TopicMatcher;
import com.fenletor.hivemq.spi.topic.exception.InvalidTopicException;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.NavigableSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.mapdb.BTreeKeySerializer;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Fun;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModifiableSubscriptionLookupTableImpl implements ModifiableSubscriptionLookupTable {

    private static final Logger log = LoggerFactory.getLogger(ModifiableSubscriptionLookupTableImpl.class);
    /**
     * Created once when the class loads. It stands in for every '+' wildcard during matching.
     */
    public static final String RANDOM_UUID = UUID.randomUUID().toString();
    private final DB db;
    /**
     * Fun.filter over this set yields the clients of one exact topic string. The set mirrors the
     * next one, and the two must be changed together.
     */
    private final NavigableSet<Fun.Tuple2<String, String>> topicKeyClientValueLookupTable;
    private final NavigableSet<Fun.Tuple2<String, String>> clientKeyTopicValueLookupTable;
    private final TopicMatcher topicMatcher;
    private final Set<String> topics;
    private final Set<String> clients;
    /**
     * A heap copy of the topics kept in step with the set above. clientsForSubscription iterates
     * this copy while other threads may change it.
     */
    private final Set<String> topicHashSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    @Inject
    public ModifiableSubscriptionLookupTableImpl(TopicMatcher topicMatcher){

        this.topicMatcher = topicMatcher;
        // Direct memory keeps the data off the Java heap. It is lost when the DB is closed.
        db = DBMaker.newMemoryDirectDB().make();

        topicKeyClientValueLookupTable = db.createTreeSet("topic_key_client_value_lookup_table")
                .counterEnable()
                .serializer(BTreeKeySerializer.TUPLE2)
                .makeOrGet();

        clientKeyTopicValueLookupTable = db.createTreeSet("client_key_topic_value_lookup_table")
                .counterEnable()
                .serializer(BTreeKeySerializer.TUPLE2)
                .makeOrGet();

        topics = db.createHashSet("cached_topics")
                .counterEnable()
                .serializer(Serializer.STRING)
                .makeOrGet();

        clients = db.createHashSet("cached_clients")
                .counterEnable()
                .serializer(Serializer.STRING)
                .makeOrGet();

        // Seeds the heap copy with whatever topics the store set already holds.
        topicHashSet.addAll(topics);
    }

    @Override
    public void addSubscription(String client, String topic) {

        topics.add(topic);
        topicHashSet.add(topic);
        clients.add(client);

        topicKeyClientValueLookupTable.add(Fun.<String,String>t2(topic, client));
        clientKeyTopicValueLookupTable.add(Fun.<String,String>t2(client, topic));

        /* Explicitly commit the changes */
        db.commit();
    }

    @Override
    public void removeSubscription(String client, String topic) {

        // These checks run before the tuples are removed, because they count the entries still
        // present. For example, if topic "a/b" has only client c1, removing c1 drops "a/b" from
        // the topic caches; if c2 is also subscribed, the topic stays.
        Set<String> clients = clientsForSubscriptionExactMatch(topic);
        if(clients.size() == 1 && Iterables.getOnlyElement(clients).equals(client)){
            topics.remove(topic);
            topicHashSet.remove(topic);
        }
        Set<String> subscriptions = subscriptionsForClient(client);
        if(subscriptions.size() == 1 && Iterables.getOnlyElement(subscriptions).equals(topic)){
            this.clients.remove(client);
        }
        topicKeyClientValueLookupTable.remove(Fun.<String,String>t2(topic,client));
        clientKeyTopicValueLookupTable.remove(Fun.<String,String>t2(client,topic));

        db.commit();
    }

    @Override
    public void removeClient(String client) {

        clients.remove(client);
        // subscriptionsForClient returns a copy, so the loop can remove tuples from the lookup
        // tables without disturbing its own iteration.
        Set<String> subscriptions = subscriptionsForClient(client);

        for(String subscription : subscriptions){
            Set<String> clients = clientsForSubscriptionExactMatch(subscription);
            if(clients.size() == 1 && Iterables.getOnlyElement(clients).equals(client)){
                topics.remove(subscription);
                topicHashSet.remove(subscription);
            }
            topicKeyClientValueLookupTable.remove(Fun.<String,String>t2(subscription,client));
            clientKeyTopicValueLookupTable.remove(Fun.<String,String>t2(client,subscription));
        }

        db.commit();
    }

    @Override
    public Set<String> getAllSubscribedTopics() {

        // A read-only but live view of the MapDB set, not a snapshot.
        return Collections.unmodifiableSet(topics);
    }

    @Override
    public Set<String> subscriptionsForClient(String client) {

        // Collects the topics paired with this client and copies them into a new HashSet. Later
        // changes to the table do not affect the result.
        return Sets.newHashSet(Fun.filter(clientKeyTopicValueLookupTable, client));
    }

    @Override
    public Set<String> clientsForSubscription(String subscription) {

        boolean containsSubtreeWildcard = subscription.contains("#");
        // Wildcards in the argument are filled with concrete text first, and each stored topic is
        // then tested against that text by topicMatcher.
        String sub = fillWithRandomData(subscription, containsSubtreeWildcard);

        Set<String> clients = new HashSet<String>();

        for(String topic : topicHashSet){
            try {

                if (topicMatcher.matches(topic,sub)){
                    // The clients of every matching topic go into one set, so a client found
                    // through several topics appears once.
                    Iterables.addAll(clients,Fun.filter(topicKeyClientValueLookupTable,topic));
                }

            } catch (InvalidTopicException e) {
                // A stored topic the matcher rejects is logged and skipped; the remaining topics
                // are still checked.
                log.error("Invalid topic in subscription lookup table: ",e);
            }
        }

        return clients;
    }

    @Override
    public Set<String> clientsForSubscriptionExactMatch(String subscription) {

        // This is a plain prefix lookup on the stored string: wildcards get no special handling.
        return Sets.newHashSet(Fun.filter(topicKeyClientValueLookupTable,subscription));
    }

    @Override
    public Set<String> getAllClients() {

        return Collections.unmodifiableSet(clients);
    }

    @Override
    public void closeDB() {

        // A second call only logs a warning instead of closing again.
        if(!db.isClosed()){
            db.close();
        }else{
            log.warn("Tried to subscription lookup table db, but it was already closed.");
        }
    }

    private String fillWithRandomData(String subscription, boolean containsSubtreeWildcard) {

        // Each '+' becomes the 36-character UUID string. For example, "a/+/c" becomes
        // "a/<uuid>/c".
        String sub = subscription.replace("+",RANDOM_UUID);
        String wildcard = "";
        int maxLength = 65534;

        /**
         * If we have a # wildcard in a subscription we have to replace it with random data to preprocess the
         * shorter subscriptions. This is needed for cases like SUB 'a/#' PUB 'a/b/c', where we would never arrive
         * at the point of applying the # which would end the recursion before. We fill the subscription with
         * enough characters to cover the longest topic a/b can have
         */
        if(containsSubtreeWildcard){
            // This builds 100 segments of "/" plus two random alphanumerics, 300 characters in
            // all. The string is built anew on each call, and every '#' is replaced by the same
            // string.
            for(int i = 0;i<100;i++){
                wildcard+="/"+ RandomStringUtils.randomAlphanumeric(2);
            }
            sub=sub.replace("#",wildcard);
        }

        //clean up, the topic matching function has a maximum of 65535
        sub= StringUtils.left(sub, maxLength);
        return sub;
    }

}
