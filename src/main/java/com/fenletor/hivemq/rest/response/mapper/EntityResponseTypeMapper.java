/*
 * Serialises an entity result into a 200 HTTP response by asking the registry's writers, in list
 * order, to encode it at the entity's media type. An absent entity yields 204 with no body; if no
 * writer accepts, or every accepting writer throws IOException, the result is 500.
 */
package com.fenletor.hivemq.rest.response.mapper;

import com.fenletor.hivemq.rest.messagebodyproviders.registry.MessageBodyProviderRegistry;
import com.fenletor.hivemq.rest.response.types.EntityResponseType;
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
import javax.ws.rs.ext.MessageBodyWriter;

import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityResponseTypeMapper<T> extends AbstractResponseTypeMapper<EntityResponseType<T>> {

    private static final Logger log = LoggerFactory.getLogger(EntityResponseTypeMapper.class);

    private final MessageBodyProviderRegistry registry;

    @Inject
    EntityResponseTypeMapper(final MessageBodyProviderRegistry registry) {
        this.registry = registry;
    }

    @Override
    public HttpResponse map(EntityResponseType<T> instance) {
        ChannelBufferOutputStream out;

        final Optional<T> receivedInternalResponse = instance.getResponse();

        // Checked before the media type is read, so an empty result needs no media type.
        if (!receivedInternalResponse.isPresent()) {
            return new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NO_CONTENT);
        }

        T response = receivedInternalResponse.get();

        // The runtime class, not T, drives the writer lookup; the Type built from a plain class is
        // that same class, and the annotations come from the class itself.
        Class<?> instanceClass = response.getClass();
        Type type = TypeToken.of(instanceClass).getType();
        Annotation[] annotations = instanceClass.getAnnotations();
        // The media type must be present here; Guava's Optional.get throws IllegalStateException
        // when it is absent.
        MediaType mediaType = instance.getMediaType().get();

        // Iterate over all writers to find one that can write to the given parameters
        for (MessageBodyWriter writer : registry.getMessageBodyWriters()) {
            // The list starts with the String, Jackson JSON and JAXB defaults and ends with
            // writers added later, so the first accepting writer in that order is tried first.
            if (writer.isWriteable(instanceClass, type, annotations, mediaType)) {
                // A fresh header map and buffer on each attempt keep a failed writer's partial
                // headers and bytes out of the next try.
                MultivaluedHashMap<String,Object> mutableHttpHeaders = new MultivaluedHashMap<>();
                try {
                    out = new ChannelBufferOutputStream(ChannelBuffers.dynamicBuffer());
                    writer.writeTo(response, instanceClass, type, annotations, mediaType, mutableHttpHeaders, out);

                    DefaultHttpResponse defaultHttpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                    defaultHttpResponse.setContent(out.buffer());
                    // Write headers to the response
                    for(Map.Entry<String, List<Object>> mutableHttpHeaderEntry : mutableHttpHeaders.entrySet()) {
                        // Headers the writer put into the map are copied with add, so every listed
                        // value is kept.
                        defaultHttpResponse.headers().add(mutableHttpHeaderEntry.getKey(), mutableHttpHeaderEntry.getValue());
                    }
                    return defaultHttpResponse;
                } catch (IOException e) {
                    // Only IOException is caught and the loop moves on to the next writer; any
                    // other exception leaves map and reaches the response handler.
                    log.error("An errror occured while writing the response", e);
                }
            }
        }
        log.warn("No Response Type Mapper for type {} with media type {} found.", instanceClass.getCanonicalName(), mediaType);
        // No writer accepted, or every accepting writer threw: the entity cannot be sent.
        return new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
    }
}
