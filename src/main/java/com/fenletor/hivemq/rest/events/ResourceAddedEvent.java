/*
 * Announces a resource class to be added to routing; the constructor rejects null with a
 * NullPointerException.
 */
package com.fenletor.hivemq.rest.events;

import com.google.common.base.Preconditions;

public class ResourceAddedEvent extends ResourcesChangedEvent {

	public Class<?> resource;

	public ResourceAddedEvent(final Class<?> resource) {
		Preconditions.checkNotNull(resource, "A resource to add must never be null");
		this.resource = resource;
	}

	@Override
	public Class<?> getResource() {
		return resource;
	}
}
