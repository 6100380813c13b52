package com.fenletor.hivemq.rest.routing;

import com.fenletor.hivemq.rest.exceptions.InternalNotFoundException;
import com.fenletor.hivemq.rest.invoke.ResourceInvoker;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;

import java.util.regex.Matcher;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestRouter {

    private static final Logger log = LoggerFactory.getLogger(RequestRouter.class);

    private RoutingInformationStore routingInformationStore;

    private ResourceInvoker resourceInvoker;

    @Inject
    RequestRouter(RoutingInformationStore routingInformationStore, ResourceInvoker resourceInvoker) {
        this.routingInformationStore = routingInformationStore;
        this.resourceInvoker = resourceInvoker;
    }

    public void route(Channel channel, String url, String httpMethod, byte[] messageBody) {


        //Okay, we received a request, so we should try to find the correct matching routes.
        //First, escape the given url

        url = escapeUrl(url);

        //Get all the routes which map to the given http method and url
        ImmutableList.Builder<RoutingInformation> foundRoutesBuilder = ImmutableList.builder();

        // getRoutes returns a fresh list, so this loop runs without holding the store's lock.
        for (RoutingInformation routingInformation : routingInformationStore.getRoutes(httpMethod)) {

            //Retrieve the real regex pattern
            Matcher m = routingInformation.getRegex().matcher(url);

            // matches() requires the whole URL to fit the route pattern, not just a prefix.
            if (m.matches()) {
                foundRoutesBuilder.add(routingInformation);
            }
        }

        //We should now have found all routes.

        ImmutableList<RoutingInformation> foundRoutes = foundRoutesBuilder.build();

        //We found no routes.
        if (foundRoutes.size() == 0) {
            log.warn("No route found for url {}", url);
            // Zero matches surface as a not-found condition.
            throw new InternalNotFoundException();
        }

        //We have more than one route, which is not supported
        else if (foundRoutes.size() > 1) {
            log.warn("More than one route found for url {} : {}", url, foundRoutes);
            // Ambiguous matches are rejected rather than resolved by choosing one.
            throw new RuntimeException();
        }

        // Exactly one route is left at this point.
        RoutingInformation routingInformation = Iterables.getOnlyElement(foundRoutes);

        //Start invocation
        resourceInvoker.invoke(channel, url, routingInformation, messageBody);


    }

    /**
     * Example: "/users/42/" becomes "users/42". The fragment escaper leaves "/" unescaped, so the
     * segments survive.
     */
    private String escapeUrl(String url) {
        Escaper urlEscaper = UrlEscapers.urlFragmentEscaper();
        url = urlEscaper.escape(url);
        // Only one slash is removed at each end.
        url = StringUtils.removeStart(url, "/");
        url = StringUtils.removeEnd(url, "/");
        return url;
    }
}
