/*
 * Performs one blocking HTTPS POST to the pay-as-you-go server per call and returns the typed
 * response. Each call builds its own bootstrap, connects with the pipeline from
 * SSLHttpPaygClientPipelineFactory, attaches the expected response class to the channel, writes
 * the JSON payload and then waits for the channel to close, which the response handler triggers
 * after reading a response. The response is handed over through the channel-local storage shared
 * with that handler and removed once read. Every failure reaches the caller as a PaygException,
 * and the bootstrap's resources are released on every path.
 */
package com.fenletor.hivemq.licensing.payasyougo.client;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.common.configuration.PAYG;
import com.fenletor.hivemq.ioc.annotations.PayAsYouGo;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.PaygResponse;
import com.fenletor.hivemq.licensing.payasyougo.exception.PaygException;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A HTTP client for the PAYG server.
 */
public class PaygHTTPClient implements PaygResponseStorage {

    private static final Logger log = LoggerFactory.getLogger(PaygHTTPClient.class);
    /**
     * Target of every request; the connect address uses its host and port, and the request line
     * uses its raw path.
     */
    private final URI uri;
    private final SSLHttpPaygClientPipelineFactory pipelineFactory;
    private final PAYG paygConfig;


    @Inject
    PaygHTTPClient(final @PayAsYouGo URI uri, final SSLHttpPaygClientPipelineFactory pipelineFactory, final Configurations configurations) {
        this.uri = uri;
        this.pipelineFactory = pipelineFactory;
        this.paygConfig = configurations.payg();
    }

    /**
     * Sends a pay-as-you-go request and waits for the response
     *
     * @param payload
     * @return
     * @throws PaygException
     */
    public <T extends PaygResponse> T sendPaygRequest(final byte[] payload, final Class<T> expected) throws PaygException {

        // A fresh bootstrap per request with one boss thread and a single worker; it is torn down
        // in the finally block, so no connection or thread outlives the call.
        final ClientBootstrap bootstrap = new ClientBootstrap(
                new NioClientSocketChannelFactory(
                        Executors.newSingleThreadExecutor(),
                        Executors.newSingleThreadExecutor(),
                        1));
        /*
         * Try to open a connection to the server
         */

        try {
            bootstrap.setOption("child.tcpNoDelay", true);
            bootstrap.setPipelineFactory(pipelineFactory);
            ChannelFuture connectFuture = bootstrap.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
            connectFuture.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    if (future.isSuccess()) {
                        log.trace("Connected successfully to pay-as-you-go server {}", uri.toString());
                    } else {
                        log.trace("Could not connect to pay-as-you-go server {}", uri.toString());
                    }
                }
            });

            // The connect wait is fixed at five seconds, independent of the configured request
            // timeout; a timed-out connect and a failed connect both end in the could-not-connect
            // exception.
            boolean finished = connectFuture.awaitUninterruptibly(5, TimeUnit.SECONDS);
            if (finished && connectFuture.isSuccess()) {

                final Channel channel = connectFuture.getChannel();

                // Must be set before the write, because the response handler reads this class from
                // the attachment to choose the deserialization target.
                channel.setAttachment(expected);


                final HttpRequest request = createRequestWithStandardHeaders();
                /*
                 * Set the content headers for the payload
                 */

                request.headers().set(HttpHeaders.Names.CONTENT_LENGTH, payload.length);
                request.headers().set(HttpHeaders.Names.CONTENT_TYPE, "application/json");



                // The buffer is sized exactly to the payload, so body and Content-Length agree; a
                // 120-byte payload gives a 120-byte buffer and Content-Length 120.
                ChannelBuffer channelBuffer = ChannelBuffers.buffer(payload.length);
                channelBuffer.writeBytes(payload);

                request.setContent(channelBuffer);



                final ChannelFuture write = channel.write(request);
                write.addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        log.trace("Succesfully sent request to pay-as-you-go-server {}", uri.toString());
                    }
                });

                // The close future serves as the completion signal because the response handler
                // closes the channel after any HTTP response; the wait is bounded by the
                // configured request timeout in seconds.
                boolean success = channel.getCloseFuture().awaitUninterruptibly(paygConfig.getRequestTimeout(), TimeUnit.SECONDS);
                if (!success) {
                    connectFuture.addListener(ChannelFutureListener.CLOSE);
                    throw new PaygException("The request timed out");
                }

                // Removing rather than reading clears the channel-local entry; a missing entry
                // means a non-OK status, a non-HTTP message, or a close without any response.
                T response = (T) responseStorage.remove(channel);
                if (response == null) {
                    throw new PaygException("No valid response was received from the server");
                }
                return response;

            } else {
                throw new PaygException("Could not connect to pay-as-you-go server");

            }

        } catch (Exception e) {
            // Wraps everything, including the PaygExceptions thrown above, so the caller's
            // exception may have another PaygException as its cause.
            throw new PaygException(e);

        } finally {
            // Shuts down the channel factory and its executors created for this call.
            bootstrap.releaseExternalResources();
        }
    }

    /**
     * Create a new HTTPRequest with standard headers
     *
     * @return
     */
    private HttpRequest createRequestWithStandardHeaders() {
        final HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, uri.getRawPath());
        // Advertises gzip, which the pipeline's decompressor inflates before the response handler
        // reads the body.
        request.headers().set(HttpHeaders.Names.HOST, uri.getHost())
                .set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE)
                .set(HttpHeaders.Names.ACCEPT_ENCODING, HttpHeaders.Values.GZIP);
        return request;
    }


}
