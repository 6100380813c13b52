package com.fenletor.hivemq.rest.routing;

import com.fenletor.hivemq.spi.annotations.ReadOnly;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.regex.Pattern;

import javax.ws.rs.core.MediaType;

/**
 * This class represents all available information needed to perform a routing invocation of a request.
 * <p>
 *     <strong>Remember, since I am immutable, that if:</strong>
 *     <ul>
 *         <li>{@link #groupNames} is a mutable object, the object can still change state by calling methods on it!</li>
 *         <li>{@link #regex} is a mutable object, the object can still change state by calling methods on it!</li>
 *         <li>{@link #invocationInformation} is a mutable object, the object can still change state by calling methods on it!</li>
 *     </ul>
 * </p>
 */
public class RoutingInformation {

    //A complete regex pattern with all groups inserted
    private final Pattern regex;

    //This list will contain all information about the group names (like adding @PathParams)
    private final List<GroupName> groupNames = new ArrayList<>();

    //A collection with prioritized MediaTypes
    private final SortedSet<MediaTypePriority> producesMediaTypes;
    private final SortedSet<MediaType> consumesMediaTypes;

    private final InvocationInformation invocationInformation;

    /**
     * Constructor represents an immutable instance of this class, so all defensive copies have to be created (collections etc.)
     *
     * @param regex                the regex which matches the request path for {@code invocationInformation}
     * @param invocationInformation the invocation information for the class
     * @param groupNames            group names for path parameters. If not necessary, supply null
     * @param producesMediaTypes    the media type for produces
     * @param consumesMediaTypes    the media type for consumes
     */
    public RoutingInformation(Pattern regex, InvocationInformation invocationInformation, List<GroupName> groupNames, Collection<MediaTypePriority> producesMediaTypes, Collection<MediaType> consumesMediaTypes) {
        // Both are dereferenced later, by equals, hashCode and routing, without null checks.
        Preconditions.checkNotNull(regex);
        Preconditions.checkNotNull(invocationInformation);
        this.regex = regex;
        // The caller's list is copied, so later changes to it do not affect this route. Null gives
        // an empty list.
        if (groupNames != null) {
            this.groupNames.addAll(groupNames);
        }
        this.invocationInformation = invocationInformation;

        // Natural order is MediaTypePriority.compareTo, which orders by ascending priority.
        ImmutableSortedSet.Builder<MediaTypePriority> producesMediaTypesBuilder = ImmutableSortedSet.naturalOrder();
        if (producesMediaTypes != null) {

            producesMediaTypesBuilder.addAll(producesMediaTypes);
        }

        // Null input yields an empty immutable set.
        this.producesMediaTypes = producesMediaTypesBuilder.build();

        // Null input yields an empty immutable set.
        if (consumesMediaTypes != null) {
            this.consumesMediaTypes = ImmutableSortedSet.copyOf(Ordering.usingToString(), consumesMediaTypes);
        } else {
            this.consumesMediaTypes = ImmutableSortedSet.of();
        }

    }

    /**
     * Shared across concurrent routing calls; each caller creates its own Matcher.
     */
    public Pattern getRegex() {
        return regex;
    }

    public InvocationInformation getInvocationInformation() {
        return invocationInformation;
    }

    /**
     * @return a sorted collection with produces media types
     */
    public SortedSet<MediaTypePriority> getProducesMediaTypes() {
        return producesMediaTypes;
    }

    /**
     * @return a sorted collection with consumes media types
     */
    public SortedSet<MediaType> getConsumesMediaTypes() {
        return consumesMediaTypes;
    }

    /**
     * @return a list with group names. This list represents the index of the group name.
     *
     * @see {@link Collections#unmodifiableList(java.util.List)}
     * @see {@link com.fenletor.hivemq.rest.routing.GroupName}
     */
    @ReadOnly
    public List<GroupName> getGroupNames() {
        // The index in this list is the group's position in the list. The segment index is kept
        // inside each GroupName.
        return Collections.unmodifiableList(groupNames);
    }

    /**
     * Only the pattern string counts, so two routes with the same path are equal whatever their
     * method or media types.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RoutingInformation that = (RoutingInformation) o;

        // Pattern has no value-based equals, so the source strings are compared instead.
        if (!regex.pattern().equals(that.regex.pattern())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        //Pattern has no value-based hashCode, so use the pattern string as equals does
        return regex.pattern().hashCode();
    }

}
