/*
 * JAX-RS body reader and writer that maps XmlRootElement classes to and from XML. Both directions
 * accept the same types and media types through isXmlType, and each read or write builds a new
 * JAXBContext for the concrete class.
 */
package com.fenletor.hivemq.rest.messagebodyproviders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.transform.stream.StreamSource;

/**
 * Reads and writes {@link XmlRootElement} annotated types as XML (application/xml, text/xml, *+xml).
 * JAXB errors are passed on as {@link IOException}s.
 */
public class JAXBMessageBodyReaderWriter implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    @Override
    public boolean isReadable(final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
        return isXmlType(type, mediaType);
    }

    @Override
    public Object readFrom(final Class<Object> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType,
                           final MultivaluedMap<String, String> httpHeaders, final InputStream entityStream) throws IOException {
        try {
            // Unmarshalling with the declared type accepts any root element name in the body;
            // getValue unwraps the bound object from the JAXBElement.
            return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StreamSource(entityStream), type).getValue();
        } catch (final JAXBException e) {
            throw new IOException("Could not read " + type.getName() + " as XML", e);
        }
    }

    @Override
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
        return isXmlType(type, mediaType);
    }

    @Override
    public long getSize(final Object o, final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
        // -1 tells JAX-RS that the length is not known in advance.
        return -1;
    }

    @Override
    public void writeTo(final Object o, final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType,
                        final MultivaluedMap<String, Object> httpHeaders, final OutputStream entityStream) throws IOException {
        try {
            // The marshaller writes straight into the response stream in JAXB's default output
            // encoding.
            JAXBContext.newInstance(type).createMarshaller().marshal(o, entityStream);
        } catch (final JAXBException e) {
            throw new IOException("Could not write " + type.getName() + " as XML", e);
        }
    }

    private static boolean isXmlType(final Class<?> type, final MediaType mediaType) {
        return type.isAnnotationPresent(XmlRootElement.class)
                && (mediaType.isCompatible(MediaType.APPLICATION_XML_TYPE) || mediaType.isCompatible(MediaType.TEXT_XML_TYPE)
                || mediaType.getSubtype().endsWith("+xml"));
    }
}
