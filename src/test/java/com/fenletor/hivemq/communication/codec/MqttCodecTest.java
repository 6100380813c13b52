/*
 * Builds MQTT frames byte by byte and decodes them with the server-side or client-side decoder.
 * The decoded fields are checked, then MessageEncoder re-encodes the message and must produce the
 * exact original bytes. The server decoder comes from a Guice injector; the client decoder and the
 * encoder are built directly. The frames cover both protocol versions, non-ASCII strings and
 * inputs that must be rejected.
 */
package com.fenletor.hivemq.communication.codec;

import com.fenletor.hivemq.communication.codec.decoder.AbstractMessageDecoder;
import com.fenletor.hivemq.communication.codec.decoder.bridge.ClientMessageDecoder;
import com.fenletor.hivemq.communication.codec.decoder.server.ServerMessageDecoder;
import com.fenletor.hivemq.communication.codec.encoder.MessageEncoder;
import com.fenletor.hivemq.exceptions.UnacceptableProtocollVersionException;
import com.fenletor.hivemq.spi.message.*;
import com.google.inject.Guice;
import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

/**
 * Hand-made frames of every packet type are decoded, checked and encoded back to the same bytes.
 */
public class MqttCodecTest {

    private final ServerMessageDecoder server = Guice.createInjector(new ProtocolCodecModule()).getInstance(ServerMessageDecoder.class);
    private final ClientMessageDecoder client = new ClientMessageDecoder();
    private final MessageEncoder encoder = new MessageEncoder();

    /**
     * Strings are added char by char and integers as their low 8 bits, then each char is cast to a
     * byte. Strings must therefore be ASCII, and multi-byte UTF-8 is given as integers, e.g. 0xC3,
     * 0xAF.
     */
    private static byte[] bytes(final Object... parts) {
        final StringBuilder sb = new StringBuilder();
        for (final Object part : parts) {
            sb.append(part instanceof String ? (String) part : String.valueOf((char) (((Integer) part) & 0xFF)));
        }
        final byte[] result = new byte[sb.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) sb.charAt(i);
        }
        return result;
    }

    /**
     * The assertion message names the packet class, so a failing round trip shows which type
     * differs.
     */
    private Message roundTrip(final AbstractMessageDecoder decoder, final byte[] frame) {
        final Message message = decoder.convert(frame);
        final ChannelBuffer buffer = encoder.convert(message);
        final byte[] encoded = new byte[buffer.readableBytes()];
        buffer.readBytes(encoded);
        assertArrayEquals(message.getClass().getSimpleName(), frame, encoded);
        return message;
    }

    @Test
    public void connect_v311_and_v31() {
        // every string field holds a two-byte UTF-8 character, so its length prefix counts bytes, not characters
        final CONNECT c = (CONNECT) roundTrip(server, bytes(0x10, 41, 0, 4, "MQTT", 4, 0xF6, 0, 60,
                0, 3, 0xC3, 0xAF, "d", 0, 4, "w/", 0xC3, 0xA4, 0, 4, "b", 0xC3, 0xBF, "e",
                0, 5, 0xC3, 0xBC, "ser", 0, 5, "p", 0xC3, 0xA4, "ss"));
        assertEquals(ProtocolVersion.MQTTv3_1_1, c.getProtocolVersion());
        assertEquals("\u00efd", c.getClientIdentifier());
        assertTrue(c.isCleanSession() && c.isWill() && c.isWillRetain());
        assertEquals(QoS.EXACTLY_ONCE, c.getWillQos());
        assertEquals("w/\u00e4", c.getWillTopic());
        assertEquals("b\u00ffe", c.getWillMessage());
        assertEquals("\u00fcser", c.getUsername());
        assertEquals("p\u00e4ss", c.getPassword());
        assertEquals(60, c.getKeepAliveTimer());

        // Level 3 with protocol name MQIsdp, all flags clear, and keep-alive bytes 0x01 0x2C = 300
        // s.
        final CONNECT old = (CONNECT) roundTrip(server, bytes(0x10, 15, 0, 6, "MQIsdp", 3, 0x00, 0x01, 0x2C, 0, 1, "c"));
        assertEquals(ProtocolVersion.MQTTv3_1, old.getProtocolVersion());
        assertFalse(old.isCleanSession() || old.isWill() || old.isUsernameRequired());
        assertEquals(300, old.getKeepAliveTimer());
        // Level byte 0x83 is 3 with the top bit set, which the decoder reports as a bridge.
        assertTrue(((CONNECT) server.convert(bytes(0x10, 15, 0, 6, "MQIsdp", 0x83, 0x00, 0, 10, 0, 1, "c"))).isBridge());

        try {
            // Level 9 is neither 3 nor 4.
            server.convert(bytes(0x10, 12, 0, 4, "MQTT", 9, 0x02, 0, 10, 0, 0));
            fail("unknown protocol level accepted");
        } catch (UnacceptableProtocollVersionException expected) {
        }
    }

    @Test
    public void publish_and_acknowledgements() {
        // 0x3B is PUBLISH with DUP, QoS 1 and RETAIN; the message id bytes 0, 7 follow the topic.
        final PUBLISH p = (PUBLISH) roundTrip(server, bytes(0x3B, 9, 0, 3, "a/b", 0, 7, "hi"));
        assertEquals("a/b", p.getTopic());
        assertEquals(QoS.AT_LEAST_ONCE, p.getQoS());
        assertTrue(p.isRetain() && p.isDuplicateDelivery());
        assertEquals(7, p.getMessageId());
        assertEquals("hi", new String(p.getPayload()));
        // QoS 0 frames carry no message id, so the payload starts right after the topic.
        final PUBLISH q0 = (PUBLISH) roundTrip(client, bytes(0x30, 6, 0, 1, "t", "xyz"));
        assertEquals(QoS.AT_MOST_ONCE, q0.getQoS());
        assertEquals("xyz", new String(q0.getPayload()));

        // Message ids are big-endian: bytes 1, 2 give 0x0102 = 258.
        assertEquals(0x0102, ((PUBACK) roundTrip(server, bytes(0x40, 2, 1, 2))).getMessageId());
        assertEquals(258, ((PUBREC) roundTrip(client, bytes(0x50, 2, 1, 2))).getMessageId());
        // The PUBREL fixed header carries flag bits 0010, hence 0x62.
        assertEquals(5, ((PUBREL) roundTrip(server, bytes(0x62, 2, 0, 5))).getMessageId());
        assertEquals(6, ((PUBCOMP) roundTrip(client, bytes(0x70, 2, 0, 6))).getMessageId());
    }

    @Test
    public void subscriptions_connack_and_pings() {
        // Remaining length 12 = message id (2) + a/# with QoS 1 (6) + b with QoS 2 (4).
        final SUBSCRIBE s = (SUBSCRIBE) roundTrip(server, bytes(0x82, 12, 0, 10, 0, 3, "a/#", 1, 0, 1, "b", 2));
        assertEquals(10, s.getMessageId());
        // The expected topics have a null QoS, so this passes only if Topic equality ignores QoS;
        // the next line checks QoS on its own.
        assertEquals(Arrays.asList(new Topic("a/#", null), new Topic("b", null)), s.getTopics());
        assertEquals(QoS.EXACTLY_ONCE, s.getTopics().get(1).getQoS());

        // 0x80: the 3.1.1 failure code for one subscription
        final SUBACK sa = (SUBACK) roundTrip(client, bytes(0x90, 5, 0, 10, 1, 2, 0x80));
        assertEquals(Arrays.asList((byte) 1, (byte) 2, (byte) 0x80), sa.getGrantedQos());

        final UNSUBSCRIBE u = (UNSUBSCRIBE) roundTrip(server, bytes(0xA2, 10, 0, 11, 0, 3, "a/#", 0, 1, "b"));
        assertEquals(Arrays.asList("a/#", "b"), u.getTopics());
        assertEquals(11, ((UNSUBACK) roundTrip(client, bytes(0xB0, 2, 0, 11))).getMessageId());

        assertEquals(ReturnCode.REFUSED_NOT_AUTHORIZED, ((CONNACK) roundTrip(client, bytes(0x20, 2, 0, 5))).getReturnCode());
        assertTrue(roundTrip(server, bytes(0xC0, 0)) instanceof PINGREQ);
        assertTrue(roundTrip(client, bytes(0xD0, 0)) instanceof PINGRESP);
        assertTrue(roundTrip(server, bytes(0xE0, 0)) instanceof DISCONNECT);

        // Byte 2 is the acknowledge-flags byte, here holding session present.
        final ChannelBuffer accepted = encoder.convert(new CONNACK(ReturnCode.ACCEPTED, true));
        assertEquals(0x20, accepted.getByte(0));
        assertEquals(1, accepted.getByte(2));
        try {
            // The server-side decoder rejects a packet type that only a broker sends.
            server.convert(bytes(0x20, 2, 0, 0));
            fail("server decoded a CONNACK");
        } catch (IllegalArgumentException expected) {
        }
    }
}
