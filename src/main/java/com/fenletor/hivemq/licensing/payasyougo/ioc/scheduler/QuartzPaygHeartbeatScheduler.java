/*
 * Runs a callback at a fixed number of seconds past every hour on the injected Quartz scheduler.
 * The scheduler is started during warm-up and shut down before destruction. schedule stores the
 * Runnable in the job data of a PaygCallbackJob and pairs that job with a cron trigger built from
 * the offset, then returns Quartz's first fire time. When the cron text cannot be parsed, a plain
 * hourly repeat is used instead. At each firing the job reads the Runnable back from its job data
 * and runs it on a Quartz worker thread.
 */
package com.fenletor.hivemq.licensing.payasyougo.ioc.scheduler;

import com.fenletor.hivemq.ioc.annotations.PayAsYouGo;
import com.fenletor.hivemq.spi.exceptions.UnrecoverableException;
import com.google.common.annotations.VisibleForTesting;
import com.netflix.governator.annotations.WarmUp;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuartzPaygHeartbeatScheduler {

    private static final Logger log = LoggerFactory.getLogger(QuartzPaygHeartbeatScheduler.class);

    /**
     * Key under which the callback is put into the job data map and read back at execution.
     */
    private static final String RUNNABLE = "runnable";
    private final Scheduler scheduler;

    @Inject
    QuartzPaygHeartbeatScheduler(@PayAsYouGo Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @WarmUp
    public void warmUp() {
        try {
            scheduler.start();
        } catch (SchedulerException e) {
            log.error("Could not start scheduler for PAYG", e);
            // A scheduler that will not start is treated as fatal; the cause is only logged
            // because the exception is built without it.
            throw new UnrecoverableException();
        }
    }

    @PreDestroy
    public void preDestroy() {
        try {
            scheduler.shutdown();
        } catch (SchedulerException e) {
            // Shutdown failures are logged and swallowed so destruction of the surrounding
            // component carries on.
            log.warn("Could not shutdown the PAYG scheduler");
            log.debug("Original Exception", e);
        }
    }

    /**
     * Returns the first fire time reported by Quartz, or null when Quartz rejects the job or
     * trigger.
     */
    public Date schedule(Runnable runnable, int secondsAfterHour) {
        Trigger trigger = createTrigger(secondsAfterHour);
        JobDetail paygJob = createJob(runnable);


        try {
            return scheduler.scheduleJob(paygJob, trigger);
        } catch (SchedulerException e) {
            log.error("Could not schedule PAYG Heartbeat request: ", e);
            return null;
        }
    }

    private JobDetail createJob(Runnable runnable) {
        Map<String, Runnable> data = new HashMap<>();
        data.put(RUNNABLE, runnable);
        return JobBuilder.newJob(PaygCallbackJob.class)
                .withIdentity(runnable.getClass() + "payg_hourly_job")
                .setJobData(new JobDataMap(data))
                .build();
    }

    private Trigger createTrigger(int secondsAfterHour) {
        ScheduleBuilder schedule = createSchedule(secondsAfterHour);
        return TriggerBuilder.newTrigger().withSchedule(schedule).withIdentity("payg_hourly_trigger").build();
    }

    private ScheduleBuilder createSchedule(int secondsAfterHour) {

        try {
            CronExpression cronExpression = createCronExpression(secondsAfterHour);
            return CronScheduleBuilder.cronSchedule(cronExpression);
        } catch (ParseException e) {
            // Falls back to firing every hour counted from registration, which loses the requested
            // offset past the hour.
            log.error("Could not create a valid cron config. Falling back to hourly repetition.");
            log.debug("Original Exception: ", e);
            return SimpleScheduleBuilder.repeatHourlyForever();
        }
    }
    
    @VisibleForTesting
    CronExpression createCronExpression(int secondsAfterHour) throws ParseException {

        // toMinutes truncates and the modulo keeps the remainder, e.g. 90 gives minute 1 and
        // second 30, so the text is "30 1 * * * ?" and the job fires at hh:01:30. An input of 3600
        // gives minute 60, which is outside cron's 0–59 range, so parsing throws.
        long minutes = TimeUnit.SECONDS.toMinutes(secondsAfterHour);
        long seconds = secondsAfterHour % 60;

        // Fields are seconds, minutes, hours, day of month, month and day of week; Quartz needs
        // "?" in one of the two day fields when the other is "*".
        String cronExpression = "{s} {m} * * * ?";
        final String actualCronString = cronExpression.replace("{s}", seconds + "").replace("{m}", minutes + "");
        return new CronExpression(actualCronString);
    }


    /**
     * Holds no state of its own; everything it runs comes from the job data filled by createJob.
     */
    public static class PaygCallbackJob implements Job
    {

        @Override
        public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
            // The cast holds because createJob stores only a Runnable under this key.
            Runnable toExecute = (Runnable) jobExecutionContext.getJobDetail().getJobDataMap().get(RUNNABLE);
            toExecute.run();
        }

    }

}
