/*
 * Placeholder mapper for GenericEntityResponseType: map always throws NotYetImplementedException,
 * which propagates out of the response handler's write path.
 */
package com.fenletor.hivemq.rest.response.mapper;

import com.fenletor.hivemq.rest.exceptions.NotYetImplementedException;
import com.fenletor.hivemq.rest.response.types.GenericEntityResponseType;

import org.jboss.netty.handler.codec.http.HttpResponse;

public class GenericEntityResponseTypeMapper<T> extends AbstractResponseTypeMapper<GenericEntityResponseType<T>> {

    @Override
    public HttpResponse map(GenericEntityResponseType<T> instance) {
        throw new NotYetImplementedException();
    }
}
