/*
 * Builds, for each new Netty channel, the ordered chain of handlers that turns raw bytes into MQTT
 * messages and passes them to the MQTT message handlers. The constructor reads five feature flags
 * from the configuration once, and getPipeline uses them to decide which optional handlers to add.
 * The handler objects themselves come from ChannelPipelineDependencies, either as shared instances
 * or from Providers called once per build. Order matters: Netty 3 passes upstream events from the
 * first handler to the last, and downstream writes from the last back to the first.
 */
package com.fenletor.hivemq;

import com.fenletor.hivemq.common.configuration.Configurations;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.execution.ExecutionHandler;

public class HiveMQChannelPipeline implements ChannelPipelineFactory, PipelineConstants {

    private final ChannelPipelineDependencies dependencies;
    /**
     * Captured once in the constructor, so configuration changes made afterwards do not alter
     * pipelines built later by this factory.
     */
    private final boolean statisticsEnabled;
    private final boolean sslEnabled;
    private final boolean websocketsEnabled;
    private final boolean secureWebsocketsEnabled;
    private final boolean protocolCallbacksEnabled;

    @Inject
    HiveMQChannelPipeline(
            ChannelPipelineDependencies dependencies,
            Configurations configurations) {
        this.dependencies = dependencies;
        this.statisticsEnabled = configurations.global().isStatisticsEnabled();
        this.sslEnabled = configurations.ssl().isSslEnabled();
        this.websocketsEnabled = configurations.websockets().isEnabled();
        this.secureWebsocketsEnabled = configurations.websockets().isSecureWebsocketsEnabled();
        this.protocolCallbacksEnabled = configurations.plugin().areLowLevelCallbacksEnabled();
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = pipeline();
        // Added first, so it sees inbound bytes before any SSL, limiting, shaping or decoding
        // handler.
        pipeline.addLast("forbidden_ssl_detector", dependencies.getForbiddenSSLDetector());
        // Needed when either plain SSL or secure websockets is on. For example, SSL off with
        // secure websockets on still adds pre_ssl; only both off skips it.
        if(sslEnabled || secureWebsocketsEnabled) {
        	pipeline.addLast("pre_ssl", dependencies.getPreSSLHandlerProvider().get());
        }
        pipeline.addLast("connection_limiter", dependencies.getConnectionLimitUpstreamHandler());
        pipeline.addLast("traffic_shaper",dependencies.getTrafficShapingHandler());
        // These counters sit ahead of the decoder and encoder, so they see raw bytes: inbound
        // before decoding, and outbound after encoding.
        if(statisticsEnabled){
	        pipeline.addLast("incoming_byte_counter", dependencies.getIncomingByteCountHandler());
	        pipeline.addLast("outgoing_byte_counter", dependencies.getOutgoingByteCountHandler());
        }
        // Added before the MQTT decoder, and only when either websocket flag is set; with both
        // off, bytes go straight from the counters toward the decoder.
        if(websocketsEnabled || secureWebsocketsEnabled){
        	pipeline.addLast("websocket_initializer_handler", dependencies.getWebsocketInitializerProvider().get());
        }
        pipeline.addLast("channel_open_handler", dependencies.getChannelOpenHandler());
        // The decoder and encoder split the pipeline. Handlers after this point receive decoded
        // messages inbound and hand not-yet-encoded messages back toward the encoder outbound.
        pipeline.addLast("message_decoder",dependencies.getMqttDecoderProvider().get());
        pipeline.addLast("message_encoder", dependencies.getMqttEncoderProvider().get());
        pipeline.addLast("mqtt_connection_counter", dependencies.getMqttConnectionCounterHandler());
        pipeline.addLast("licensing_connection_limiter", dependencies.getLicensingConnectionLimiter());
        pipeline.addLast("payg_connection_limiter", dependencies.getPaygConnectionLimiter());
        // These counters are placed after the codec, so they count whole MQTT messages rather than
        // bytes.
        if(statisticsEnabled){
	        pipeline.addLast("incoming_message_counter",dependencies.getIncomingMessageCounterHandler());
	        pipeline.addLast("outgoing_message_counter",dependencies.getOutgoingMessageCountHandler());
	        pipeline.addLast("incoming_publish_counter",dependencies.getIncomingPublishCounterHandler());
	        pipeline.addLast("outgoing_publish_counter",dependencies.getOutgoingPublishCountHandler());
        }
        pipeline.addLast("messageBarrier", dependencies.getMessageBarrierProvider().get());
        pipeline.addLast("in-flight_handler", dependencies.getInFlightHandlerProvider().get());
        pipeline.addLast("qos_sender", dependencies.getQoSSenderHandlerProvider().get());
        pipeline.addLast("qos_receiver", dependencies.getQoSReceiverHandlerProvider().get());

        // Upstream events for every handler added after this line run on the injected pool instead
        // of the I/O thread. A new wrapper is made for each pipeline, but all of them share the
        // same ExecutorService.
        pipeline.addLast("threadPoolExecutor", new ExecutionHandler(dependencies.getThreadPoolExecutor()));
        // Added only when low-level callbacks are enabled. It is placed ahead of the MQTT message
        // handlers, so it sees each inbound message before they do.
        if(protocolCallbacksEnabled){
        	pipeline.addLast("callback_handler", dependencies.getCallbackHandler());
        }
        pipeline.addLast("pingreq_handler", dependencies.getPingreqMessageHandler());
        pipeline.addLast("publish_handler", dependencies.getPublishHandlerProvider().get());
        pipeline.addLast("subscribe_handler", dependencies.getSubscribeHandlerProvider().get());
        pipeline.addLast("connect_handler", dependencies.getConnectMessageHandlerProvider().get());
        pipeline.addLast("disconnect_message_handler", dependencies.getDisconnectMessageHandlerProvider().get());
        pipeline.addLast("unsubscribe_handler", dependencies.getUnsubscribeHandlerProvider().get());
        pipeline.addLast("lwt_handler", dependencies.getLastWillAndTestamentHandlerProvider().get());
        pipeline.addLast("channel_disconnect_handler", dependencies.getChannelDisconnectedHandlerProvider().get());
        pipeline.addLast("throttling_handler", dependencies.getThrottlingHandlerProvider().get());
        // Added last, so an upstream exception that no earlier handler consumes reaches it.
        pipeline.addLast("exception_handler", dependencies.getExceptionHandler());
        return pipeline;
    }

    /**
     * Returns a new, empty pipeline from Netty's Channels; getPipeline calls it once per build, so
     * each channel gets its own pipeline object.
     */
    ChannelPipeline pipeline(){
        return Channels.pipeline();
    }
}
