/*
 * Converts a JAX-RS Response into a Netty HTTP response. A present entity is encoded by the first
 * registry writer that accepts it at the wildcard media type, with the Response's status when set,
 * else 200. Without an entity, or when no writer accepts, the result carries only the status,
 * defaulting to 204; if the accepting writers all fail, the result is 500. The Response's headers
 * are copied onto every result except the 204 for an absent Response and the 500.
 */
package com.fenletor.hivemq.rest.response.mapper;

import com.fenletor.hivemq.rest.messagebodyproviders.registry.MessageBodyProviderRegistry;
import com.fenletor.hivemq.rest.response.types.ResponseResponseType;
import com.google.common.base.Optional;
import com.google.common.reflect.TypeToken;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyWriter;

import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class ResponseResponseTypeMapper extends AbstractResponseTypeMapper<ResponseResponseType> {

    private MessageBodyProviderRegistry registry;

    @Inject
    ResponseResponseTypeMapper(final MessageBodyProviderRegistry registry) {
        this.registry = registry;
    }

    @Override
    public HttpResponse map(ResponseResponseType instance) {
        ChannelBufferOutputStream out;

        final Optional<Response> receivedInternalResponse = instance.getResponse();

        if (!receivedInternalResponse.isPresent()) {
            // An absent Response yields 204 without consulting the registry or copying any
            // headers.
            return new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NO_CONTENT);
        }

        Response response = receivedInternalResponse.get();

        IOException writeFailure = null;
        // A null entity skips the writers entirely and falls through to the body-less result.
        if(response.getEntity() != null) {
            Class<?> instanceClass = response.getEntity().getClass();
            Type type = TypeToken.of(instanceClass).getType();
            Annotation[] annotations = instanceClass.getAnnotations();
            // Writers are asked with the wildcard type, so the Response's own Content-Type header
            // plays no part in choosing one.
            MediaType mediaType = MediaType.WILDCARD_TYPE;
            // Iterate over all writers to find one that can write to the given parameters
            for (MessageBodyWriter writer : registry.getMessageBodyWriters()) {
                if (writer.isWriteable(instanceClass, type, annotations, mediaType)) {
                    MultivaluedHashMap<String, Object> mutableHttpHeaders = new MultivaluedHashMap<>();
                    try {
                        out = new ChannelBufferOutputStream(ChannelBuffers.dynamicBuffer());
                        writer.writeTo(response.getEntity(), instanceClass, type, annotations, MediaType.WILDCARD_TYPE, mutableHttpHeaders, out);

                        // A status of -1 counts as unset and becomes 200; otherwise the code is
                        // mapped through valueOf, e.g. 201 becomes 201 Created.
                        DefaultHttpResponse defaultHttpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, response.getStatus() != -1 ? HttpResponseStatus.valueOf(response.getStatus()) : HttpResponseStatus.OK);
                        defaultHttpResponse.setContent(out.buffer());
                        // Write headers to the response
                        for (Map.Entry<String, List<Object>> mutableHttpHeaderEntry : mutableHttpHeaders.entrySet()) {
                            defaultHttpResponse.headers().add(mutableHttpHeaderEntry.getKey(), mutableHttpHeaderEntry.getValue());
                        }
                        return withOwnHeaders(defaultHttpResponse, response);
                    } catch (IOException e) {
                        // The error is printed, and the loop then tries the next writer.
                        e.printStackTrace();
                        // Remembered so that, unless a later writer succeeds, the result is 500
                        // rather than the body-less fallback.
                        writeFailure = e;
                    }
                }
            }
        }
        // Every writer that accepted the entity failed, so it could not be sent.
        if (writeFailure != null) {
            // No Response headers are copied on this path, and the Response's own status is not
            // used.
            return new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
        // Reached when there is no entity or no writer accepted. The response has no body, and an
        // unset status becomes 204 rather than 200.
        return withOwnHeaders(new DefaultHttpResponse(HttpVersion.HTTP_1_1, response.getStatus() != -1 ? HttpResponseStatus.valueOf(response.getStatus()) : HttpResponseStatus.NO_CONTENT), response);
    }

    /**
     * The Response's own headers, such as Location, go to the HTTP response and win over a writer's.
     */
    private static HttpResponse withOwnHeaders(final HttpResponse httpResponse, final Response response) {
        // set is given the whole value list and replaces what a writer added under that name, e.g.
        // a Content-Type present in both ends up with only the Response's values.
        for (Map.Entry<String, List<Object>> header : response.getHeaders().entrySet()) {
            httpResponse.headers().set(header.getKey(), header.getValue());
        }
        return httpResponse;
    }
}
