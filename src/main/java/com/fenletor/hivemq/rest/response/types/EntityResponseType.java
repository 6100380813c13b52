package com.fenletor.hivemq.rest.response.types;

import com.google.common.base.Optional;

import javax.ws.rs.core.MediaType;

/**
 * <strong>Remember, since I am immutable, that if:</strong>
 * <ul>
 * <li>{@link #response} is a mutable object, the object can still change state by calling methods on it!</li>
 * </ul>
 */
public class EntityResponseType<T> extends JAXRSResponseType {

    private final T response;
    private final MediaType mediaType;

    public EntityResponseType(T response, MediaType mediaType) {
        this.response = response;
        this.mediaType = mediaType;
    }

    /**
     * The media type is optional too, so callers must check both values for presence.
     */
    public Optional<T> getResponse() {
        return Optional.fromNullable(response);
    }

    /**
     * Null is allowed in the constructor; an absent type comes back as an empty Optional.
     */
    public Optional<MediaType> getMediaType() {
        return Optional.fromNullable(mediaType);
    }
}
