/*
 * JAX-RS body reader and writer for String values, chosen only by the Java type. Both directions
 * pick their charset through charset(mediaType), so a given media type reads and writes with the
 * same encoding.
 */
package com.fenletor.hivemq.rest.messagebodyproviders;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Reads and writes {@link String} bodies of every media type, in the charset of the media type
 * (UTF-8 if it names none).
 */
public class StringMessageBodyReaderWriter implements MessageBodyReader<String>, MessageBodyWriter<String> {

    @Override
    public boolean isReadable(final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
        return type == String.class;
    }

    @Override
    public String readFrom(final Class<String> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType,
                           final MultivaluedMap<String, String> httpHeaders, final InputStream entityStream) throws IOException {
        // Reads the whole stream into memory before decoding it.
        return new String(ByteStreams.toByteArray(entityStream), charset(mediaType));
    }

    @Override
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
        return type == String.class;
    }

    @Override
    public long getSize(final String s, final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
        // -1 leaves the length unknown, since the encoded byte count depends on the charset.
        return -1;
    }

    @Override
    public void writeTo(final String s, final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType,
                        final MultivaluedMap<String, Object> httpHeaders, final OutputStream entityStream) throws IOException {
        entityStream.write(s.getBytes(charset(mediaType)));
    }

    private static Charset charset(final MediaType mediaType) {
        // A null media type and a missing charset parameter both fall back to UTF-8; for example,
        // text/plain;charset=ISO-8859-1 gives ISO-8859-1.
        final String charset = mediaType == null ? null : mediaType.getParameters().get(MediaType.CHARSET_PARAMETER);
        // Charset.forName throws for an unknown or malformed name, so a bad charset parameter
        // makes the read or write fail.
        return charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
    }
}
