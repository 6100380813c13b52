/*
 * Builds and starts the HiveMQ server on a Governator lifecycle injector. createServer keeps a
 * fixed order: it first installs a JVM-wide default uncaught exception handler, so failures thrown
 * later while the injector is built or the lifecycle starts can end the process with status 1. It
 * then merges the modules found in the plugin folder with the built-in modules into one injector
 * and starts the LifecycleManager. Only after that does it fetch the HiveMQServer. The plugin
 * folder path is shared through the plugin.folder system property.
 */
package com.fenletor.hivemq.ioc.bootstrap;

import com.fenletor.hivemq.HiveMQServer;
import com.fenletor.hivemq.aop.cached.MethodCacheModule;
import com.fenletor.hivemq.aop.performance.ProfileModule;
import com.fenletor.hivemq.communication.bridge.ioc.HiveMQBridgeModule;
import com.fenletor.hivemq.communication.codec.ProtocolCodecModule;
import com.fenletor.hivemq.diagnostic.DiagnosticModule;
import com.fenletor.hivemq.exceptions.AddressAlreadyInUseException;
import com.fenletor.hivemq.exceptions.license.InvalidLicenseException;
import com.fenletor.hivemq.ioc.config.ConfigBootstrapModule;
import com.fenletor.hivemq.ioc.config.ConfigModule;
import com.fenletor.hivemq.ioc.modules.DefaultBindingsModule;
import com.fenletor.hivemq.ioc.modules.HiveMQModule;
import com.fenletor.hivemq.ioc.modules.PluginSchedulerModule;
import com.fenletor.hivemq.ioc.modules.SPIModule;
import com.fenletor.hivemq.ioc.modules.SecurityModule;
import com.fenletor.hivemq.ioc.modules.StandaloneModule;
import com.fenletor.hivemq.jobs.update.ioc.HiveMQUpdateModule;
import com.fenletor.hivemq.licensing.LicensingModule;
import com.fenletor.hivemq.licensing.payasyougo.ioc.HiveMQPaygModule;
import com.fenletor.hivemq.persistence.ioc.ClusterModule;
import com.fenletor.hivemq.persistence.ioc.LookuptableModule;
import com.fenletor.hivemq.persistence.ioc.PersistenceModule;
import com.fenletor.hivemq.persistence.ioc.SerializationModule;
import com.fenletor.hivemq.rest.ioc.RestServiceModule;
import com.fenletor.hivemq.services.ServicesModule;
import com.fenletor.hivemq.spi.HiveMQPluginModule;
import com.fenletor.hivemq.spi.exceptions.UnrecoverableException;
import com.fenletor.hivemq.spi.util.PathUtils;
import com.fenletor.hivemq.util.InjectorHolder;
import com.google.common.base.Throwables;
import com.google.inject.AbstractModule;
import com.google.inject.CreationException;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.ProvisionException;
import com.google.inject.multibindings.Multibinder;
import com.netflix.governator.guice.LifecycleInjector;
import com.netflix.governator.guice.LifecycleInjectorMode;
import com.netflix.governator.guice.PostInjectorAction;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for HiveMQ components bootstrapping.
 *
 * 
 */
public class Bootstrap {

    private static final Logger log = LoggerFactory.getLogger(Bootstrap.class);

    /**
     * The handler must be in place before bootstrapInjector runs, because a CreationException or
     * ProvisionException escaping from there on this thread is turned into an exit by that handler
     * if the caller does not catch it.
     */
    public static HiveMQServer createServer() {
        addRecoverableExceptionHandler();
        Injector injector = bootstrapInjector();
        startLifecycleManager(injector);
        return injector.getInstance(HiveMQServer.class);
    }

    /**
     * Replaces any earlier default handler and applies to every thread without its own handler. It
     * tests the thrown exception first and then its root cause, so the same kinds end the process
     * whether thrown directly or wrapped. Example: a ProvisionException whose cause is a
     * RuntimeException wrapping an InvalidLicenseException misses the direct checks, since its
     * direct cause is not an UnrecoverableException. It then exits in the root-cause check with
     * the license message logged.
     */
    private static void addRecoverableExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (e instanceof UnrecoverableException) {
                    // The flag only decides whether the stack trace is logged; the process exits
                    // either way.
                    if (((UnrecoverableException) e).isShowException()) {
                        log.error("An unrecoverable Exception occurred. Exiting HiveMQ", e);
                    }
                    System.exit(1);
                } else if (e instanceof InvalidLicenseException) {
                    log.error("Invalid license: {}. Stopping HiveMQ", e.getMessage());
                    System.exit(1);
                } else if (e instanceof AddressAlreadyInUseException) {
                    log.error("{} Stopping HiveMQ.", e.getMessage());
                    System.exit(1);
                } else if (e instanceof CreationException) {
                    if (e.getCause() instanceof UnrecoverableException) {
                        log.error("An unrecoverable Exception occurred. Exiting HiveMQ");
                        System.exit(1);
                    }
                } else if (e instanceof ProvisionException) {
                    if (e.getCause() instanceof UnrecoverableException) {
                        log.error("An unrecoverable Exception occurred. Exiting HiveMQ");
                        System.exit(1);
                    }
                }
                // Follows getCause links to the innermost throwable, or returns e itself when it
                // has no cause.
                Throwable rootCause = Throwables.getRootCause(e);
                if (rootCause instanceof UnrecoverableException) {
                    boolean showException = ((UnrecoverableException) rootCause).isShowException();
                    if (showException) {
                        log.error("Cause: ", e);
                    }
                    System.exit(1);
                } else if (rootCause instanceof InvalidLicenseException) {
                    log.error("Invalid License: {}. Stopping HiveMQ", rootCause.getMessage());
                    System.exit(1);
                } else if (rootCause instanceof AddressAlreadyInUseException) {
                    log.error("{} Stopping HiveMQ.", rootCause.getMessage());
                    System.exit(1);
                } else {
                    // Any other exception is only logged: the thread that threw it ends, but the
                    // process keeps running.
                    log.error("Uncaught Error:", e);
                }
            }
        });
    }

    /**
     * Modules found in the plugin folder go into the list ahead of the built-in ones and are used
     * twice: their own bindings join the injector, and the anonymous module below publishes the
     * same instances as a set binding.
     */
    private static Injector bootstrapInjector() {
        final String pluginFolderPath = getPluginFolderPath();
        File pluginFolder = new File(pluginFolderPath);
        final List<HiveMQPluginModule> hiveMQPluginModules = PluginBootstrap.instantiateHiveMQModules(pluginFolder);
        List<Module> guiceModules = new ArrayList<>();
        guiceModules.addAll(hiveMQPluginModules);
        guiceModules.add(new SPIModule());
        guiceModules.add(new ConfigModule());
        guiceModules.add(new HiveMQModule());
        guiceModules.add(new ProtocolCodecModule());
        guiceModules.add(new StandaloneModule());
        guiceModules.add(new ProfileModule());
        guiceModules.add(new SecurityModule());
        guiceModules.add(new LicensingModule());
        guiceModules.add(new HiveMQPaygModule());
        guiceModules.add(new DefaultBindingsModule());
        guiceModules.add(new RestServiceModule());
        guiceModules.add(new HiveMQUpdateModule());
        guiceModules.add(new HiveMQBridgeModule());
        guiceModules.add(new MethodCacheModule());
        guiceModules.add(new PersistenceModule());
        guiceModules.add(new SerializationModule());
        guiceModules.add(new ClusterModule());
        guiceModules.add(new LookuptableModule());
        guiceModules.add(new PluginSchedulerModule());
        guiceModules.add(new ServicesModule());
        guiceModules.add(new DiagnosticModule());
        // Makes Set<HiveMQPluginModule> injectable with one element per plugin module instance;
        // with no plugins the set binding still exists and is empty, so injection points for it do
        // not fail.
        guiceModules.add(new AbstractModule() {
            @Override
            protected void configure() {
                Multibinder<HiveMQPluginModule> hiveMQPluginModuleMultibinder = Multibinder.newSetBinder(binder(), HiveMQPluginModule.class);
                for (HiveMQPluginModule hiveMQPluginModule : hiveMQPluginModules) {
                    hiveMQPluginModuleMultibinder.addBinding().toInstance(hiveMQPluginModule);
                }
            }
        });
        // Governator's auto-bind classpath scanning is switched off, so only the modules listed
        // above contribute bindings. ConfigBootstrapModule runs first, in the bootstrap phase.
        // Simulated child injectors, so method interceptors reach every just-in-time binding.
        return LifecycleInjector.builder()
                .withBootstrapModule(new ConfigBootstrapModule())
                .withMode(LifecycleInjectorMode.SIMULATED_CHILD_INJECTORS)
                .withModules(guiceModules)
                .ignoringAllAutoBindClasses()
                .withPostInjectorAction(new PostInjectorAction() {
                    // Runs inside createInjector once the injector exists, before
                    // startLifecycleManager, so code reached during lifecycle start can already
                    // look the injector up through InjectorHolder.
                    @Override
                    public void call(Injector injector) {
                        InjectorHolder holder = injector.getInstance(InjectorHolder.class);
                        holder.setInjector(injector);
                    }
                }).build().createInjector();
    }

    /**
     * Any exception from start is logged here with its stack trace and replaced by an
     * UnrecoverableException that carries no cause, so the original detail appears only in this
     * log line. If the caller does not catch the replacement, the default handler exits with
     * status 1.
     */
    protected static void startLifecycleManager(Injector injector) {
        LifecycleManager manager = injector.getInstance(LifecycleManager.class);
        try {
            manager.start();
        } catch (Exception e) {
            log.error("Error while starting the Lifecycle Manager", e);
            throw new UnrecoverableException();
        }
    }

    /**
     * An existing plugin.folder system property is returned as is. Without it, the plugins
     * subfolder of the HiveMQ home folder is written back into the property, so later readers of
     * plugin.folder see the same path. With a home folder of /opt/hivemq the result is
     * /opt/hivemq/plugins. Either way the returned value is the property as read after the check.
     */
    private static String getPluginFolderPath() {
        String pluginFolderPath = System.getProperty("plugin.folder");
        if (pluginFolderPath == null) {
            // Fall back to the plugins folder inside the HiveMQ home folder
            String plugins = new File(PathUtils.getHiveMQHomeFolder(), "plugins").getAbsolutePath();
            System.setProperty("plugin.folder", plugins);
        }
        return System.getProperty("plugin.folder");
    }


}
