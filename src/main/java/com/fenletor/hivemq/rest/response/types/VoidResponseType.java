package com.fenletor.hivemq.rest.response.types;

/**
 * This class represents void as a return type of a JAX-RS Resource method
 */
public class VoidResponseType extends JAXRSResponseType {
}
