package com.fenletor.hivemq.rest.messagebodyproviders.registry;

import com.fenletor.hivemq.rest.messagebodyproviders.JAXBMessageBodyReaderWriter;
import com.fenletor.hivemq.rest.messagebodyproviders.StringMessageBodyReaderWriter;
import com.fenletor.hivemq.spi.annotations.ReadOnly;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for all {@link javax.ws.rs.ext.MessageBodyReader}s and {@link javax.ws.rs.ext.MessageBodyWriter}s that are
 * used by the plugin to map Java objects to Http responses
 *
 * Plugins can Freely add their own MessageBodyReader/Writers. One should make sure that there iteration order will
 * eventually result in the correct MessageBodyReader/Writer to be found store to the provided one
 *
 * The default MessageBodyReader and Writer need to be specified in a separate list
 *
 */
public class MessageBodyProviderRegistry {

    private static final Logger log = LoggerFactory.getLogger(MessageBodyProviderRegistry.class);

    /**
     * Shared by every registry. These writers sit at the front of each registry's list, so they
     * are asked before any writer a plugin adds.
     */
    public static final ImmutableList<MessageBodyWriter> defaultWriters = ImmutableList.<MessageBodyWriter>builder()
            .add(new StringMessageBodyReaderWriter())
            .add(new JacksonJaxbJsonProvider())
            .add(new JAXBMessageBodyReaderWriter())
            .build();

    public static final ImmutableList<MessageBodyReader> defaultReaders = ImmutableList.<MessageBodyReader>builder()
            .add(new StringMessageBodyReaderWriter())
            .add(new JacksonJaxbJsonProvider())
            .add(new JAXBMessageBodyReaderWriter())
            .build();

    /**
     * Each registry copies the defaults into its own mutable list, so add() never changes the
     * static lists.
     */
    private List<MessageBodyWriter> messageBodyWriters = new ArrayList<>(defaultWriters);
    private List<MessageBodyReader> messageBodyReaders = new ArrayList<>(defaultReaders);

    /**
     * Package private constructor
     */
    MessageBodyProviderRegistry() {
    }

    /**
     * A null reader is rejected with a NullPointerException before the list changes. Added readers
     * are appended, so they always come after the defaults.
     */
    public synchronized void add(MessageBodyReader reader) {
        Preconditions.checkNotNull(reader);
        messageBodyReaders.add(reader);
        log.debug("Added MessageBodyReader {} to the registry", reader.getClass().getCanonicalName());
    }

    public synchronized void add(MessageBodyWriter writer) {
        Preconditions.checkNotNull(writer);
        messageBodyWriters.add(writer);
        log.debug("Added MessageBodyWriter {} to the registry", writer.getClass().getCanonicalName());
    }

    /**
     * @return an (not-mutable) list of all MessageBodyWriters in the order they were added (FIFO)
     */
    @ReadOnly
    public synchronized List<MessageBodyWriter> getMessageBodyWriters() {
        // This is a read-only view backed by the live list, not a copy, so writers added later
        // show up in it.
        return Collections.unmodifiableList(messageBodyWriters);
    }

    /**
     * @return an (not-mutable) list of all MessageBodyReaders in the order they were added (FIFO)
     */
    @ReadOnly
    public synchronized List<MessageBodyReader> getMessageBodyReaders() {
        return Collections.unmodifiableList(messageBodyReaders);
    }

}
