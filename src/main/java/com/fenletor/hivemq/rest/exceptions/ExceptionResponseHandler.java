/*
 * Turns exceptions raised in the Netty pipeline into JAX-RS responses written back on the channel.
 * An exception whose exact class has an internal mapper gets that mapper's response. A
 * WebApplicationException gets its own response, or the optional mapper's response when its own
 * has no entity. Anything else gets a bare 500.
 */
package com.fenletor.hivemq.rest.exceptions;

import com.fenletor.hivemq.rest.exceptions.mapper.InternalNotFoundExceptionMapper;
import com.fenletor.hivemq.rest.exceptions.mapper.InternalNotYetImplementedExceptionMapper;
import com.fenletor.hivemq.rest.response.types.ResponseResponseType;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class ExceptionResponseHandler extends SimpleChannelHandler {

	/**
	 * Null means a WebApplicationException without an entity is answered with its own response as
	 * is.
	 */
	private ExceptionMapper mapper = null;
	private final ImmutableMap<Class<? extends Throwable>, ExceptionMapper> exceptionMappers;

	public ExceptionResponseHandler() {
		//internal exception mappers
		exceptionMappers = ImmutableMap.<Class<? extends Throwable>, ExceptionMapper>builder()
				.put(InternalNotFoundException.class, new InternalNotFoundExceptionMapper())
				.put(NotYetImplementedException.class, new InternalNotYetImplementedExceptionMapper())
			.build();
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
			final Throwable cause = e.getCause();

			// Returning here keeps a second response from being written for the same exception.
			if (useInternalExceptionMapper(ctx, cause)) {
				return;
			}

			// Any other exception type is answered with 500 Internal Server Error.
			if(cause instanceof WebApplicationException){
				final WebApplicationException webapplicationException = (WebApplicationException) cause;
				final Response webapplicationExceptionResponse = webapplicationException.getResponse();

				final Response response;

				// An entity set by the resource wins over any mapper.
				if (webapplicationExceptionResponse.hasEntity()){
					response = webapplicationExceptionResponse;
				} else if(mapper != null) {
					response = mapper.toResponse(cause);
				} else {
					response = webapplicationExceptionResponse;
				}

				ctx.getChannel().write(new ResponseResponseType(response));
			} else {
				ctx.getChannel().write(new ResponseResponseType(Response.serverError().build()));
			}
	}

	private boolean useInternalExceptionMapper(ChannelHandlerContext ctx, Throwable cause) {
		for(final Map.Entry<Class<? extends Throwable>, ExceptionMapper> entry : exceptionMappers.entrySet()){
			// Exact class match: a subclass of InternalNotFoundException misses here and, since it
			// cannot also be a WebApplicationException, ends up as a 500.
			if(entry.getKey().equals(cause.getClass())){
				final ExceptionMapper mapper = entry.getValue();
				ctx.getChannel().write(new ResponseResponseType(mapper.toResponse(cause)));
				return true;
			}
		}
		return false;
	}
}
