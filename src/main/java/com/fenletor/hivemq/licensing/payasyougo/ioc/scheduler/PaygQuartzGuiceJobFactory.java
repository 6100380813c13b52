/*
 * Quartz calls newJob each time a trigger fires, and the injector supplies an instance of the job
 * class named in the JobDetail, so jobs get their dependencies injected and follow their Guice
 * scope.
 */
package com.fenletor.hivemq.licensing.payasyougo.ioc.scheduler;

import com.google.inject.Injector;

import javax.inject.Inject;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

/**
 * Lets the PAYG Quartz scheduler create its jobs through the injector.
 */
public class PaygQuartzGuiceJobFactory implements JobFactory {

    private final Injector injector;

    @Inject
    PaygQuartzGuiceJobFactory(final Injector injector) {
        this.injector = injector;
    }

    @Override
    public Job newJob(final TriggerFiredBundle bundle, final Scheduler scheduler) throws SchedulerException {
        return injector.getInstance(bundle.getJobDetail().getJobClass());
    }
}
