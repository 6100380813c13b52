package com.fenletor.hivemq.rest.routing;

import com.fenletor.hivemq.spi.annotations.ReadOnly;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the routing information for a specified JAX-RS class meta object
 */
public class RoutingInformationStore {

    private static final Logger log = LoggerFactory.getLogger(RoutingInformationStore.class);

    /**
     * Every access goes through synchronized methods on this store.
     */
    private List<RoutingInformation> routes = new ArrayList<>();

    /**
     * Add all supplied routes to the existing routing information store
     *
     * @param routingInformation the routing information to add
     */
    public synchronized void add(RoutingInformation... routingInformation) {
        // No check is made for existing equal routes, so repeated adds keep duplicates.
        for (RoutingInformation routeInformation : routingInformation) {
            routes.add(routeInformation);
        }

    }

    /**
     * Removes all supplied routing information from this routing information store
     *
     * @param routingInformation the routing information to remove
     */
    public synchronized void remove(RoutingInformation... routingInformation) {
        // Removes every stored route equal to any argument. Equality is by regex pattern string
        // only.
        Iterables.removeAll(routes, Arrays.asList(routingInformation));
    }

    /**
     * @return a read-only copy of all routes
     */
    @ReadOnly
    public synchronized List<RoutingInformation> getRoutes() {
        // A copy, so callers can iterate it while other threads add or remove routes.
        return Collections.unmodifiableList(Lists.newArrayList(routes));
    }

    public synchronized List<RoutingInformation> getRoutes(final String httpMethod) {

        Preconditions.checkNotNull(httpMethod);

        // Returns a new list, so callers can iterate it while other threads add or remove routes.
        return Lists.newArrayList(Collections2.filter(routes, new Predicate<RoutingInformation>() {
            @Override
            public boolean apply(RoutingInformation input) {
                // The annotation instance is a runtime proxy implementing the annotation
                // interface, so isAssignableFrom against that interface tests its type.
                Class<? extends Annotation> httpAnnotationClass = input.getInvocationInformation().getHttpMethodAnnotation().getClass();

                // The method name must match exactly, including case.
                if (httpMethod.equals("POST")) {
                    return POST.class.isAssignableFrom(httpAnnotationClass);
                } else if (httpMethod.equals("PUT")) {
                    return PUT.class.isAssignableFrom(httpAnnotationClass);
                } else if (httpMethod.equals("GET")) {
                    return GET.class.isAssignableFrom(httpAnnotationClass);
                } else if (httpMethod.equals("DELETE")) {
                    return DELETE.class.isAssignableFrom(httpAnnotationClass);
                } else if (httpMethod.equals("HEAD")) {
                    return HEAD.class.isAssignableFrom(httpAnnotationClass);
                } else if (httpMethod.equals("OPTIONS")) {
                    return OPTIONS.class.isAssignableFrom(httpAnnotationClass);
                } else {
                    // Any other name matches no route, which makes RequestRouter report not found.
                    log.debug("{} is not a valid HTTP Method ", httpMethod);
                    return false;
                }
            }
        }));
    }

}
