/*
 * Checks how a bridge's topic patterns filter and rename messages in each direction, using one
 * fixture with an OUT, an IN and a BOTH pattern. The outgoing test drives BridgeServiceImpl with a
 * BridgeClient that records messages instead of sending them. The incoming test feeds PUBLISH
 * objects through BridgePublishReceivedHandler in a Netty DecoderEmbedder, with its bridge lookup
 * and republish hooks overridden to return the fixture and record the result.
 */
package com.fenletor.hivemq.communication.bridge.handler;

import com.fenletor.hivemq.communication.bridge.client.BridgeClient;
import com.fenletor.hivemq.communication.bridge.service.BridgeServiceImpl;
import com.fenletor.hivemq.spi.bridge.Address;
import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.bridge.TopicPattern;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.spi.topic.TopicMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BridgeTopicPatternTest {

    /**
     * Arguments are topic, type, QoS, local prefix and remote prefix; the BOTH pattern has no
     * prefixes, so its topics pass unchanged.
     */
    private final Bridge bridge = bridge(
            pattern("out/#", TopicPattern.Type.OUT, QoS.AT_LEAST_ONCE, "local/", "remote/"),
            pattern("in/#", TopicPattern.Type.IN, QoS.AT_MOST_ONCE, "fromremote/", "site1/"),
            pattern("both/#", TopicPattern.Type.BOTH, QoS.EXACTLY_ONCE, "", ""));

    @Test
    public void outgoing_uses_out_and_both_patterns_and_swaps_local_for_remote_prefix() {
        final List<PUBLISH> sent = new ArrayList<PUBLISH>();
        final BridgeClient client = new BridgeClient(null, bridge) {
            @Override
            public void connect(final Address address) {
            }

            @Override
            public void publish(final PUBLISH publish) {
                sent.add(publish);
            }
        };
        final BridgeServiceImpl service = new BridgeServiceImpl(client, null, new TopicMatcher(), null);
        service.start();

        // Two get through: local/out/a, stripped to out/a and given remote/, and both/x. out/a
        // lacks the local/ prefix, and the site1/ and in/ topics match only the IN pattern.
        for (String topic : new String[]{"local/out/a", "out/a", "site1/in/a", "in/a", "both/x"}) {
            service.publish(publish(topic));
        }
        service.stop();

        assertEquals(2, sent.size());
        assertEquals("remote/out/a", sent.get(0).getTopic());
        // The forwarded copy takes the pattern's QoS 1, though it was published with QoS 0.
        assertEquals(QoS.AT_LEAST_ONCE, sent.get(0).getQoS());
        assertEquals("both/x", sent.get(1).getTopic());
    }

    @Test
    public void incoming_uses_in_and_both_patterns_and_swaps_remote_for_local_prefix() {
        final List<PUBLISH> delivered = new ArrayList<PUBLISH>();
        final BridgePublishReceivedHandler handler = new BridgePublishReceivedHandler(new TopicMatcher(), null) {
            @Override
            Bridge getBridge(final ChannelHandlerContext ctx) {
                return bridge;
            }

            @Override
            void republish(final ChannelHandlerContext ctx, final PUBLISH publish) {
                delivered.add(publish);
            }
        };
        final DecoderEmbedder<Object> embedder = new DecoderEmbedder<Object>(handler);
        // Two get through: site1/in/a, stripped to in/a and given fromremote/, and both/x. in/a
        // lacks the site1/ prefix, and the out topics match only the OUT pattern.
        for (String topic : new String[]{"site1/in/a", "in/a", "remote/out/a", "out/a", "both/x"}) {
            embedder.offer(publish(topic));
        }

        assertEquals(2, delivered.size());
        assertEquals("fromremote/in/a", delivered.get(0).getTopic());
        assertEquals(QoS.AT_MOST_ONCE, delivered.get(0).getQoS());
        assertEquals("both/x", delivered.get(1).getTopic());
    }

    private static PUBLISH publish(final String topic) {
        final PUBLISH publish = new PUBLISH();
        publish.setTopic(topic);
        publish.setQoS(QoS.AT_MOST_ONCE);
        // Every input has QoS 0, so a different QoS in the output can only come from the pattern.
        publish.setPayload("p".getBytes());
        return publish;
    }

    private static TopicPattern pattern(final String topic, final TopicPattern.Type type, final QoS qos,
                                        final String localPrefix, final String remotePrefix) {
        final TopicPattern pattern = new TopicPattern();
        pattern.setPattern(topic);
        pattern.setType(type);
        pattern.setQoS(qos);
        pattern.setLocalPrefix(localPrefix);
        pattern.setRemotePrefix(remotePrefix);
        return pattern;
    }

    private static Bridge bridge(final TopicPattern... patterns) {
        final Bridge bridge = new Bridge();
        bridge.setConnectionName("b");
        bridge.setAddresses(Arrays.asList(new Address("127.0.0.1", 1883)));
        bridge.setTopicPatterns(Arrays.asList(patterns));
        return bridge;
    }
}
