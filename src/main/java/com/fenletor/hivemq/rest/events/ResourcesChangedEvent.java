/*
 * Base type the routing handler checks for; subclasses supply the resource class.
 */
package com.fenletor.hivemq.rest.events;

public abstract class ResourcesChangedEvent{

	public abstract Class<?> getResource();
}
