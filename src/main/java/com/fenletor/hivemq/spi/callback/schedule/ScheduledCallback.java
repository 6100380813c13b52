package com.fenletor.hivemq.spi.callback.schedule;

import com.fenletor.hivemq.spi.callback.Callback;

/**
 * A callback the broker runs on a schedule. Once added to the CallbackRegistry, {@link #execute()}
 * runs each time the Quartz cron expression of {@link #cronExpression()} fires (see
 * {@link ScheduleExpressions}).
 */
public interface ScheduledCallback extends Callback {

    void execute();

    String cronExpression();
}
