/*
 * Announces a resource class to be removed from routing; the constructor rejects null with a
 * NullPointerException.
 */
package com.fenletor.hivemq.rest.events;

import com.google.common.base.Preconditions;

public class ResourceRemovedEvent extends ResourcesChangedEvent {

	public Class<?> resource;

	public ResourceRemovedEvent(final Class<?> resource) {
		Preconditions.checkNotNull(resource, "A resource to remove must never be null");

		this.resource = resource;
	}


	@Override
	public Class<?> getResource() {
		return resource;
	}
}
