/*
 * Describes the MQTT 3.1 CONNECT variant, with protocol name "MQIsdp" and version 3. modifyConnect
 * sets the version to MQTTv3_1 and leaves the CONNECT's bridge setting as it is.
 */
package com.fenletor.hivemq.communication.codec.decoder.server.connect;

import com.fenletor.hivemq.spi.message.CONNECT;
import com.fenletor.hivemq.spi.message.ProtocolVersion;

public class MQTTv3_1ConnectDecoder implements MQTTConnectDecoder {

    @Override
    public String getProtocolName() {
        return "MQIsdp";
    }

    @Override
    public int getProtocolVersion() {
        return 0x03;
    }

    @Override
    public int getProtocolVersionByte() {
        return 0x08;
    }

    @Override
    public int getFlagByte() {
        return 0x09;
    }

    @Override
    public int getProtocolNameHeaderLength() {
        // 8 is the two-byte length prefix plus the six characters of "MQIsdp".
        return 8;
    }

    @Override
    public void modifyConnect(CONNECT connect) {
        connect.setProtocolVersion(ProtocolVersion.MQTTv3_1);
    }
}
