/*
 * Adds websocket handlers to a channel's pipeline when the channel opens on either configured
 * websocket port, then removes itself. The port check reads the channel's local address. The new
 * handlers are inserted in a fixed chain, each one placed after the previously added one by name.
 * On any other port the pipeline is left as it was, apart from this handler's removal.
 */
package com.fenletor.hivemq.handler.websocket;

import com.fenletor.hivemq.ChannelPipelineDependencies;
import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.common.configuration.Websockets;

import java.net.InetSocketAddress;

import javax.inject.Inject;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WebsocketInitializer is used to dynamically add websocket specific handlers to the pipeline when a client
 * connects on a websocket port. After that, the WebsocketInitializer removes itself from the pipeline.
 */
public class WebsocketInitializer extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(WebsocketInitializer.class);

    private final ChannelPipelineDependencies channelPipelineDependencies;
    private final Websockets websocketsConfig;

    @Inject
    WebsocketInitializer(final ChannelPipelineDependencies channelPipelineDependencies, final Configurations configurations) {
        this.channelPipelineDependencies = channelPipelineDependencies;
        this.websocketsConfig = configurations.websockets();
    }

    @Override
    public void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        final Channel ch = ctx.getChannel();
        final ChannelPipeline pipeline = ch.getPipeline();

        // Assumes the channel's local address is an InetSocketAddress, as it is for socket
        // channels.
        final InetSocketAddress localAddress = (InetSocketAddress) ch.getLocalAddress();
        final int port = localAddress.getPort();

        // The plain and the secure websocket port get the same handlers.
        if (port == websocketsConfig.getWebsocketsPort() || port == websocketsConfig.getSecureWebsocketsPort()) {
            log.trace("Client connected on port {}, adding websocket handlers", port);
            addWebsocketHandlersToPipeline(pipeline);
        }

        // Removal happens whatever the port, so this check runs once per channel; the open event
        // is still forwarded afterwards.
        pipeline.remove(this);
        super.channelOpen(ctx, e);
    }

    private void addWebsocketHandlersToPipeline(final ChannelPipeline pipeline) {
        // This addAfter requires a handler named websocket_initializer_handler in the pipeline.
        // The resulting order is request decoder, chunk aggregator, response encoder, protocol
        // handler, frame extractor and MQTT encoder.
        pipeline.addAfter("websocket_initializer_handler", "http_request_decoder", channelPipelineDependencies.getHttpRequestDecoderProvider().get());
        // The aggregator merges chunked HTTP content into whole messages, up to the configured
        // maximum length.
        pipeline.addAfter("http_request_decoder", "http_chunk_aggregator", new HttpChunkAggregator(websocketsConfig.getMaxHttpChunkContentLength()));
        pipeline.addAfter("http_chunk_aggregator", "http_response_encoder", channelPipelineDependencies.getHttpResponseEncoderProvider().get());
        // The protocol handler answers the handshake on the configured path, using the configured
        // subprotocol and extension setting.
        pipeline.addAfter("http_response_encoder", "websocket_protocol_handler", new WebSocketServerProtocolHandler(websocketsConfig.getWebsocketPath(), websocketsConfig
                .getSubProtocol(), websocketsConfig.isAllowExtensions()));
        // The extractor and the MQTT encoder are taken as they are from the dependencies object,
        // while the HTTP decoder and encoder are fetched from providers.
        pipeline.addAfter("websocket_protocol_handler", "binary_websocket_extractor_handler", channelPipelineDependencies.getBinaryWebsocketFrameExtractor());
        pipeline.addAfter("binary_websocket_extractor_handler", "websocket_mqtt_encoder", channelPipelineDependencies.getWebsocketMQTTEncoder());
    }
}
