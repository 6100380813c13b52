/*
 * Gives embedded callers one handle on a broker. The constructor resolves the server, statistics,
 * callback registry, client session persistence, channel group, plugin set, bridge manager and
 * client service from the injector once, and every other method reads only these fields. Start and
 * stop drive HiveMQServer as a Guava Service and block until it reaches running or terminated. The
 * query methods read the shared channel group and the session lookup table on each call.
 */
package com.fenletor.hivemq.embedded;

import com.fenletor.hivemq.HiveMQServer;
import com.fenletor.hivemq.handler.ClientIdentifierStorage;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.fenletor.hivemq.spi.HiveMQPluginModule;
import com.fenletor.hivemq.spi.callback.registry.CallbackRegistry;
import com.fenletor.hivemq.spi.message.Topic;
import com.fenletor.hivemq.spi.services.BridgeManagerService;
import com.fenletor.hivemq.spi.services.ClientService;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Service;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.socket.ServerSocketChannel;

/**
 * The adapter class for embedded HiveMQ.
 */
public class EmbeddedHiveMQ {

    private final EmbeddedStatistics statistics;
    private final CallbackRegistry callbackRegistry;
    private final Collection<HiveMQPluginModule> loadedPlugins;

    private final ChannelGroup allClients;
    private final BridgeManagerService bridgeManagerService;
    private final ClientService clientService;
    private final ClientSessionPersistence clientPersistence;

    private final HiveMQServer server;

    /**
     * Package-private; EmbeddedBootstrap calls it after the lifecycle manager has started.
     */
    EmbeddedHiveMQ(final Injector injector) {

        server = injector.getInstance(HiveMQServer.class);

        statistics = injector.getInstance(EmbeddedStatistics.class);
        callbackRegistry = injector.getInstance(CallbackRegistry.class);
        clientPersistence = injector.getInstance(ClientSessionPersistence.class);
        allClients = injector.getInstance(ChannelGroup.class);
        // A TypeLiteral key is needed because Set<HiveMQPluginModule> is a generic type. It
        // matches the set built by the multibinders in EmbeddedBootstrap and EmbeddedModule.
        loadedPlugins = injector.getInstance(Key.get(new TypeLiteral<Set<HiveMQPluginModule>>() {}));
        bridgeManagerService = injector.getInstance(BridgeManagerService.class);
        clientService = injector.getInstance(ClientService.class);
    }

    /**
     * Starts HiveMQ
     */
    public void start() {
        final Service service = server.startAsync();

        try {
            // awaitRunning throws IllegalStateException when the service fails instead of reaching
            // running. The underlying failure is then rethrown unwrapped if it is a
            // RuntimeException and wrapped otherwise, so callers see the real startup error.
            service.awaitRunning();
        } catch (final IllegalStateException e) {
            final Throwable cause = service.failureCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else {
                throw new RuntimeException(cause);
            }
        }
    }

    /**
     * Indicates if the server is running.
     */
    public boolean isRunning() {
        return server.isRunning();
    }

    /**
     * Stops HiveMQ
     */
    public void stop() {
        // Blocks the calling thread until the server service has fully terminated.
        server.stopAsync().awaitTerminated();
    }

    /**
     * Gives access to statistical informations of the embedded broker
     *
     * @return the statistics
     */
    public EmbeddedStatistics statistics() {
        return statistics;
    }

    /**
     * Gives back all Subscriptions registered at the embedded broker
     *
     * @return all currently active subscriptions
     */
    public Set<String> getAllSubscriptions() {
        // Taken from the client session persistence lookup table on each call rather than cached.
        return clientPersistence.getLookupTable().getAllSubscribedTopics();
    }

    /**
     * Gives back all connected Client ids
     *
     * @return set of client identifier
     */
    public Set<String> getAllClients() {
        // A fresh set is built on every call, so later connects or disconnects do not change a
        // result already returned. A client id found on several channels appears only once.
        final HashSet<String> connectedClients = new HashSet<String>();
        for (final Channel connectedClient : allClients) {
            // Channels with no stored client identifier give null and are left out.
            final String clientId = ClientIdentifierStorage.clientIdentifier.get(connectedClient);
            if (clientId != null) {
                connectedClients.add(clientId);
            }
        }
        return connectedClients;
    }

    /**
     * @return the {@link CallbackRegistry} that can be used to register callbacks
     */
    public CallbackRegistry getCallbackRegistry() {
        return callbackRegistry;
    }

    /**
     * @return all loaded plugins
     */
    public Collection<HiveMQPluginModule> getLoadedPlugins() {
        return loadedPlugins;
    }


    private Function<Topic, String> transformTopicToString() {
        return new Function<Topic, String>() {
            @Override
            public String apply(final Topic input) {
                return input.getTopic();
            }
        };
    }

    /**
     * Disconnects all Clients from HiveMQ
     */
    public void disconnectAllClients() {
        for (final Channel channel : allClients) {
            // The channel group can also hold server socket channels. Skipping them closes client
            // connections while the listener stays open. close starts the close, and the loop does
            // not wait for it to finish.
            if (!(channel instanceof ServerSocketChannel)) {
                channel.close();
            }

        }
    }

    /**
     * Gives access to the {@link BridgeManagerService}
     *
     * @return the {@link BridgeManagerService}
     */
    public BridgeManagerService getBridgeManagerService() {
        return bridgeManagerService;
    }

    /**
     * @return a {@link ClientService} instance
     */
    public ClientService getClientService() {
        return clientService;
    }
}
