/*
 * Holds cron expressions for scheduled callbacks: a fixed once-a-minute expression and a builder
 * for every-N-minutes expressions.
 */
package com.fenletor.hivemq.spi.callback.schedule;

import com.google.common.base.Preconditions;

import java.text.MessageFormat;

/**
 * Cron schedule expressions.
 */
public class ScheduleExpressions {

    public static final String ONCE_A_MINUTE = "0 0/1 * * * ?";

    public static String everyMinutes(int minutes){
        Preconditions.checkArgument(minutes > 0, "Only a number of minutes > 0 can be used for scheduling. %s was provided.", minutes);
        // For example, 5 gives "0 0/5 * * * ?"; the # pattern prints 1500 as "1500" rather than
        // the grouped "1,500".
        return MessageFormat.format("0 0/{0,number,#} * * * ?", minutes);
    }
}
