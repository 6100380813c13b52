/*
 * Picks a decoder for each frame a client may send to the server, based on the message type in the
 * fixed header byte. The injected CONNECT decoder is shared across calls. Every other accepted
 * type gets a new decoder instance per call. Types only a server sends, and unknown types, cause
 * an IllegalArgumentException.
 */
package com.fenletor.hivemq.communication.codec.decoder.server;

import com.fenletor.hivemq.communication.codec.decoder.AbstractMessageDecoder;
import com.fenletor.hivemq.communication.codec.decoder.Decoder;
import com.fenletor.hivemq.communication.codec.decoder.PubackDecoder;
import com.fenletor.hivemq.communication.codec.decoder.PubcompDecoder;
import com.fenletor.hivemq.communication.codec.decoder.PublishDecoder;
import com.fenletor.hivemq.communication.codec.decoder.PubrecDecoder;
import com.fenletor.hivemq.communication.codec.decoder.PubrelDecoder;
import com.google.common.annotations.VisibleForTesting;

import javax.inject.Inject;

/**
 * <p>MQTT decoder which can be used at the server side.</p>
 *
 */
public class ServerMessageDecoder extends AbstractMessageDecoder {

    /**
     * Shared across frames because it holds injected configuration and protocol decoders.
     */
    private final ConnectDecoder connectDecoder;

    @Inject
    public ServerMessageDecoder(ConnectDecoder connectDecoder) {
        this.connectDecoder = connectDecoder;
    }

    /**
     * Returns a decoder for the type encoded in fixedHeader, or throws if a client may not send
     * that type.
     */
    @Override
    @VisibleForTesting
    protected Decoder getDecoder(final byte fixedHeader) {
        Decoder decoder;
        switch (getMessageType(fixedHeader)) {

            case CONNECT:
                decoder = connectDecoder;
                break;

            // Server-to-client packet types are refused rather than decoded.
            case CONNACK:
                throw new IllegalArgumentException("A client should never send a CONNACK to the server!");

            case PUBLISH:
                decoder = new PublishDecoder();
                break;

            case PUBACK:
                decoder = new PubackDecoder();
                break;

            case PUBREC:
                decoder = new PubrecDecoder();
                break;

            case PUBREL:
                decoder = new PubrelDecoder();
                break;

            case PUBCOMP:
                decoder = new PubcompDecoder();
                break;

            case SUBSCRIBE:
                // SubscribeDecoder keeps the message it builds in an instance field, so a new
                // instance per frame keeps separate frames from sharing that state.
                decoder = new SubscribeDecoder();
                break;

            case SUBACK:
                throw new IllegalArgumentException("A client should never send a SUBACK to the server!");

            case UNSUBSCRIBE:
                decoder = new UnsubscribeDecoder();
                break;

            case UNSUBACK:
                throw new IllegalArgumentException("A client should never send a UNSUBACK to the server!");

            case PINGREQ:
                decoder = new PingreqDecoder();
                break;

            case PINGRESP:
                throw new IllegalArgumentException("A client should never send a PINGRESP to the server!");

            case DISCONNECT:
                decoder = new DisconnectDecoder();
                break;


            // Covers type values with no case above.
            default:
                throw new IllegalArgumentException("Unknown message Type!");

        }

        return decoder;
    }

}
