/*
 * Picks a value extractor by annotation type. Only PathParam is handled here, by delegating to
 * PathParamValueExtractor with a context that has no headers.
 */
package com.fenletor.hivemq.rest.invoke.param.extract;

import com.fenletor.hivemq.rest.routing.RoutingInformation;
import com.google.common.base.Optional;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.PathParam;

public class ParamValueExtractor {

    private final PathParamValueExtractor pathParamValueExtractor;

    @Inject
    ParamValueExtractor(final PathParamValueExtractor pathParamValueExtractor) {
        this.pathParamValueExtractor = pathParamValueExtractor;
    }

    public Optional<String> extract(final List<Annotation> annotations, final String url, final RoutingInformation routingInformation) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof PathParam) {
                // The full annotation list is passed on, so the path extractor can also see a
                // DefaultValue placed next to the PathParam.
                return pathParamValueExtractor.extract(new ExtractionContext(url, annotations, null, routingInformation));
            }
        }
        // Without a PathParam the result is absent, and the caller stores null for the parameter.
        return Optional.absent();

    }

}
