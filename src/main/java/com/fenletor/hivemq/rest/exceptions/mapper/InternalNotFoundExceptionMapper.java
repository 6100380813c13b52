/*
 * Turns an InternalNotFoundException into an HTTP 404 response whose body is the exception's
 * message.
 */
package com.fenletor.hivemq.rest.exceptions.mapper;

import com.fenletor.hivemq.rest.exceptions.InternalNotFoundException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class InternalNotFoundExceptionMapper implements ExceptionMapper<InternalNotFoundException> {
    @Override
    public Response toResponse(final InternalNotFoundException exception) {
        return Response.status(Response.Status.NOT_FOUND).entity(exception.getMessage()).build();
    }
}
