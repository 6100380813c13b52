/*
 * Describes the MQTT 3.1.1 CONNECT variant, with protocol name "MQTT" and version 4. modifyConnect
 * sets the CONNECT's protocol version to MQTTv3_1_1.
 */
package com.fenletor.hivemq.communication.codec.decoder.server.connect;

import com.fenletor.hivemq.spi.message.CONNECT;
import com.fenletor.hivemq.spi.message.ProtocolVersion;

public class MQTTv3_1_1ConnectDecoder implements MQTTConnectDecoder {

    @Override
    public String getProtocolName() {
        return "MQTT";
    }

    @Override
    public int getProtocolVersion() {
        return 0x04;
    }

    @Override
    public int getProtocolVersionByte() {
        return 0x06;
    }

    @Override
    public int getFlagByte() {
        return 0x07;
    }

    @Override
    public int getProtocolNameHeaderLength() {
        // 6 is the two-byte length prefix plus the four characters of "MQTT".
        return 6;
    }

    @Override
    public void modifyConnect(CONNECT connect) {
        connect.setProtocolVersion(ProtocolVersion.MQTTv3_1_1);
    }
}
