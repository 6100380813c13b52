/*
 * Registers the CONNECT decoders with Guice as a set binding, so code injecting
 * Set<MQTTConnectDecoder> receives all three decoder classes bound here.
 */
package com.fenletor.hivemq.communication.codec;

import com.fenletor.hivemq.communication.codec.decoder.server.connect.MQTTConnectDecoder;
import com.fenletor.hivemq.communication.codec.decoder.server.connect.MQTTv3_1BridgeConnectDecoder;
import com.fenletor.hivemq.communication.codec.decoder.server.connect.MQTTv3_1ConnectDecoder;
import com.fenletor.hivemq.communication.codec.decoder.server.connect.MQTTv3_1_1ConnectDecoder;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public class ProtocolCodecModule extends AbstractModule {

    @Override
    protected void configure() {

        final Multibinder<MQTTConnectDecoder> mqttConnectDecoderMultibinder = Multibinder.newSetBinder(binder(), MQTTConnectDecoder.class);
        // Each decoder is bound to a single instance created here, so every injection point shares
        // the same three decoder objects.
        mqttConnectDecoderMultibinder.addBinding().toInstance(new MQTTv3_1ConnectDecoder());
        mqttConnectDecoderMultibinder.addBinding().toInstance(new MQTTv3_1_1ConnectDecoder());
        mqttConnectDecoderMultibinder.addBinding().toInstance(new MQTTv3_1BridgeConnectDecoder());


    }
}
