/*
 * Binds the plugin callback executor eagerly and provides a singleton Quartz scheduler configured
 * from properties built in code, with a thread pool sized from the internal configuration.
 */
package com.fenletor.hivemq.ioc.modules;

import com.fenletor.hivemq.callback.schedule.ScheduledCallbackExecutor;
import com.fenletor.hivemq.common.configuration.Configurations;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.util.Properties;

import javax.inject.Singleton;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The Quartz scheduler running the plugins' scheduled callbacks with
 * {@code scheduledcallbacks.threads} threads.
 */
public class PluginSchedulerModule extends AbstractModule {

    @Override
    protected void configure() {
        // Eager, so the executor is created when the injector is built, not when first requested.
        bind(ScheduledCallbackExecutor.class).asEagerSingleton();
    }

    @Provides
    @Singleton
    Scheduler provideScheduler(final Configurations configurations) throws SchedulerException {
        final Properties properties = new Properties();
        // Stops Quartz from checking online for updates when it starts.
        properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        properties.setProperty("org.quartz.scheduler.instanceName", "Plugin Callback Scheduler");
        // Quartz reads its settings as strings, hence the concatenation with an empty string; a
        // setting of 4 becomes "4".
        properties.setProperty("org.quartz.threadPool.threadCount", configurations.internal().getScheduledCallbacksThreads() + "");
        // getScheduler creates the scheduler without starting it; jobs fire only after start() is
        // called on it.
        return new StdSchedulerFactory(properties).getScheduler();
    }
}
