/*
 * Serializes a CONNECT. writeHeader writes the protocol name and version, the connect-flags byte
 * and the keep-alive. writePayload then appends the client identifier, will topic and message,
 * username and password, each as a two-byte length followed by UTF-8 bytes. The flags from
 * createConnectionFlag tell a reader which optional payload fields follow. They are derived from
 * the same booleans writePayload tests, so the two must change together.
 */
package com.fenletor.hivemq.communication.codec.encoder;

import com.fenletor.hivemq.spi.message.CONNECT;
import com.fenletor.hivemq.spi.message.MessageType;
import com.fenletor.hivemq.util.BitUtil;
import com.google.common.base.Charsets;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class ConnectEncoder extends Encoder<CONNECT> {


    @Override
    protected ChannelBuffer doConvert(CONNECT message) {
        ChannelBuffer buf = ChannelBuffers.dynamicBuffer();
        writeHeader(message, buf);
        writePayload(message, buf);
        return buf;
    }


    private void writeHeader(CONNECT message, ChannelBuffer buf) {
        // Stays empty for any protocol version other than the two cases below; then only the flags
        // byte and keep-alive are written.
        byte[] staticHeaderBytes = new byte[0];
        byte protocolVersion;

        switch (message.getProtocolVersion()) {
            case MQTTv3_1:
                protocolVersion = 3;
                // Bit 7 marks a bridge: 3 | 0x80 is 0x83, which as a signed byte is -125.
                if (message.isBridge()) protocolVersion |= 0x80;
                // Length prefix 0 then 6, the six name characters and the version byte: nine bytes
                // in all.
                staticHeaderBytes = new byte[]{00, 06, 'M', 'Q', 'I', 's', 'd', 'p', protocolVersion};
                break;
            case MQTTv3_1_1:
                protocolVersion = 4;
                if (message.isBridge()) protocolVersion |= 0x80;
                // Length prefix 0 then 4, "MQTT" and the version byte: seven bytes in all.
                staticHeaderBytes = new byte[]{00, 04, 'M', 'Q', 'T', 'T', protocolVersion};
                break;
        }

        buf.writeBytes(staticHeaderBytes);

        int connectFlag = createConnectionFlag(message);
        buf.writeByte(connectFlag);

        byte[] keepAliveTimer = BitUtil.positiveIntToTwoByteArray(message.getKeepAliveTimer());
        buf.writeBytes(keepAliveTimer);
    }

    private void writePayload(CONNECT message, ChannelBuffer buf) {
        writeClientID(message, buf);

        // Will topic and message are present only when the will bit 0x04 is set in the flags byte.
        if (message.isWill()) {
            buf.writeShort(message.getWillTopic().getBytes(Charsets.UTF_8).length);
            buf.writeBytes(message.getWillTopic().getBytes(Charsets.UTF_8));

            buf.writeShort(message.getWillMessage().getBytes(Charsets.UTF_8).length);
            buf.writeBytes(message.getWillMessage().getBytes(Charsets.UTF_8));
        }

        // Username comes before password, each only when its flag bit (0x80 or 0x40) is set. MQTT
        // fixes this order.
        if (message.isUsernameRequired()) {
            buf.writeShort(message.getUsername().getBytes(Charsets.UTF_8).length);
            buf.writeBytes(message.getUsername().getBytes(Charsets.UTF_8));
        }

        if (message.isPasswordRequired()) {
            buf.writeShort(message.getPassword().getBytes(Charsets.UTF_8).length);
            buf.writeBytes(message.getPassword().getBytes(Charsets.UTF_8));
        }
    }

    private void writeClientID(CONNECT message, ChannelBuffer buf) {
        buf.writeShort(message.getClientIdentifier().getBytes(Charsets.UTF_8).length);
        buf.writeBytes(message.getClientIdentifier().getBytes(Charsets.UTF_8));
    }

    /**
     * Example: username, password, a QoS 1 retained will and clean session give
     * 0x80|0x40|0x04|0x08|0x20|0x02 = 0xEE. Bit 0 is never set.
     */
    private int createConnectionFlag(CONNECT message) {
        int connectFlag = 0;

        // Setting 7. and 6. bit (username and password flags)
        if (message.isUsernameRequired()) connectFlag |= 0x80;
        if (message.isPasswordRequired()) connectFlag |= 0x40;

        // Setting the Will flags
        if (message.isWill()) {
            connectFlag |= 4;

            // Will QoS fills bits 3 and 4, so QoS 2 adds 2 << 3 = 0x10.
            connectFlag |= message.getWillQos().getQosNumber() << 3;

            if (message.isWillRetain()) {
                connectFlag |= 0x20;
            }
        }

        // Setting the CleanSession bit
        if (message.isCleanSession()) connectFlag |= 2;

        return connectFlag;
    }

    @Override
    protected boolean retainFlagUsed() {
        return false;
    }

    @Override
    protected boolean qosFlagUsed() {
        return false;
    }

    @Override
    protected boolean dupFlagUsed() {
        return false;
    }

    @Override
    protected MessageType messageType() {
        return MessageType.CONNECT;
    }
}
