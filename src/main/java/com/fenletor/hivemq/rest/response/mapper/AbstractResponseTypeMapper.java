/*
 * Contract for turning one response type T into a Netty HttpResponse.
 */
package com.fenletor.hivemq.rest.response.mapper;

import org.jboss.netty.handler.codec.http.HttpResponse;

public abstract class AbstractResponseTypeMapper<T> {

    public abstract HttpResponse map(T instance);
}
