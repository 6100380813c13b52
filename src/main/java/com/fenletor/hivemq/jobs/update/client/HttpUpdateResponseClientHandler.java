/*
 * Turns each HTTP reply on an update-check connection into an UpdateResponse by parsing its body
 * as JSON. It stores the result in the channel-keyed store from ResponseStorage, where
 * UpdateHTTPClient takes it by channel once the connection has closed. Other message types are
 * only logged.
 */
package com.fenletor.hivemq.jobs.update.client;

import com.fenletor.hivemq.ioc.annotations.HiveMQUpdate;
import com.fenletor.hivemq.jobs.update.entity.UpdateResponse;

import javax.inject.Inject;

import org.codehaus.jackson.map.ObjectMapper;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marked sharable, so one injected instance may sit in many pipelines; it keeps no per-connection
 * fields, because per-channel results live in the shared channel-local store.
 */
@ChannelHandler.Sharable
public class HttpUpdateResponseClientHandler extends SimpleChannelUpstreamHandler implements ResponseStorage {

    private static Logger log = LoggerFactory.getLogger(HttpUpdateResponseClientHandler.class);

    private final ObjectMapper objectMapper;

    @Inject
    HttpUpdateResponseClientHandler(@HiveMQUpdate ObjectMapper objectMapper) {

        this.objectMapper = objectMapper;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

        if(e.getMessage() instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) e.getMessage();

            ChannelBuffer content = response.getContent();
            // If parsing throws, Netty passes the exception to exceptionCaught and nothing is
            // stored, so the client later finds no response for this channel.
            UpdateResponse updateResponse = objectMapper.readValue(content.array(), UpdateResponse.class);
            responseStorage.set(ctx.getChannel(), updateResponse);

        } else {

            log.warn("The HTTP Client didn't receive a HTTP response but an answer of type {}", e.getMessage().getClass());

        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // Errors are only logged at debug level; the waiting client sees them as a timeout or a
        // missing response.
        log.debug("There was an error while ", e.getCause());
    }
}
