/*
 * Runs each ScheduledCallback of the callback registry as a Quartz cron job and follows the
 * registry as it changes. postConstruct first subscribes to change events, then schedules the
 * callbacks already present, then starts the scheduler. jobKeys maps each scheduled callback to
 * its Quartz job, so a removal can delete exactly that job and no callback is scheduled twice.
 * Added events schedule callbacks, removed events unschedule them, and any other event type
 * unschedules everything. preDestroy shuts the scheduler down.
 */
package com.fenletor.hivemq.callback.schedule;

import com.fenletor.hivemq.callback.CallbackRegistryChangedEvent;
import com.fenletor.hivemq.callback.CallbackRegistryChangedListener;
import com.fenletor.hivemq.callback.HiveMQCallbackRegistry;
import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.callback.registry.CallbackRegistry;
import com.fenletor.hivemq.spi.callback.schedule.ScheduledCallback;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs every {@link ScheduledCallback} of the callback registry with the plugin Quartz scheduler,
 * following the registry as callbacks are added and removed.
 */
public class ScheduledCallbackExecutor {

    private static final Logger log = LoggerFactory.getLogger(ScheduledCallbackExecutor.class);

    private final Scheduler scheduler;
    private final CallbackRegistry callbackRegistry;
    /**
     * The listener runs on whatever thread changes the registry, so this map can be used from
     * several threads at once.
     */
    private final Map<Callback, JobKey> jobKeys = new ConcurrentHashMap<>();

    @Inject
    ScheduledCallbackExecutor(final Scheduler scheduler, final CallbackRegistry callbackRegistry) {
        this.scheduler = scheduler;
        this.callbackRegistry = callbackRegistry;
    }

    @PostConstruct
    public void postConstruct() throws SchedulerException {
        // Only this registry type accepts change listeners; with any other registry, only the
        // callbacks present at startup are ever scheduled.
        if (callbackRegistry instanceof HiveMQCallbackRegistry) {
            ((HiveMQCallbackRegistry) callbackRegistry).addChangedListener(new CallbackRegistryChangedListener() {
                @Override
                public void notify(final CallbackRegistryChangedEvent event) {
                    if (event.getType() == CallbackRegistryChangedEvent.Type.ADDED) {
                        schedule(event.changedCallbacks());
                    } else if (event.getType() == CallbackRegistryChangedEvent.Type.REMOVED) {
                        unschedule(event.changedCallbacks());
                    } else {
                        // For any other event type, every known job is removed. Removing entries
                        // while looping over a ConcurrentHashMap key set is allowed.
                        unschedule(jobKeys.keySet());
                    }
                }
            });
        }
        // The listener is registered first, so a callback added in between is not missed; if it
        // shows up both in the event and here, the containsKey check schedules it only once.
        schedule(callbackRegistry.getAllCallbacks());
        // The scheduler starts last, so no job can fire before the initial callbacks have been
        // scheduled.
        scheduler.start();
    }

    @PreDestroy
    public void preDestroy() throws SchedulerException {
        scheduler.shutdown();
    }

    private void schedule(final Collection<Callback> callbacks) {
        for (final Callback callback : callbacks) {
            // Skips callbacks that are not scheduled callbacks and callbacks that already have a
            // job.
            if (!(callback instanceof ScheduledCallback) || jobKeys.containsKey(callback)) {
                continue;
            }
            final ScheduledCallback scheduledCallback = (ScheduledCallback) callback;
            final JobDataMap jobDataMap = new JobDataMap();
            jobDataMap.put(ScheduledCallbackJob.CALLBACK_KEY, scheduledCallback);
            // No identity is set, so Quartz generates a unique job key; jobKeys stores that key.
            final JobDetail job = JobBuilder.newJob(ScheduledCallbackJob.class).usingJobData(jobDataMap).build();
            try {
                // cronSchedule throws a RuntimeException for an invalid expression, which is why
                // the catch below also takes RuntimeException. In that case the callback stays out
                // of jobKeys.
                scheduler.scheduleJob(job, TriggerBuilder.newTrigger()
                        .withSchedule(CronScheduleBuilder.cronSchedule(scheduledCallback.cronExpression())).build());
                // The key is recorded only after scheduleJob succeeded, so jobKeys lists only jobs
                // that exist.
                jobKeys.put(callback, job.getKey());
                log.debug("Scheduled callback {} with {}", callback.getClass().getName(), scheduledCallback.cronExpression());
            } catch (final SchedulerException | RuntimeException e) {
                log.error("Could not schedule callback {} with expression {}", callback.getClass().getName(),
                        scheduledCallback.cronExpression(), e);
            }
        }
    }

    private void unschedule(final Collection<Callback> callbacks) {
        for (final Callback callback : callbacks) {
            // The entry is removed before deleteJob, so the callback is no longer listed even if
            // the deletion fails.
            final JobKey jobKey = jobKeys.remove(callback);
            if (jobKey != null) {
                try {
                    scheduler.deleteJob(jobKey);
                } catch (final SchedulerException e) {
                    log.error("Could not unschedule callback {}", callback.getClass().getName(), e);
                }
            }
        }
    }
}
