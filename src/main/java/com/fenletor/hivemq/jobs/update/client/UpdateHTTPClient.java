/*
 * Performs one blocking update check. It opens a fresh Netty connection to the host and port of
 * the injected URI, POSTs the UpdateRequest as JSON, then waits for the connection to close. After
 * that it takes the UpdateResponse that the pipeline's handler left in the shared channel-local
 * store. Connect failure, serialization errors, timeout and a missing reply each surface as
 * UpdateCheckException, and the finally block releases the bootstrap's resources on each exit.
 */
package com.fenletor.hivemq.jobs.update.client;

import com.fenletor.hivemq.ioc.annotations.HiveMQUpdate;
import com.fenletor.hivemq.jobs.update.entity.UpdateRequest;
import com.fenletor.hivemq.jobs.update.entity.UpdateResponse;
import com.fenletor.hivemq.jobs.update.exception.UpdateCheckException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.codehaus.jackson.map.ObjectMapper;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class UpdateHTTPClient implements ResponseStorage {

    private final ObjectMapper objectMapper;
    private final URI uri;
    private final HttpUpdateClientPipelineFactory pipelineFactory;

    @Inject
    UpdateHTTPClient(@HiveMQUpdate ObjectMapper objectMapper, @HiveMQUpdate URI uri, HttpUpdateClientPipelineFactory pipelineFactory) {
        this.objectMapper = objectMapper;
        this.uri = uri;
        this.pipelineFactory = pipelineFactory;
    }

    public UpdateResponse checkForUpdate(final UpdateRequest updateRequest) throws UpdateCheckException {

        // Each call builds its own factory with single-thread boss and worker executors and one
        // worker, so nothing carries over between checks.
        ChannelFactory factory = new NioClientSocketChannelFactory(Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor(), 1);
        ClientBootstrap bootstrap = new ClientBootstrap(factory);

        try {
            bootstrap.setPipelineFactory(pipelineFactory);
            ChannelFuture future = bootstrap.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
            // Waits for the connect attempt to finish without reacting to interrupts; only then
            // does isSuccess give a final answer.
            Channel channel = future.awaitUninterruptibly().getChannel();
            if(!future.isSuccess()) {
               throw new UpdateCheckException("Could not connect to update server");
            }

            HttpRequest request = createRequestWithStandardHeaders();

            byte[] content = objectMapper.writeValueAsBytes(updateRequest);

            // Content-Length comes from the serialized byte count, e.g. a 57-byte JSON body gives
            // 57, and the buffer is sized to hold exactly that.
            request.headers().set(HttpHeaders.Names.CONTENT_LENGTH, content.length);
            ChannelBuffer channelBuffer = ChannelBuffers.buffer(content.length);
            channelBuffer.writeBytes(content);
            request.setContent(channelBuffer);

            channel.write(request);

            // The reply is collected only after the channel closes, and this waits at most 30
            // seconds; false means the channel was still open at the deadline.
            boolean success = channel.getCloseFuture().awaitUninterruptibly(30, TimeUnit.SECONDS);
            if(!success) {
                throw new UpdateCheckException("The request timed out");
            }

            // Removing rather than reading clears this channel's entry; null means the handler
            // stored nothing, e.g. the reply was not HTTP or did not parse.
            UpdateResponse response = responseStorage.remove(channel);
            if(response == null) {
                throw new UpdateCheckException("No valid response was received from the server");
            }

            return response;

        } catch (IOException e) {
            throw new UpdateCheckException(e);
        } finally {
            bootstrap.releaseExternalResources();
        }
    }

    /**
     * The caller adds Content-Length and the body afterwards.
     */
    private HttpRequest createRequestWithStandardHeaders() {
        HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, uri.getRawPath());
        request.headers()
                .set(HttpHeaders.Names.HOST, uri.getHost())
                .set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE)
                .set(HttpHeaders.Names.ACCEPT_ENCODING, HttpHeaders.Values.GZIP);

        return request;
    }
}
