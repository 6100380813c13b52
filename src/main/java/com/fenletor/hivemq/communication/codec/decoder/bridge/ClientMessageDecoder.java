/*
 * Chooses the decoder for a frame arriving at the client from the upper four bits of its first
 * byte. A new decoder is created for every frame because Decoder keeps the frame and its header in
 * fields while converting. Types that only a client sends are rejected with an
 * IllegalArgumentException instead of being decoded.
 */
package com.fenletor.hivemq.communication.codec.decoder.bridge;

import com.fenletor.hivemq.communication.codec.decoder.AbstractMessageDecoder;
import com.fenletor.hivemq.communication.codec.decoder.Decoder;
import com.fenletor.hivemq.communication.codec.decoder.PubackDecoder;
import com.fenletor.hivemq.communication.codec.decoder.PubcompDecoder;
import com.fenletor.hivemq.communication.codec.decoder.PublishDecoder;
import com.fenletor.hivemq.communication.codec.decoder.PubrecDecoder;
import com.fenletor.hivemq.communication.codec.decoder.PubrelDecoder;
import com.google.common.annotations.VisibleForTesting;

public class ClientMessageDecoder extends AbstractMessageDecoder {

    @Override
    @VisibleForTesting
    protected Decoder getDecoder(byte header) {
        Decoder decoder;
        // For a first byte of 0x32 the upper nibble is 3, the MQTT PUBLISH type, so a
        // PublishDecoder is returned; the QoS bits in the lower nibble are read later by the
        // decoder itself.
        switch (getMessageType(header)) {
            case CONNECT : throw new IllegalArgumentException("A server should never send a CONNECT to the client!");
            case CONNACK : decoder = new ConnackDecoder(); break;
            case PUBLISH : decoder = new PublishDecoder(); break;
            case PUBACK : decoder = new PubackDecoder(); break;
            case PUBREC : decoder = new PubrecDecoder();break;
            case PUBREL : decoder = new PubrelDecoder();break;
            case PUBCOMP : decoder = new PubcompDecoder();break;
            case SUBSCRIBE : throw new IllegalArgumentException("A server should never send a SUBSCRIBE to the client!");
            case SUBACK : decoder = new SubackDecoder(); break;
            case UNSUBSCRIBE: throw new IllegalArgumentException("A server should never send a UNSUBSCRIBE to the client!");
            case UNSUBACK: decoder = new UnsubackDecoder(); break;
            case PINGREQ : throw new IllegalArgumentException("A server should never send a PINGREQ to the client!");
            case PINGRESP : decoder = new PingrespDecoder(); break;
            case DISCONNECT : throw new IllegalArgumentException("A server should never send a DISCONNECT to the client!");
            // Any type that matches none of the cases above ends here as an unknown type.
            default : throw new IllegalArgumentException("Unknown message Type!");
        }

        return decoder;
    }
}
