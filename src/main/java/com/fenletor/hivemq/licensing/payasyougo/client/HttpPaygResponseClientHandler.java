/*
 * Receives the HTTP response to a pay-as-you-go request on each client channel, turns a 200 OK
 * body into the response class that the sender attached to the channel, and puts the result in the
 * shared channel-local storage. The sending client waits for the channel to close and then removes
 * the stored value, so this handler closes the channel after any HTTP response, successful or not.
 * Because it is sharable, one instance serves every pipeline and keeps no per-channel state in its
 * fields.
 */
package com.fenletor.hivemq.licensing.payasyougo.client;

import com.fenletor.hivemq.ioc.annotations.PayAsYouGo;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.PaygResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.provider.certpath.SunCertPathBuilderException;

/**
 * <p/>
 * A ChannelHandler which listens for incoming pay-as-you-go responses and stores them in local channel variables,
 * so that the client can wait for a certain event. <p>
 *
 */
@ChannelHandler.Sharable
public class HttpPaygResponseClientHandler extends SimpleChannelUpstreamHandler implements PaygResponseStorage {

    private static final Logger log = LoggerFactory.getLogger(HttpPaygResponseClientHandler.class);
    /**
     * Mapper qualified for pay-as-you-go use; it reads the JSON body into the expected response
     * type.
     */
    private final ObjectMapper objectMapper;


    @Inject
    HttpPaygResponseClientHandler(final @PayAsYouGo ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }


    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {



        // A message that is not an HTTP response is only logged, and the channel is not closed
        // here.
        if (e.getMessage() instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) e.getMessage();

            if (HttpResponseStatus.OK.equals(response.getStatus())) {

                ChannelBuffer content = response.getContent();
                // The channel attachment holds the expected Class that the client set before
                // writing, and the whole aggregated body array is mapped into that type. A mapping
                // failure throws out of this method and nothing is stored.
                PaygResponse paygResponse = objectMapper.readValue(content.array(), (Class<? extends PaygResponse>) ctx.getChannel().getAttachment());
                responseStorage.set(ctx.getChannel(), paygResponse);

            } else {
                // A non-OK status stores nothing, so the waiting client later finds no entry and
                // reports that no valid response was received.
                log.error("Received response from pay-as-you-go server: {}", response.getStatus().toString());
            }
            /*
             * Close the connection as soon as the response is received
             */

            e.getFuture().addListener(ChannelFutureListener.CLOSE);
        } else {
            log.warn("The HTTP Client didn't receive a HTTP response but an answer of type {}", e.getMessage().getClass());
        }


    }

    /**
     * Handles an exception thrown by the netty engine
     *
     * @param ctx
     * @param e
     * @throws Exception
     */
    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
        // Searches the whole cause chain, so a certificate path failure wrapped inside the TLS
        // error is still found and logged as an error; every other cause is logged at debug only.
        if(ExceptionUtils.indexOfThrowable(e.getCause(), SunCertPathBuilderException.class)>-1) {
            log.error("Untrusted certificate presented when connecting to pay-as-you-go server.");
        }
        else {
            log.debug("There was an error while ", e.getCause());
        }


    }
}
