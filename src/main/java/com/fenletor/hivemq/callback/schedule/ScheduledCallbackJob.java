/*
 * Quartz job that runs one ScheduledCallback each time its trigger fires. It reads the callback
 * from the merged job data under CALLBACK_KEY, the key ScheduledCallbackExecutor uses when it
 * builds the job. An exception thrown by the callback is logged and does not reach Quartz.
 */
package com.fenletor.hivemq.callback.schedule;

import com.fenletor.hivemq.spi.callback.schedule.ScheduledCallback;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Quartz job running one {@link ScheduledCallback}, which it finds in its job data.
 */
public class ScheduledCallbackJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(ScheduledCallbackJob.class);

    static final String CALLBACK_KEY = "callback";

    @Override
    public void execute(final JobExecutionContext context) {
        final ScheduledCallback callback = (ScheduledCallback) context.getMergedJobDataMap().get(CALLBACK_KEY);
        try {
            callback.execute();
        } catch (final Exception e) {
            log.error("Scheduled callback {} failed", callback.getClass().getName(), e);
        }
    }
}
