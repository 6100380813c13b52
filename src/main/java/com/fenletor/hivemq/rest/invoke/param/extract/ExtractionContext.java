/*
 * Holds the inputs one parameter extraction needs: the request URL, the parameter's annotations,
 * the request headers and the matched route. The annotations and headers are copied into the
 * object's own collections and handed out only as read-only views.
 */
package com.fenletor.hivemq.rest.invoke.param.extract;

import com.fenletor.hivemq.rest.routing.RoutingInformation;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ExtractionContext {

    private final List<Annotation> annotations = new ArrayList<>();
    private final String url;
    private final Multimap<String, String> headers = ArrayListMultimap.create();
    private final RoutingInformation routingInformation;

    /**
     * url must be non-null or checkNotNull throws a NullPointerException. Null annotations or
     * headers leave the collections empty, and routingInformation is stored without a check.
     */
    public ExtractionContext(String url, Collection<Annotation> annotations, Multimap<String, String> headers, RoutingInformation routingInformation) {
        Preconditions.checkNotNull(url);
        this.url = url;
        if (annotations != null) {
            this.annotations.addAll(annotations);
        }
        if (headers != null) {
            this.headers.putAll(headers);
        }
        this.routingInformation = routingInformation;
    }

    public List<Annotation> getAnnotations() {
        return Collections.unmodifiableList(annotations);
    }

    public String getUrl() {
        return url;
    }

    public Multimap<String, String> getHeaders() {
        return Multimaps.unmodifiableMultimap(headers);
    }

    public RoutingInformation getRoutingInformation() {
        return routingInformation;
    }
}
