/*
 * Keeps the routing store in step with resource classes announced on the Netty pipeline. Each
 * ResourcesChangedEvent message is analyzed with ResourceAnalyzer into one InvocationInformation
 * per resource method. The builder turns each of these into RoutingInformation, which is added to
 * or removed from the shared store depending on the event subclass. Any other message is passed on
 * unchanged.
 */
package com.fenletor.hivemq.rest;

import com.fenletor.hivemq.rest.events.ResourceAddedEvent;
import com.fenletor.hivemq.rest.events.ResourceRemovedEvent;
import com.fenletor.hivemq.rest.events.ResourcesChangedEvent;
import com.fenletor.hivemq.rest.routing.InvocationInformation;
import com.fenletor.hivemq.rest.routing.RoutingInformation;
import com.fenletor.hivemq.rest.routing.RoutingInformationBuilder;
import com.fenletor.hivemq.rest.routing.RoutingInformationStore;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceChangedHandler extends SimpleChannelUpstreamHandler{

	private static final Logger log = LoggerFactory.getLogger(ResourceChangedHandler.class);

	private final RoutingInformationStore routingInformationStore;
	private final ResourceAnalyzer analyzer;
	private RoutingInformationBuilder routingInformationBuilder;

	@Inject
	ResourceChangedHandler(final RoutingInformationStore routingInformationStore,
						   final ResourceAnalyzer resourceAnalyzer,
						   final RoutingInformationBuilder routingInformationBuilder) {
		this.routingInformationStore = routingInformationStore;
		this.analyzer = resourceAnalyzer;
		this.routingInformationBuilder = routingInformationBuilder;
	}

	@Override
	public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
		// Anything else goes to the superclass, which forwards it to the next upstream handler.
		if(e.getMessage() instanceof ResourcesChangedEvent){
			final ResourcesChangedEvent event = (ResourcesChangedEvent) e.getMessage();
			// The constructors of the add and remove events reject null, but other subclasses of
			// ResourcesChangedEvent could still return null.
			Preconditions.checkNotNull(event.getResource(), "Resource must not be null");

			log.trace("Received new ResourcesChangedEvent: {}", event.getResource().toString());

			handleRoutingChanged(event);
		}else{
			super.messageReceived(ctx, e);
		}
	}

	private void handleRoutingChanged(final ResourcesChangedEvent message) {
		final Class<?> resource = message.getResource();
		// Analysis runs before any store change, so a class that fails its checks throws here and
		// leaves the store untouched; the exception leaves messageReceived for the pipeline to
		// handle.
		final Set<InvocationInformation> analyze = analyzer.analyze(resource);

		// Removal builds routing information again from a fresh analysis rather than looking up
		// what was added; other event subclasses are analyzed but change nothing in the store.
		if(message instanceof ResourceAddedEvent){
			for(InvocationInformation invocationInformation : analyze){
				final RoutingInformation routingInformation = routingInformationBuilder.buildRoutingInformation(invocationInformation);
				routingInformationStore.add(routingInformation);
			}
		}else if(message instanceof ResourceRemovedEvent){
			for(InvocationInformation invocationInformation : analyze){
				final RoutingInformation routingInformation = routingInformationBuilder.buildRoutingInformation(invocationInformation);
				routingInformationStore.remove(routingInformation);
			}
		}

	}
}
