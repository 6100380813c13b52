/*
 * Builds the Netty channel pipeline for each bridge connection from the bridge settings and one
 * target address. Handlers are added in a fixed order: optional TLS first, then idle detection,
 * MQTT decoding and encoding, QoS handling, CONNACK, ping, received publishes and finally the
 * connection handler. The decoder, encoder and BridgeConnectionHandler are the same instances in
 * every pipeline this factory returns, while the QoS and publish handlers are fetched from
 * providers on each call. If TLS is enabled and its handler cannot be built, getPipeline throws
 * instead of returning a pipeline without TLS.
 */
package com.fenletor.hivemq.communication.bridge.client;

import com.fenletor.hivemq.communication.bridge.handler.BridgeConnackHandler;
import com.fenletor.hivemq.communication.bridge.handler.BridgeConnectionHandler;
import com.fenletor.hivemq.communication.bridge.handler.BridgePublishReceivedHandler;
import com.fenletor.hivemq.communication.bridge.handler.PingHandler;
import com.fenletor.hivemq.communication.codec.decoder.bridge.MQTTClientDecoder;
import com.fenletor.hivemq.communication.codec.encoder.MQTTEncoder;
import com.fenletor.hivemq.handler.protocol.qos.QoSReceiverHandler;
import com.fenletor.hivemq.handler.protocol.qos.QoSSenderHandler;
import com.fenletor.hivemq.spi.bridge.Address;
import com.fenletor.hivemq.spi.bridge.Bridge;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeClientPipelineFactory implements ChannelPipelineFactory {


    private final static Logger log = LoggerFactory.getLogger(BridgeClientPipelineFactory.class);

    private final MQTTClientDecoder mqttDecoder;

    private final MQTTEncoder mqttEncoder;

    private final BridgeConnectionHandler bridgeConnectionHandler;

    private final Timer timer;

    private final Provider<BridgePublishReceivedHandler> bridgePublishReceivedHandlerProvider;

    private final Bridge bridgeConfig;

    private final Provider<QoSReceiverHandler> qoSReceiverHandlerProvider;
    private final Provider<QoSSenderHandler> qoSSenderHandlerProvider;

    private final Address address;


    @Inject
    BridgeClientPipelineFactory(MQTTClientDecoder mqttDecoder, MQTTEncoder mqttEncoder,
                                Timer timer, Provider<BridgePublishReceivedHandler> bridgePublishReceivedHandlerProvider,
                                @Assisted Bridge bridgeConfig, @Assisted Address address, Provider<QoSReceiverHandler> qoSReceiverHandlerProvider, Provider<QoSSenderHandler> qoSSenderHandlerProvider) {
        this.mqttDecoder = mqttDecoder;
        this.mqttEncoder = mqttEncoder;
        this.timer = timer;

        this.bridgePublishReceivedHandlerProvider = bridgePublishReceivedHandlerProvider;
        this.bridgeConfig = bridgeConfig;
        this.qoSReceiverHandlerProvider = qoSReceiverHandlerProvider;
        this.qoSSenderHandlerProvider = qoSSenderHandlerProvider;
        this.address = address;

        // Built once here, so every pipeline from this factory shares this one handler instance.
        bridgeConnectionHandler = new BridgeConnectionHandler(bridgeConfig);


    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        int keepAlive = bridgeConfig.getKeepAlive();

        ChannelPipeline pipeline = createPipeline();

        // Added first so the SSL handler sits at the head of the pipeline and decrypts bytes
        // before the MQTT decoder sees them.
        addTLSHandlersIfNeeded(pipeline);

        // Reader and writer idle times of 0 are disabled, so only the all-idle event fires; with a
        // keep alive of 60 it fires after 60 seconds with no reads and no writes.
        pipeline.addLast(BridgePipelineConstants.BRIDGE_IDLEHANDLER, new IdleStateHandler(timer, 0, 0, keepAlive));
        pipeline.addLast(BridgePipelineConstants.BRIDGE_MQTT_DECODER, mqttDecoder);
        pipeline.addLast(BridgePipelineConstants.BRIDGE_MQTT_ENCODER, mqttEncoder);

        // These come from providers on each call, unlike the decoder and encoder, which are the
        // same objects in every pipeline.
        pipeline.addLast(BridgePipelineConstants.BRIDGE_QOS_RECEIVER_HANDLER, qoSReceiverHandlerProvider.get());
        pipeline.addLast(BridgePipelineConstants.BRIDGE_QOS_SENDER_HANDLER, qoSSenderHandlerProvider.get());

        // The CONNACK and ping handlers are created new for each pipeline.
        pipeline.addLast(BridgePipelineConstants.BRIDGE_CONNACK_HANDLER, new BridgeConnackHandler(bridgeConfig, timer));
        pipeline.addLast(BridgePipelineConstants.BRIDGE_PINGHANDLER, new PingHandler());
        pipeline.addLast(BridgePipelineConstants.BRIDGE_PUBLISH_RECEIVEDHANDLER, bridgePublishReceivedHandlerProvider.get());
        pipeline.addLast(BridgePipelineConstants.BRIDGE_CONNECTION_HANDLER, bridgeConnectionHandler);

        return pipeline;
    }

    private void addTLSHandlersIfNeeded(ChannelPipeline pipeline) {
        if (address.isTlsEnabled()) {

            // An empty path stands for a store that is not configured; SSLClientContext checks for
            // empty paths to decide which managers to load.
            String trustStoreLocation = "";
            String trustStorePassword = "";
            String keyStoreLocation = "";
            String keyStorePassword = "";

            if (address.getTrustStore() != null) {
                trustStoreLocation = address.getTrustStore().getPath();
                trustStorePassword = address.getTrustStorePassword();
            }
            // The key store is read independently of the trust store, but SSLClientContext only
            // uses it when a trust store path is also set.
            if (address.getKeystore() != null) {
                keyStoreLocation = address.getKeystore().getPath();
                keyStorePassword = address.getKeystorePassword();
            }

            boolean clientCertAuthentication = address.isClientCertAuthentication();

            try {
                SslHandler sslHandler = createSSLHandler(address, trustStoreLocation, trustStorePassword, keyStoreLocation, keyStorePassword, clientCertAuthentication);
                pipeline.addLast(BridgePipelineConstants.BRIDGE_SSL_HANDLER, sslHandler);
                pipeline.addLast(BridgePipelineConstants.BRIDGE_SSL_HANDSHAKE_HANDLER, new BridgeHandshakeHandler());

            } catch (Exception e) {
                log.error("Could not create SSL Handler for bridge {}. Not connecting bridge without SSL/TLS support.", bridgeConfig.getConnectionName(), e);
                // Rethrown so that getPipeline fails and the connection is not made without TLS.
                throw new IllegalStateException("Could not create SSL Handler for bridge " + bridgeConfig.getConnectionName(), e);
            }


        }
    }

    /**
     * Protected so tests can supply their own pipeline instance.
     */
    @com.google.common.annotations.VisibleForTesting
    protected ChannelPipeline createPipeline() {
        return Channels.pipeline();
    }

    SslHandler createSSLHandler(Address address,String trustStoreLocation, String trustStorePassword, String keyStoreLocation, String
            keyStorePassword, boolean authentication) throws Exception {
        SSLClientContext sslClientContext = new SSLClientContext(address, trustStoreLocation, trustStorePassword, keyStoreLocation, keyStorePassword);
        SSLContext sslContext = sslClientContext.create();


        SSLEngine engine = sslContext.createSSLEngine();
        if("optional".equals(authentication)){
            engine.setWantClientAuth(true);
        }
        else if("required".equals(authentication)){
            engine.setNeedClientAuth(true);

        }


        // Client mode makes the engine run the client side of the TLS handshake.
        engine.setUseClientMode(true);
        SslHandler handler = new SslHandler(engine);


        // An SSL error closes the channel; it does not leave the channel open.
        handler.setCloseOnSSLException(true);

        return handler;
    }

}
