/*
 * Maps a void result to an HTTP/1.1 204 No Content with no content set, ignoring the source; the
 * response handler then sets its Content-Length.
 */
package com.fenletor.hivemq.rest.response.mapper;

import com.fenletor.hivemq.rest.response.types.VoidResponseType;

import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class VoidResponseTypeMapper extends AbstractResponseTypeMapper<VoidResponseType> {

    @Override
    public HttpResponse map(VoidResponseType source) {
        return new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NO_CONTENT);
    }
}
