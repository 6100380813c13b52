/*
 * Turns the resource method's @Path, @Produces and @Consumes annotations into a
 * RoutingInformation. The class and method @Path values are joined into one relative path, which
 * parseResourcePath splits on "/" into literal segments and "{name}" parameter segments. These
 * become a regex string and a list of GroupName entries, and buildRoutingInformation compiles the
 * regex. The media-type sets come separately from the annotations, with a method-level annotation
 * taking precedence over the class-level one.
 */
package com.fenletor.hivemq.rest.routing;

import com.fenletor.hivemq.spi.annotations.ReadOnly;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Ordering;
import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;

/**
 * This class builds {@link RoutingInformation} from {@link InvocationInformation}
 * It also converts {@link Path} annotations to {@link java.util.regex.Pattern}s
 */
public class RoutingInformationBuilder {

    /**
     * Used with matches(), so only a whole segment such as "{id}" counts as a parameter, capturing
     * "id". A segment like "a{id}" stays literal.
     */
    private final static Pattern GROUP_PATTERN = Pattern.compile("\\{(.+?)\\}");

    public RoutingInformation buildRoutingInformation(InvocationInformation invocationInformation) {

        String completePathFromResource = createCompletePathFromAnnotations(invocationInformation);

        ParsingInformation parsingInformation = parseResourcePath(completePathFromResource);

        // The regex has no capture groups, so a parameter is later located by its GroupName
        // segment index, not by a regex group.
        Pattern regexPattern = Pattern.compile(parsingInformation.getRegex());

        SortedSet<MediaTypePriority> producesMediaTypes = createMediaTypesFromProducesAnnotations(invocationInformation);
        SortedSet<MediaType> consumesMediaTypes = createMediaTypesFromConsumesAnnotations(invocationInformation);

        return new RoutingInformation(regexPattern, invocationInformation, parsingInformation.getGroupNames(), producesMediaTypes, consumesMediaTypes);
    }

    private SortedSet<MediaType> createMediaTypesFromConsumesAnnotations(InvocationInformation invocationInformation) {
        ImmutableList.Builder<String> consumesMethodsBuilder = ImmutableList.builder();

        Optional<Consumes> consumesMethodAnnotation = invocationInformation.getConsumesMethodAnnotation();

        if (consumesMethodAnnotation.isPresent()) {
            String[] values = consumesMethodAnnotation.get().value();
            consumesMethodsBuilder.add(values);
        } else if (invocationInformation.getConsumesClassAnnotation().isPresent()) {
            Consumes consumes = invocationInformation.getConsumesClassAnnotation().get();
            consumesMethodsBuilder.add(consumes.value());
        } else {
            consumesMethodsBuilder.add(MediaType.WILDCARD);
        }

        ImmutableList<String> consumeMethods = consumesMethodsBuilder.build();

        ImmutableList.Builder<MediaType> sortedSet = ImmutableList.builder();

        for (String consumeMethod : consumeMethods) {
            sortedSet.add(MediaType.valueOf(consumeMethod));
        }

        return ImmutableSortedSet.copyOf(Ordering.usingToString(), sortedSet.build());
    }

    private SortedSet<MediaTypePriority> createMediaTypesFromProducesAnnotations(InvocationInformation invocationInformation) {
        ImmutableList.Builder<String> producesMethods = ImmutableList.builder();

        Optional<Produces> producesMethodAnnotation = invocationInformation.getProducesMethodAnnotation();

        if (producesMethodAnnotation.isPresent()) {
            String[] value = producesMethodAnnotation.get().value();
            producesMethods.add(value);
        } else if (invocationInformation.getProducesClassAnnotation().isPresent()) {
            Produces producesClassAnnotation = invocationInformation.getProducesClassAnnotation().get();
            producesMethods.add(producesClassAnnotation.value());
        } else {
            producesMethods.add(MediaType.WILDCARD);
        }


        List<String> build = producesMethods.build();

        ImmutableSortedSet.Builder<MediaTypePriority> sortedSet = ImmutableSortedSet.naturalOrder();

        for (String s : build) {
            sortedSet.add(new MediaTypePriority(MediaType.valueOf(s), 1));
        }

        return sortedSet.build();
    }

    /**
     * Trace for "users/{id}/posts": the segments are users, {id} and posts. The regex parts are a
     * quoted "users", then "[^/]+?", then a quoted "posts". One GroupName, "id", is recorded at
     * index 1.
     */
    private ParsingInformation parseResourcePath(String path) {

        Escaper escaper = UrlEscapers.urlFragmentEscaper();


        // Dropping empty pieces lets a doubled or trailing "/" left by the joined annotations add
        // no empty segment.
        Iterable<String> split = Splitter.on("/").omitEmptyStrings().trimResults().split(path);

        ImmutableList.Builder<GroupName> groupNames = ImmutableList.builder();
        ImmutableList.Builder<String> regexParts = ImmutableList.builder();

        int i = 0;
        for (String part : split) {

            //This part is a path parameter part
            Matcher m = GROUP_PATTERN.matcher(part);
            if (m.matches()) {
                String group = m.group(1);
                groupNames.add(new GroupName(group, i));

                //As we only can inject path parameters, we will use a fixed regex here
                regexParts.add("[^/]+?");

            } else {
                //We have a valid path part
                String escapedPart = escaper.escape(part);
                // Escaped like the incoming URL in RequestRouter, so literal segments compare in
                // the same form, and quoted, so a '.' or '+' in them matches only itself.
                regexParts.add(Pattern.quote(escapedPart));

            }
            // The counter advances for literal segments too, so a GroupName index is the segment's
            // position in the whole path.
            i++;
        }

        // The joined regex has no leading or trailing slash, so it matches the URL form
        // RequestRouter builds after stripping those slashes and applying full-string matches().
        String pathRegexString = Joiner.on("/").join(regexParts.build());

        return new ParsingInformation(pathRegexString, groupNames.build());
    }

    private String createCompletePathFromAnnotations(InvocationInformation invocationInformation) {

        // A route with neither a class nor a method @Path fails here with
        // IllegalArgumentException, and the message carries the info's toString.
        Preconditions.checkArgument(invocationInformation.getClassPathAnnotation().isPresent() || invocationInformation.getMethodPathAnnotation().isPresent(), "A JAX-RS resource (represented by this InvocationInformation) must have at least one @Path. This information is available: %s", invocationInformation.toString());

        List<String> pathFragments = new ArrayList<>();
        Optional<Path> classPathAnnotation = invocationInformation.getClassPathAnnotation();

        if (classPathAnnotation.isPresent()) {
            String value = classPathAnnotation.get().value();
            pathFragments.add(removeLeadingAndTrailingSlashes(value));
        }

        Optional<Path> methodPathAnnotation = invocationInformation.getMethodPathAnnotation();
        if (methodPathAnnotation.isPresent()) {
            String value = methodPathAnnotation.get().value();
            pathFragments.add(removeLeadingAndTrailingSlashes(value));
        }


        // The class path always comes first. For example, class "/users/" and method "{id}" give
        // "users/{id}".
        return Joiner.on("/").join(pathFragments);
    }

    /**
     * Removes at most one slash from each end, so "//a" becomes "/a". The later split drops any
     * empty piece this leaves.
     */
    private String removeLeadingAndTrailingSlashes(String value) {
        String temp = value;

        temp = StringUtils.removeStart(temp, "/");
        temp = StringUtils.removeEnd(temp, "/");

        return temp;
    }


    /**
     * Carries the regex string and group names from parseResourcePath back to
     * buildRoutingInformation.
     */
    private static class ParsingInformation {

        private String regex;

        private List<GroupName> groupNames;

        private ParsingInformation(String regex, List<GroupName> groupNames) {
            this.regex = regex;
            this.groupNames = groupNames;
        }

        private String getRegex() {
            return regex;
        }


        @ReadOnly
        private List<GroupName> getGroupNames() {
            return Collections.unmodifiableList(groupNames);
        }

    }
}
