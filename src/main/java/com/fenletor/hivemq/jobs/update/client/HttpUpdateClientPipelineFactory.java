/*
 * Builds a new pipeline for every update-check connection. Only the response handler instance is
 * shared across pipelines. The URI's scheme decides whether TLS is added. Decoded responses are
 * inflated and aggregated, so the handler receives one complete response.
 */
package com.fenletor.hivemq.jobs.update.client;

import com.fenletor.hivemq.ioc.annotations.HiveMQUpdate;

import java.net.URI;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.handler.codec.http.HttpContentDecompressor;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Pipelines of the update client: TLS for an https URI, the HTTP codec, gzip decompression (the
 * client asks for gzip), aggregation into one response and the response handler.
 */
public class HttpUpdateClientPipelineFactory implements ChannelPipelineFactory {

    private final HttpUpdateResponseClientHandler responseHandler;
    private final URI uri;

    @Inject
    HttpUpdateClientPipelineFactory(final HttpUpdateResponseClientHandler responseHandler, @HiveMQUpdate final URI uri) {
        this.responseHandler = responseHandler;
        this.uri = uri;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        final ChannelPipeline pipeline = Channels.pipeline();
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            // The JVM's default context is used, so the default trust store decides which servers
            // are accepted. Host and port are passed as peer hints to the engine; a URI without a
            // port gives -1.
            final SSLEngine engine = SSLContext.getDefault().createSSLEngine(uri.getHost(), uri.getPort());
            engine.setUseClientMode(true);
            pipeline.addLast("ssl", new SslHandler(engine));
        }
        pipeline.addLast("codec", new HttpClientCodec());
        // After the codec, so it sees decoded HTTP messages, and before the aggregator, so the
        // content that is put together is already inflated.
        pipeline.addLast("inflater", new HttpContentDecompressor());
        // Joins response content of up to 1048576 bytes into one message; larger content makes the
        // aggregator fail with a TooLongFrameException.
        pipeline.addLast("chunk_aggregator", new HttpChunkAggregator(1048576));
        pipeline.addLast("update_response_handler", responseHandler);
        return pipeline;
    }
}
