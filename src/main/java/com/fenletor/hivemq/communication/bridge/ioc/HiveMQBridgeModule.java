/*
 * Guice module that wires the bridge subsystem. It binds the bridge-side message decoder and
 * singletons for the service manager and the manager service. It installs assisted-inject
 * factories for bridge clients and their pipeline factories, and it creates the internal receiver
 * eagerly. Bridge configuration comes from bridges.xml in the HiveMQ config folder, or is an empty
 * BridgeConfig when that file can't be read.
 */
package com.fenletor.hivemq.communication.bridge.ioc;

import com.fenletor.hivemq.communication.bridge.InternalBridgeReceiver;
import com.fenletor.hivemq.communication.bridge.config.BridgeConfig;
import com.fenletor.hivemq.communication.bridge.config.BridgeXMLConfigReader;
import com.fenletor.hivemq.communication.bridge.ioc.factories.BridgeClientFactory;
import com.fenletor.hivemq.communication.bridge.ioc.factories.BridgeClientPipelineFactoryFactory;
import com.fenletor.hivemq.communication.bridge.service.BridgeServiceManager;
import com.fenletor.hivemq.communication.codec.decoder.AbstractMessageDecoder;
import com.fenletor.hivemq.communication.codec.decoder.bridge.ClientMessageDecoder;
import com.fenletor.hivemq.ioc.annotations.Bridge;
import com.fenletor.hivemq.services.BridgeManagerServiceImpl;
import com.fenletor.hivemq.spi.services.BridgeManagerService;
import com.fenletor.hivemq.spi.util.PathUtils;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import java.io.File;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveMQBridgeModule extends AbstractModule
{
    private static Logger log = LoggerFactory.getLogger(HiveMQBridgeModule.class);

    @Override
    protected void configure()
    {
        // Only injection points annotated with Bridge get the client decoder; other
        // AbstractMessageDecoder injections are not affected by this binding.
        bind(AbstractMessageDecoder.class).annotatedWith(Bridge.class).to(ClientMessageDecoder.class);
        bind(BridgeServiceManager.class).in(Singleton.class);
        install(new FactoryModuleBuilder().build(BridgeClientFactory.class));
        install(new FactoryModuleBuilder().build(BridgeClientPipelineFactoryFactory.class));
        bind(BridgeManagerService.class).to(BridgeManagerServiceImpl.class).in(Singleton.class);

        // Built as soon as the injector is created, not on first request.
        bind(InternalBridgeReceiver.class).asEagerSingleton();
    }

    /**
     * The provider has no scope, so each injection of BridgeConfig reads and parses the file
     * again.
     */
    @Provides
    public BridgeConfig provideBridgeConfigs(
            BridgeXMLConfigReader bridgeXMLConfigReader)
    {
        File file = new File(PathUtils.getHiveMQConfigFolder(), "bridges.xml");
        // A missing file also fails canRead, so it falls through to the empty configuration.
        if (file.canRead())
        {
            log.info("Using {} for bridge configuration", file.getAbsolutePath());
            return bridgeXMLConfigReader.getConfiguration(file);
        }
        else
        {
            log.debug("No bridges.xml file was found ({}), starting HiveMQ without bridges", file.getAbsolutePath());
            return new BridgeConfig();
        }
    }
}
