/*
 * Turns a raw CONNECT frame into a CONNECT message. It first finds the registered protocol decoder
 * whose protocol name and version match the variable header, then reads every field at offsets
 * taken from that decoder. The flag byte is read first, then the two keep-alive bytes right after
 * it, then the payload strings. The payload is parsed last because which strings are expected
 * depends on the will, username and password flags already set on the message. The protocol
 * version and clean-session flag also decide whether an empty client identifier is rejected or
 * replaced.
 */
package com.fenletor.hivemq.communication.codec.decoder.server;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.communication.codec.decoder.Decoder;
import com.fenletor.hivemq.communication.codec.decoder.server.connect.MQTTConnectDecoder;
import com.fenletor.hivemq.exceptions.IdentifierRejectedException;
import com.fenletor.hivemq.exceptions.UnacceptableProtocollVersionException;
import com.fenletor.hivemq.spi.message.CONNECT;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.util.BitUtil;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Converts a byte buffer in which a CONNECT Header possibly sent by a client is read to an Connect
 * object with the content of the CONNECT packet.</p>
 *
 * <p>The structure of the message is:
 * <code>
 * <pre>
 * CONNECT
 *
 * Fixed Header (1 byte)
 * Length (1 or 2-4 bytes)
 * Protocol Name Header Length (2 bytes)
 * Protocol Name (PR_NAME_LENGTH bytes)
 * Protocol Version (1 byte)
 * Connect Flags (1 byte)
 * Keep Alive Timer (2 bytes)
 * Payload
 * -> Client identifier (UTF-8) (Last part of the header)
 * -> Will Topic (Optional)
 * -> Will message (Optional)
 * -> User name (Optional)
 * -> Password (optional)
 * </pre>
 * </code>
 * </p>
 *
 */
public class ConnectDecoder extends Decoder<CONNECT> {

    /**
     * Supplies the global maximum client identifier length checked in parsePayload.
     */
    private final Configurations configurations;
    /**
     * Candidate protocol decoders; the first one in the set's iteration order that matches name
     * and version is used.
     */
    private final Set<MQTTConnectDecoder> availableDecoders;

    private static Logger log = LoggerFactory.getLogger(ConnectDecoder.class);

    @Inject
    public ConnectDecoder(final Configurations configurations, final Set<MQTTConnectDecoder> availableDecoders) {
        this.configurations = configurations;
        this.availableDecoders = availableDecoders;
    }

    /**
     * Offsets come from the chosen decoder: the flag byte is at pos + getFlagByte(), keep-alive in
     * the next two bytes, and the payload after those.
     */
    @Override
    protected CONNECT doConvert(final byte[] rawFrame) {
        final CONNECT connectMessage = new CONNECT();
        final int pos = getVariableHeaderStart();

        final MQTTConnectDecoder decoder = getProtocolDecoder(rawFrame, pos);
        final byte flagByte = rawFrame[pos + decoder.getFlagByte()];

        setCleanSessionFlag(connectMessage, flagByte);
        setWillFlags(connectMessage, flagByte);
        setUsernamePasswordFlags(connectMessage, flagByte);

        setKeepAliveTimer(connectMessage, decoder, rawFrame, pos);

        // Runs after all flags are set and before the payload is parsed, so any change it makes to
        // the message is visible to handleEmptyClientId and the payload loop.
        decoder.modifyConnect(connectMessage);
        parsePayload(connectMessage, decoder, rawFrame, pos);
        return connectMessage;
    }

    private void parsePayload(final CONNECT connectMessage, final MQTTConnectDecoder decoder, final byte[] rawFrame,
                              final int pos) {
        // Payload starts three bytes past the flag byte: one flag byte plus two keep-alive bytes.
        final byte[] payloadByte = Arrays.copyOfRange(rawFrame, pos + decoder.getFlagByte() + 3, rawFrame.length);
        List<String> payload = new ArrayList<String>();
        try {
            final DataInputStream disPayLoad = new DataInputStream(new ByteArrayInputStream(payloadByte));
            // Each token is a 2-byte length followed by that many bytes; a truncated token makes
            // readUTF throw, which becomes an IllegalArgumentException.
            while (disPayLoad.available() > 0) {
                payload.add(disPayLoad.readUTF());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read payload", e);
        }

        handleEmptyClientId(payload, connectMessage);

        boolean isClientIdentifierSet = false;
        // Fields the flags say are absent start as already set, so the loop skips them. With no
        // will, a username and no password, tokens [id, user] fill client id then username, and a
        // third token throws.
        boolean isWillTopicSet = !connectMessage.isWill();
        boolean isWillMessageSet = !connectMessage.isWill();
        boolean isUserNameSet = !connectMessage.isUsernameRequired();
        boolean isPasswordSet = !connectMessage.isPasswordRequired();
        for (String payLoadToken : payload) {
            if (!isClientIdentifierSet) {
                // The length check runs after handleEmptyClientId, so a generated 20-character
                // identifier is checked too.
                if (payLoadToken.length() > configurations.global().getMaxClientIdLength()) {
                    throw new IdentifierRejectedException();
                }
                connectMessage.setClientIdentifier(payLoadToken);
                isClientIdentifierSet = true;
            } else if (!isWillTopicSet) {
                connectMessage.setWillTopic(payLoadToken);
                isWillTopicSet = true;
            } else if (!isWillMessageSet) {
                connectMessage.setWillMessage(payLoadToken);
                isWillMessageSet = true;
            } else if (!isUserNameSet) {
                connectMessage.setUsername(payLoadToken);
                isUserNameSet = true;
            } else if (!isPasswordSet) {
                connectMessage.setPassword(payLoadToken);
                isPasswordSet = true;
            }
            else {
                throw new IllegalArgumentException("Too much payload was sent in the connect message");
            }
        }
    }

    /**
     * Only the first token is checked. MQTT 3.1 rejects an empty id. MQTT 3.1.1 accepts it only
     * with clean session, replacing it with a random 20-character alphanumeric id. Any other
     * version leaves it empty.
     */
    private void handleEmptyClientId(List<String> payload, CONNECT connect) {
        if ("".equals(payload.get(0))) {
            switch (connect.getProtocolVersion()) {
                case MQTTv3_1:
                    throw new IdentifierRejectedException();

                case MQTTv3_1_1:
                    if (connect.isCleanSession()) {
                        String id = RandomStringUtils.randomAlphanumeric(20);
                        payload.set(0, id);
                        log.debug("Client without client identifier (but clean Session) connected. Assigning random ID {}", id);
                    } else {
                        throw new IdentifierRejectedException();
                    }
                    break;
            }
        }
    }

    private void setKeepAliveTimer(final CONNECT connectMessage, final MQTTConnectDecoder mqttConnectDecoder,
                                   final byte[] rawFrame, final int pos) {
        final byte keepAliveMSB = rawFrame[pos + mqttConnectDecoder.getFlagByte() + 1];
        final byte keepAliveLSB = rawFrame[pos + mqttConnectDecoder.getFlagByte() + 2];
        // Big-endian unsigned 16-bit value. Masking with 0xFF stops sign extension, so MSB 0x01
        // and LSB 0x2C give 300, and the range is 0 to 65535.
        connectMessage.setKeepAliveTimer((((keepAliveMSB & 0xFF) << 8) | (keepAliveLSB & 0xFF)));
    }

    private void setCleanSessionFlag(final CONNECT connectMessage, final byte flagByte) {
        // Clean session is only ever set to true here; an unset bit leaves the message's default.
        if (BitUtil.isBitSet(flagByte, 1)) {
            connectMessage.setCleanSession(true);
        }
    }

    private void setUsernamePasswordFlags(final CONNECT connectMessage, final byte flagByte) {
        if (BitUtil.isBitSet(flagByte, 6)) {
            connectMessage.setPasswordRequired(true);
        }
        if (BitUtil.isBitSet(flagByte, 7)) {
            connectMessage.setUsernameRequired(true);
        }
    }

    /**
     * Will retain and will QoS are read only when the will bit is set; otherwise those bits are
     * ignored.
     */
    private void setWillFlags(final CONNECT connectMessage, final byte flagByte) {
        if (BitUtil.isBitSet(flagByte, 2)) {

            connectMessage.setWill(true);

            if (BitUtil.isBitSet(flagByte, 5)) {
                connectMessage.setWillRetain(true);

            }
            // Bits 3 and 4 give 0 to 3. For example, flagByte 0x14 gives (0x14 & 0x18) >> 3 = 2,
            // which is EXACTLY_ONCE.
            final int willQoSValue = (flagByte & 0x18) >> 3;


            switch (willQoSValue) {

                case 0:
                    connectMessage.setWillQos(QoS.AT_MOST_ONCE);
                    break;
                case 1:
                    connectMessage.setWillQos(QoS.AT_LEAST_ONCE);
                    break;
                case 2:
                    connectMessage.setWillQos(QoS.EXACTLY_ONCE);
                    break;
                // Reached only when both QoS bits are set (value 3).
                default:
                    throw new IllegalArgumentException("Only Qos 0, 1, 2 are supported");

            }

        }
    }

    /**
     * In this method, the decoder have to decide that which version of the protocol we have to
     * use during the decoding process and route the flow to the right decoder.
     *
     * @param rawFrame byte array
     * @param pos      position
     * @return decoder matching the protocol name and version
     */
    @VisibleForTesting
    public MQTTConnectDecoder getProtocolDecoder(final byte[] rawFrame, final int pos) {
        for (MQTTConnectDecoder curDecoder : availableDecoders) {

            int length = curDecoder.getProtocolNameHeaderLength();
            // Copies just this decoder's protocol-name header, since decoders may differ in name
            // length.
            byte[] header = Arrays.copyOfRange(rawFrame, pos, pos + length);
            try {
                DataInputStream dis = new DataInputStream(
                        new ByteArrayInputStream(header));
                String protocolName = dis.readUTF();

                // Both the name and the version byte at this decoder's offset must match. A name
                // match with a different version falls through to the next decoder.
                if (curDecoder.getProtocolName().equals(protocolName) && rawFrame[pos + curDecoder.getProtocolVersionByte()] == curDecoder.getProtocolVersion()) {
                    return curDecoder;
                }
            } catch (IOException e1) {
                // unreadable protocol name for this decoder, try the next one
            }
        }
        // Thrown when no decoder matches, including when every name read failed.
        throw new UnacceptableProtocollVersionException();
    }

}
