/*
 * Resolves a PathParam value by splitting the URL on slashes. It takes the segment at the position
 * given by the route group with the same name, and falls back to a DefaultValue annotation when no
 * segment is found.
 */
package com.fenletor.hivemq.rest.invoke.param.extract;

import com.fenletor.hivemq.rest.routing.GroupName;
import com.fenletor.hivemq.rest.routing.RoutingInformation;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.PathParam;

class PathParamValueExtractor {

    public Optional<String> extract(final ExtractionContext ctx) {
        Optional<String> defaultValue = Optional.absent();
        Optional<String> pathParamValue = Optional.absent();
        List<Annotation> annotations = ctx.getAnnotations();
        for (Annotation annotation : annotations) {
            if (annotation instanceof DefaultValue) {
                defaultValue = Optional.fromNullable(((DefaultValue) annotation).value());
            } else if (annotation instanceof PathParam) {
                String paramName = ((PathParam) annotation).value();
                pathParamValue = extractPathParamValue(ctx, paramName);
            }
        }
        // A found path segment wins over the default, and with neither the result is absent.
        // Annotation order does not matter, because both values are collected before this choice.
        return pathParamValue.or(defaultValue);
    }

    private Optional<String> extractPathParamValue(final ExtractionContext ctx, final String paramName) {
        // Positions count from the start of the URL, empty pieces included. For example,
        // "/topics/a" splits to ["", "topics", "a"], so a group with order 2 yields "a".
        List<String> split = Splitter.on("/").splitToList(ctx.getUrl());
        for (GroupName groupName : ctx.getRoutingInformation().getGroupNames()) {
            // With several groups of that name, the first whose order lies inside the URL's
            // segments is used.
            if (groupName.getName().equals(paramName)) {
                try {
                    return Optional.fromNullable(split.get(groupName.getOrder()));
                } catch (Exception e) {
                    // a group order beyond the URL segments yields no value
                }
            }
        }

        return Optional.absent();
    }

    private Map<Integer, GroupName> getGroupNameMap(final RoutingInformation routingInformation) {
        List<GroupName> groupNames = routingInformation.getGroupNames();
        return Maps.uniqueIndex(groupNames, new Function<GroupName, Integer>() {
            @Override
            public Integer apply(final GroupName input) {
                return input.getOrder();
            }
        });
    }
}
