/*
 * Its single method receives a HiveMQStatistics object and returns nothing, so listeners only read
 * it.
 */
package com.fenletor.hivemq.spi.callback.events.broker;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;

/**
 * Called periodically with the current statistics.
 */
public interface OnStatisticsUpdate extends Callback {

    void onStatisticsUpdate(HiveMQStatistics statistics);
}
