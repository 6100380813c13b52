/*
 * Turns result objects written down a Netty 3 pipeline into HTTP responses. writeRequested picks
 * one of four injected mappers by the message's runtime type, sets Content-Length from the mapped
 * body, writes the response on the event's own future and logs once that future completes.
 * Messages that are not a JAXRSResponseType pass downstream untouched, and a JAXRSResponseType of
 * none of the four kinds raises NotYetImplementedException.
 */
package com.fenletor.hivemq.rest.response;

import com.fenletor.hivemq.rest.exceptions.NotYetImplementedException;
import com.fenletor.hivemq.rest.response.mapper.EntityResponseTypeMapper;
import com.fenletor.hivemq.rest.response.mapper.GenericEntityResponseTypeMapper;
import com.fenletor.hivemq.rest.response.mapper.ResponseResponseTypeMapper;
import com.fenletor.hivemq.rest.response.mapper.VoidResponseTypeMapper;
import com.fenletor.hivemq.rest.response.types.EntityResponseType;
import com.fenletor.hivemq.rest.response.types.GenericEntityResponseType;
import com.fenletor.hivemq.rest.response.types.JAXRSResponseType;
import com.fenletor.hivemq.rest.response.types.ResponseResponseType;
import com.fenletor.hivemq.rest.response.types.VoidResponseType;

import java.net.InetSocketAddress;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseHandler extends SimpleChannelDownstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(HttpResponseHandler.class);

    private EntityResponseTypeMapper entityResponseTypeMapper;
    private GenericEntityResponseTypeMapper genericEntityResponseTypeMapper;
    private ResponseResponseTypeMapper responseResponseTypeMapper;
    private VoidResponseTypeMapper voidResponseTypeMapper;

    /**
     * Package-private, so instances come from the injector, which supplies each of the four
     * mappers.
     */
    @Inject
    HttpResponseHandler(final EntityResponseTypeMapper entityResponseTypeMapper,
                        final GenericEntityResponseTypeMapper genericEntityResponseTypeMapper,
                        final ResponseResponseTypeMapper responseResponseTypeMapper,
                        final VoidResponseTypeMapper voidResponseTypeMapper) {
        this.entityResponseTypeMapper = entityResponseTypeMapper;
        this.genericEntityResponseTypeMapper = genericEntityResponseTypeMapper;
        this.responseResponseTypeMapper = responseResponseTypeMapper;
        this.voidResponseTypeMapper = voidResponseTypeMapper;
    }

    @Override
    public void writeRequested(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        final Object message = e.getMessage();
        // The checks run in this order and the first match wins, so a message that is an instance
        // of more than one of these types goes to the earliest branch.
        if (message instanceof JAXRSResponseType) {
            HttpResponse response;
            if (message instanceof VoidResponseType) {
                response = voidResponseTypeMapper.map((VoidResponseType)message);
            } else if (message instanceof ResponseResponseType) {
                response = responseResponseTypeMapper.map((ResponseResponseType)message);
            } else if (message instanceof GenericEntityResponseType) {
                response = genericEntityResponseTypeMapper.map((GenericEntityResponseType)message);
            } else if (message instanceof EntityResponseType) {
                response = entityResponseTypeMapper.map((EntityResponseType)message);
            } else {
                // Thrown out of writeRequested, as are exceptions from the mappers; nothing here
                // catches them, so no response is written for such a message.
                throw new NotYetImplementedException();
            }

            // The event's own future, so whoever wrote the result learns when it was sent.
            ChannelFuture sentFuture = e.getFuture();
            // Set after mapping and before the write, since the count must describe the final
            // body; a response whose content buffer has no readable bytes gets 0.
            response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, response.getContent().readableBytes());
            // Sends the HttpResponse downstream in place of the original message, on the same
            // future, so the caller's listeners fire when this write ends.
            Channels.write(ctx, sentFuture, response);

            // operationComplete runs on success and on failure alike, so the line is logged in
            // both cases; the cast requires the remote address to be an InetSocketAddress.
            sentFuture.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(final ChannelFuture future) throws Exception {
                    log.debug("Sent HTTP response to client {}: {}",
                            ((InetSocketAddress) future.getChannel().getRemoteAddress()).getAddress().toString(),
                            response);
                }
            });
        } else {
            // Anything that is not a JAXRSResponseType is forwarded as is to handlers further
            // down.
            super.writeRequested(ctx, e);
        }

    }
}
