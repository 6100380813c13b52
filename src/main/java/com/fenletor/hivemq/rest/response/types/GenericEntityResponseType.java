package com.fenletor.hivemq.rest.response.types;

import com.google.common.base.Optional;

import javax.ws.rs.core.GenericEntity;

/**
 * <strong>Remember, since I am immutable, that if:</strong>
 * <ul>
 * <li>{@link #response} is a mutable object, the object can still change state by calling methods on it!</li>
 * </ul>
 */
public class GenericEntityResponseType<T> extends JAXRSResponseType {

    private GenericEntity<T> response;

    public GenericEntityResponseType(GenericEntity<T> response) {
        this.response = response;
    }

    /**
     * The field is not final, but it is set only in the constructor. A null entity comes back as
     * an empty Optional.
     */
    public Optional<GenericEntity<T>> getResponse() {
        return Optional.fromNullable(response);
    }
}
