/*
 * Maps a NotYetImplementedException to an HTTP 501 response with no entity.
 * ResourceParametersCreator.instantiateParameter throws this exception when no converter fits a
 * parameter.
 */
package com.fenletor.hivemq.rest.exceptions.mapper;

import com.fenletor.hivemq.rest.exceptions.NotYetImplementedException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class InternalNotYetImplementedExceptionMapper implements ExceptionMapper<NotYetImplementedException> {
    @Override
    public Response toResponse(final NotYetImplementedException exception) {
        return Response.status(Response.Status.NOT_IMPLEMENTED).build();
    }
}
