/*
 * Scheduled task that on each run asks the service to drop buffered messages older than period
 * milliseconds.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap;

public class MasterNodeClientSessionsWatchDog implements Runnable{
    final MasterNodeClientSessionsService masterNodeClientSessionsService;
    final long period;

    public MasterNodeClientSessionsWatchDog(final MasterNodeClientSessionsService masterNodeClientSessionsService, final long period){
        this.masterNodeClientSessionsService = masterNodeClientSessionsService;
        this.period = period;
    }

    @Override
    public void run() {
        // With period 5000 and a clock of 100000, messages stamped 95000 or earlier are deleted.
        masterNodeClientSessionsService.deleteOldMessages(System.currentTimeMillis() - period);
    }
}
