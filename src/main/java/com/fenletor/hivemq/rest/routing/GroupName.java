package com.fenletor.hivemq.rest.routing;

/**
 * The name of a path parameter of a route and the index of the path segment that holds it.
 */
public class GroupName {

    private final String name;
    private final int order;

    public GroupName(final String name, final int order) {
        this.name = name;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return "GroupName{name='" + name + "', order=" + order + '}';
    }
}
