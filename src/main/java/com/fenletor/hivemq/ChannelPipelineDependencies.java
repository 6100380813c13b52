/*
 * Holds, as one Guice-injected object, every Netty handler, codec, limiter and executor that the
 * channel pipeline factory needs, and hands them out through plain getters. Fields come in two
 * kinds. A handler injected directly is one object, fixed at injection time and returned by every
 * call to its getter. A Provider field is returned as is, so the caller can call get() each time
 * it builds a pipeline. No getter copies, checks or lazily creates anything, and nothing in the
 * class reassigns a field after injection.
 */
package com.fenletor.hivemq;

import com.fenletor.hivemq.communication.codec.decoder.server.MQTTServerDecoder;
import com.fenletor.hivemq.communication.codec.encoder.MQTTEncoder;
import com.fenletor.hivemq.handler.CallbackHandler;
import com.fenletor.hivemq.handler.ChannelDisconnectedHandler;
import com.fenletor.hivemq.handler.ChannelOpenHandler;
import com.fenletor.hivemq.handler.ExceptionHandler;
import com.fenletor.hivemq.handler.MessageBarrier;
import com.fenletor.hivemq.handler.protocol.ConnectMessageHandler;
import com.fenletor.hivemq.handler.protocol.DisconnectMessageHandler;
import com.fenletor.hivemq.handler.protocol.LastWillAndTestamentHandler;
import com.fenletor.hivemq.handler.protocol.PingreqMessageHandler;
import com.fenletor.hivemq.handler.protocol.PublishMessageHandler;
import com.fenletor.hivemq.handler.protocol.SubscribeMessageHandler;
import com.fenletor.hivemq.handler.protocol.UnsubscribeMessageHandler;
import com.fenletor.hivemq.handler.protocol.qos.InFlightHandler;
import com.fenletor.hivemq.handler.protocol.qos.QoSReceiverHandler;
import com.fenletor.hivemq.handler.protocol.qos.QoSSenderHandler;
import com.fenletor.hivemq.handler.ssl.ForbiddenSSLDetector;
import com.fenletor.hivemq.handler.ssl.PreSSLHandler;
import com.fenletor.hivemq.handler.statistics.IncomingByteCountHandler;
import com.fenletor.hivemq.handler.statistics.IncomingMessageCounterHandler;
import com.fenletor.hivemq.handler.statistics.IncomingPublishCounterHandler;
import com.fenletor.hivemq.handler.statistics.OutgoingByteCountHandler;
import com.fenletor.hivemq.handler.statistics.OutgoingMessageCountHandler;
import com.fenletor.hivemq.handler.statistics.OutgoingPublishCountHandler;
import com.fenletor.hivemq.handler.statistics.connections.MQTTConnectionCounterHandler;
import com.fenletor.hivemq.handler.throttling.ChannelThrottlingHandler;
import com.fenletor.hivemq.handler.throttling.ConnectionLimitUpstreamHandler;
import com.fenletor.hivemq.handler.websocket.BinaryWebsocketFrameExtractor;
import com.fenletor.hivemq.handler.websocket.WebsocketInitializer;
import com.fenletor.hivemq.handler.websocket.WebsocketMQTTEncoder;
import com.fenletor.hivemq.ioc.annotations.ExecutionHandler;
import com.fenletor.hivemq.licensing.limitations.LicensingConnectionLimiter;
import com.fenletor.hivemq.licensing.limitations.PAYGConnectionLimiter;
import com.google.inject.Provider;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.traffic.GlobalTrafficShapingHandler;

@Singleton
public class ChannelPipelineDependencies {

    /**
     * Held as a Provider rather than an instance. The pipeline factory calls get() once per
     * pipeline, so whether each channel gets a fresh decoder depends on how MQTTServerDecoder is
     * bound, not on this class.
     */
    @Inject
    private Provider<MQTTServerDecoder> mqttDecoderProvider;
    @Inject
    private Provider<MQTTEncoder> mqttEncoderProvider;
    @Inject
    private Provider<PublishMessageHandler> publishHandlerProvider;
    /**
     * Injected as a single instance, unlike the other MQTT message handlers, so one
     * PingreqMessageHandler object is shared by every channel whose pipeline uses this getter.
     */
    @Inject
    private PingreqMessageHandler pingreqMessageHandler;
    @Inject
    private Provider<SubscribeMessageHandler> subscribeHandlerProvider;
    @Inject
    private Provider<ConnectMessageHandler> connectHandlerProvider;
    @Inject
    private Provider<DisconnectMessageHandler> disconnectMessageHandlerProvider;
    @Inject
    private Provider<UnsubscribeMessageHandler> unsubscribeHandlerProvider;
    @Inject
    private Provider<ChannelDisconnectedHandler> channelDisconnectedHandlerProvider;
    /**
     * A single ExceptionHandler object, added at the tail of every pipeline and so shared across
     * all channels.
     */
    @Inject
    private ExceptionHandler exceptionHandler;
    @Inject
    private Provider<LastWillAndTestamentHandler> lastWillAndTestamentHandlerProvider;
    @Inject
    private Provider<PreSSLHandler> preSSLHandlerProvider;
    @Inject
    private ForbiddenSSLDetector forbiddenSSLDetector;
    /**
     * One GlobalTrafficShapingHandler object. Netty's global shaper counts traffic across every
     * channel it is attached to, so the limits it applies are totals for all connections, not per
     * channel.
     */
    @Inject
    private GlobalTrafficShapingHandler trafficShapingHandler;
    /**
     * One shared connection limiter, so any count it keeps spans all channels rather than one.
     */
    @Inject
    private ConnectionLimitUpstreamHandler connectionLimitUpstreamHandler;
    /**
     * The six statistics counters are single shared instances. The pipeline factory adds them only
     * when statistics are enabled, so with statistics off they are injected but never placed in a
     * pipeline.
     */
    @Inject
    private IncomingByteCountHandler incomingByteCountHandler;
    @Inject
    private OutgoingByteCountHandler outgoingByteCountHandler;
    @Inject
    private IncomingMessageCounterHandler incomingMessageCounterHandler;
    @Inject
    private OutgoingMessageCountHandler outgoingMessageCountHandler;
    @Inject
    private IncomingPublishCounterHandler incomingPublishCounterHandler;
    @Inject
    private OutgoingPublishCountHandler outgoingPublishCountHandler;
    @Inject
    private MQTTConnectionCounterHandler mqttConnectionCounterHandler;
    @Inject
    @ExecutionHandler
    private ExecutorService threadPoolExecutor;
    @Inject
    private Provider<ChannelThrottlingHandler> throttlingHandlerProvider;
    /**
     * Both licensing limiters are shared instances, added to every pipeline right after the MQTT
     * connection counter.
     */
    @Inject
    private LicensingConnectionLimiter licensingConnectionLimiter;
    @Inject
    private PAYGConnectionLimiter paygConnectionLimiter;
    @Inject
    private Provider<WebsocketInitializer> websocketInitializerProvider;
    /**
     * Netty's HttpRequestDecoder keeps per-connection decoding state, so an object returned by
     * get() must not be placed in two channels' pipelines at once.
     */
    @Inject
    private Provider<HttpRequestDecoder> httpRequestDecoderProvider;
    @Inject
    private Provider<HttpResponseEncoder> httpResponseEncoderProvider;
    /**
     * Shared single instances, unlike the HTTP codecs above.
     */
    @Inject
    private BinaryWebsocketFrameExtractor binaryWebsocketFrameExtractor;
    @Inject
    private WebsocketMQTTEncoder websocketMQTTEncoder;
    @Inject
    private CallbackHandler callbackHandler;
    /**
     * The QoS receiver, QoS sender, in-flight handler and message barrier all come through
     * Providers. The pipeline factory calls get() on each of them for every pipeline it builds.
     */
    @Inject
    private Provider<QoSReceiverHandler> qoSReceiverHandlerProvider;
    @Inject
    private Provider<QoSSenderHandler> qoSSenderHandlerProvider;
    @Inject
    private Provider<InFlightHandler> inFlightHandlerProvider;
    @Inject
    private Provider<MessageBarrier> messageBarrierProvider;
    /**
     * A single ChannelOpenHandler object placed in every pipeline.
     */
    @Inject
    private ChannelOpenHandler channelOpenHandler;

    ChannelPipelineDependencies() {
    }

    /**
     * Each getter returns the field exactly as injected; the caller decides whether to call get()
     * on a Provider.
     */
    public Provider<MQTTServerDecoder> getMqttDecoderProvider() {
        return mqttDecoderProvider;
    }

    public Provider<MQTTEncoder> getMqttEncoderProvider() {
        return mqttEncoderProvider;
    }

    public Provider<PublishMessageHandler> getPublishHandlerProvider() {
        return publishHandlerProvider;
    }

    public PingreqMessageHandler getPingreqMessageHandler() {
        return pingreqMessageHandler;
    }

    public Provider<SubscribeMessageHandler> getSubscribeHandlerProvider() {
        return subscribeHandlerProvider;
    }

    public Provider<ConnectMessageHandler> getConnectMessageHandlerProvider() {
        return connectHandlerProvider;
    }

    public Provider<DisconnectMessageHandler> getDisconnectMessageHandlerProvider() {
        return disconnectMessageHandlerProvider;
    }

    public Provider<UnsubscribeMessageHandler> getUnsubscribeHandlerProvider() {
        return unsubscribeHandlerProvider;
    }

    public Provider<ChannelDisconnectedHandler> getChannelDisconnectedHandlerProvider() {
        return channelDisconnectedHandlerProvider;
    }

    public ExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    public Provider<LastWillAndTestamentHandler> getLastWillAndTestamentHandlerProvider() {
        return lastWillAndTestamentHandlerProvider;
    }

    public Provider<PreSSLHandler> getPreSSLHandlerProvider() {
        return preSSLHandlerProvider;
    }

    public ForbiddenSSLDetector getForbiddenSSLDetector() {
        return forbiddenSSLDetector;
    }

    public GlobalTrafficShapingHandler getTrafficShapingHandler() {
        return trafficShapingHandler;
    }

    public ConnectionLimitUpstreamHandler getConnectionLimitUpstreamHandler() {
        return connectionLimitUpstreamHandler;
    }

    public IncomingByteCountHandler getIncomingByteCountHandler() {
        return incomingByteCountHandler;
    }

    public OutgoingByteCountHandler getOutgoingByteCountHandler() {
        return outgoingByteCountHandler;
    }

    public IncomingMessageCounterHandler getIncomingMessageCounterHandler() {
        return incomingMessageCounterHandler;
    }

    public OutgoingMessageCountHandler getOutgoingMessageCountHandler() {
        return outgoingMessageCountHandler;
    }

    public IncomingPublishCounterHandler getIncomingPublishCounterHandler() {
        return incomingPublishCounterHandler;
    }

    public OutgoingPublishCountHandler getOutgoingPublishCountHandler() {
        return outgoingPublishCountHandler;
    }

    /**
     * Returns the raw pool. HiveMQChannelPipeline wraps it in a new Netty ExecutionHandler for
     * each pipeline.
     */
    public ExecutorService getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    public Provider<ChannelThrottlingHandler> getThrottlingHandlerProvider() {
        return throttlingHandlerProvider;
    }

    public LicensingConnectionLimiter getLicensingConnectionLimiter() {
        return licensingConnectionLimiter;
    }

    public PAYGConnectionLimiter getPaygConnectionLimiter() {
        return paygConnectionLimiter;
    }

    public Provider<WebsocketInitializer> getWebsocketInitializerProvider() {
        return websocketInitializerProvider;
    }

    public Provider<HttpRequestDecoder> getHttpRequestDecoderProvider() {
        return httpRequestDecoderProvider;
    }

    public Provider<HttpResponseEncoder> getHttpResponseEncoderProvider() {
        return httpResponseEncoderProvider;
    }

    public BinaryWebsocketFrameExtractor getBinaryWebsocketFrameExtractor() {
        return binaryWebsocketFrameExtractor;
    }

    public WebsocketMQTTEncoder getWebsocketMQTTEncoder() {
        return websocketMQTTEncoder;
    }

    public CallbackHandler getCallbackHandler() {
        return callbackHandler;
    }

    public Provider<QoSReceiverHandler> getQoSReceiverHandlerProvider() {
        return qoSReceiverHandlerProvider;
    }

    public Provider<QoSSenderHandler> getQoSSenderHandlerProvider() {
        return qoSSenderHandlerProvider;
    }

    public Provider<InFlightHandler> getInFlightHandlerProvider() {
        return inFlightHandlerProvider;
    }

    public Provider<MessageBarrier> getMessageBarrierProvider() {
        return messageBarrierProvider;
    }

    public MQTTConnectionCounterHandler getMqttConnectionCounterHandler() {
        return mqttConnectionCounterHandler;
    }

    public ChannelOpenHandler getChannelOpenHandler() {
        return channelOpenHandler;
    }
}
