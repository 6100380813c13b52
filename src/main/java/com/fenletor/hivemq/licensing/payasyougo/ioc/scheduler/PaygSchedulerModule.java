/*
 * Guice module that supplies the pay-as-you-go Quartz scheduler. It provides a singleton factory
 * built from in-memory properties and a singleton scheduler taken from that factory, and it binds
 * the heartbeat scheduler as a singleton. Both providers carry the PayAsYouGo qualifier, so they
 * only satisfy injection points that ask for that qualifier.
 */
package com.fenletor.hivemq.licensing.payasyougo.ioc.scheduler;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.ioc.annotations.PayAsYouGo;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.util.Properties;

import javax.inject.Singleton;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

public class PaygSchedulerModule extends AbstractModule {

	@Override
	protected void configure() {
        bind(QuartzPaygHeartbeatScheduler.class).in(Singleton.class);
	}

    @Provides
    @Singleton
    @PayAsYouGo
    public Scheduler provideScheduler(@PayAsYouGo SchedulerFactory schedulerFactory, PaygQuartzGuiceJobFactory paygQuartzGuiceJobFactory) throws SchedulerException
    {
       Scheduler scheduler = schedulerFactory.getScheduler();
        // The job factory is set before the scheduler is handed out, so every job this scheduler
        // fires is instantiated through it.
        scheduler.setJobFactory(paygQuartzGuiceJobFactory);
        return scheduler;

    }

	@Provides
    @Singleton
    @PayAsYouGo
    public SchedulerFactory provideSchedulerFactory(Configurations configurations) throws SchedulerException
    {
        Properties properties = new Properties();

        // Turns off Quartz's own check for newer versions at startup.
        properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        properties.setProperty("org.quartz.scheduler.instanceName", "HiveMQ PAYG Scheduler");
        properties.setProperty("org.quartz.scheduler.instanceId", "In Memory PAYG Scheduler");
        // Worker thread count comes from configuration; appending an empty string turns the value
        // into the text Properties needs, e.g. 4 becomes "4".
        properties.setProperty("org.quartz.threadPool.threadCount", configurations.payg().getSchedulerThreads() + "");

        return new StdSchedulerFactory(properties);
    }

}
