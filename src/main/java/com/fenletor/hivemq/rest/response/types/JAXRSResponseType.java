package com.fenletor.hivemq.rest.response.types;

/**
 * A superclass for all JAX-RS Responses.
 */
public abstract class JAXRSResponseType {
}
