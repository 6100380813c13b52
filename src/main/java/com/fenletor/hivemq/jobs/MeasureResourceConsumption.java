/*
 * Logs one line per run with the JVM's current heap size in megabytes. It adds the share of the
 * maximum heap when a limit is set, and the process CPU usage since the previous run. CPU usage
 * comes from two counters kept between runs, wall-clock nanoseconds and process CPU nanoseconds,
 * so each run's figure depends on the previous run. The fields are unsynchronized, so runs must
 * not overlap.
 */
package com.fenletor.hivemq.jobs;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job, which measures the resource consumption every specific time interval.
 * Measures Memory and CPU-Usage.
 * Writes these information to the Log
 *
 *
 */
public class MeasureResourceConsumption implements Runnable {

    /**
     * Zero means no baseline has been taken yet. getCpuUsage checks this to take its first sample.
     */
    private long lastSystemTime = 0;
    private long lastProcessCpuTime = 0;
    private final static Logger log = LoggerFactory.getLogger(MeasureResourceConsumption.class);

    @Override
    public void run() {
        // totalMemory is the heap currently reserved by the JVM, not the part in use. Integer
        // division floors it, so 268435456 bytes gives 256.
        final long memory = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        StringBuilder buf = new StringBuilder();
        buf.append("MEM: ");
        buf.append(memory);
        buf.append(" M");

        // The division is done on longs before the conversion to double, so the result is whole
        // megabytes. For example, 1073741823 bytes gives 1023.0.
        final double maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        final BigDecimal decMaxMemory = new BigDecimal(maxMemory).setScale(2, BigDecimal.ROUND_HALF_UP);

        // Print Maximum Memory if available
        if (Runtime.getRuntime().maxMemory() != Long.MAX_VALUE) {
            // Calculate memory consumption
            final BigDecimal memoryConsumptionInPercent = BigDecimal.valueOf(memory).divide(decMaxMemory, 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100.0)).setScale(2, BigDecimal.ROUND_HALF_UP);
            // This block runs only when maxMemory is not Long.MAX_VALUE, which the JVM reports
            // when there is no limit. The percent is reserved over max, divided to four decimals,
            // then multiplied by 100. For example, 256 over 1024.00 gives 0.2500, which becomes
            // 25.00.
            buf.append(" / ");
            buf.append(memoryConsumptionInPercent);
            buf.append(" % ");
            //append Maximum Memory
            buf.append("MaxMEM: ");
            buf.append(decMaxMemory);
            buf.append(" M ");
        }
        buf.append("Cpu: ");
        buf.append(getCpuUsage());
        buf.append("%");
        log.info(buf.toString());

    }

    /**
     * get Cpu usage
     *
     * @return Cpu usage in percent
     */
    private BigDecimal getCpuUsage() {
        // On the first call the baseline is taken just before the sample, so the first reported
        // usage covers only the moment between the two reads.
        if (lastSystemTime == 0) {
            baselineCounters();
        }

        long systemTime = System.nanoTime();
        long processCpuTime = 0;

        // getProcessCpuTime exists only on the com.sun.management variant of the bean. Where the
        // bean is not that type, the CPU time stays 0.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean) {
            processCpuTime = ((OperatingSystemMXBean) ManagementFactory
                    .getOperatingSystemMXBean()).getProcessCpuTime();
        }

        // Both deltas are in nanoseconds, so the ratio is the share of one core used. For example,
        // 500000000 ns of CPU over 1000000000 ns elapsed gives 0.5, reported as 50.00. With
        // several busy cores the value can exceed 100.
        double cpuUsage = (double) (processCpuTime - lastProcessCpuTime)
                / (systemTime - lastSystemTime);

        // The current samples become the baseline for the next run.
        lastSystemTime = systemTime;
        lastProcessCpuTime = processCpuTime;

        BigDecimal decCpuUsage = new BigDecimal(cpuUsage);

        decCpuUsage = decCpuUsage.multiply(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP);

        return decCpuUsage;
    }

    private void baselineCounters() {
        lastSystemTime = System.nanoTime();

        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean) {
            lastProcessCpuTime = ((OperatingSystemMXBean) ManagementFactory
                    .getOperatingSystemMXBean()).getProcessCpuTime();
        }

    }
}
