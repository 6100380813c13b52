/*
 * Single entry point that picks the Encoder subclass matching the message's runtime type and
 * returns that encoder's complete packet buffer. A new encoder is made on every call, so the
 * per-call message field inside Encoder is never shared between calls or threads through this
 * class. A type with no branch here raises IllegalArgumentException naming its class instead of
 * producing a buffer.
 */
package com.fenletor.hivemq.communication.codec.encoder;

import com.fenletor.hivemq.spi.message.CONNACK;
import com.fenletor.hivemq.spi.message.CONNECT;
import com.fenletor.hivemq.spi.message.DISCONNECT;
import com.fenletor.hivemq.spi.message.Message;
import com.fenletor.hivemq.spi.message.PINGREQ;
import com.fenletor.hivemq.spi.message.PINGRESP;
import com.fenletor.hivemq.spi.message.PUBACK;
import com.fenletor.hivemq.spi.message.PUBCOMP;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.PUBREC;
import com.fenletor.hivemq.spi.message.PUBREL;
import com.fenletor.hivemq.spi.message.SUBACK;
import com.fenletor.hivemq.spi.message.SUBSCRIBE;
import com.fenletor.hivemq.spi.message.UNSUBACK;
import com.fenletor.hivemq.spi.message.UNSUBSCRIBE;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * <p> Factory for ChannelBuffer </p>
 * <p/>
 * <p> HiveMQ Broker Component </p>
 */

public class MessageEncoder {

    /**
     * The raw Encoder type lets one variable hold every subclass. The unchecked call below holds
     * because each branch pairs an encoder with the type its instanceof test just confirmed.
     */
    @SuppressWarnings("unchecked")
    public ChannelBuffer convert(Message message) {
        Encoder encoder;

        // The first matching instanceof wins, so the order of the tests matters only if one of
        // these message classes extends another.
        if (message instanceof PUBLISH) {
            encoder = new PublishEncoder();
        } else if (message instanceof PUBACK) {
            encoder = new PubackEncoder();
        } else if (message instanceof PUBREC) {
            encoder = new PubrecEncoder();
        } else if (message instanceof PUBREL) {
            encoder = new PubrelEncoder();
        } else if (message instanceof PUBCOMP) {
            encoder = new PubcompEncoder();
        } else if (message instanceof CONNECT) {
            encoder = new ConnectEncoder();
        } else if (message instanceof CONNACK) {
            encoder = new ConnackEncoder();
        } else if (message instanceof PINGREQ) {
            encoder = new PingreqEncoder();
        } else if (message instanceof PINGRESP) {
            encoder = new PingrespEncoder();
        } else if (message instanceof SUBSCRIBE) {
            encoder = new SubscribeEncoder();
        } else if (message instanceof SUBACK) {
            encoder = new SubackEncoder();
        } else if (message instanceof UNSUBSCRIBE) {
            encoder = new UnsubscribeEncoder();
        } else if (message instanceof UNSUBACK) {
            encoder = new UnsubackEncoder();
        } else if (message instanceof DISCONNECT) {
            encoder = new DisconnectEncoder();
        } else {
            // Reached for any Message subclass without an encoder. Adding a packet type needs both
            // a new encoder and a branch here.
            throw new IllegalArgumentException("Could not find an encoder for type " + message.getClass().getName());
        }

        return encoder.convert(message);
    }
}
