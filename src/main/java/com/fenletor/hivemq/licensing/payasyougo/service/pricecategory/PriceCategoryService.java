/*
 * Tracks which price category the current MQTT connection count falls into, using a range map from
 * connection intervals to category IDs loaded from the PAYG price list. A callback on the
 * connection counter looks up the category on each change. When the category differs, it schedules
 * one change request after a short delay, and changes inside that delay are merged into the
 * pending request. Until replacePriceCategories has loaded a list, the callback does nothing and
 * setMaxPriceCategory finds no match. A read-write lock guards the range map and maxConnections,
 * while the pending-request bookkeeping uses atomics.
 */
package com.fenletor.hivemq.licensing.payasyougo.service.pricecategory;

import com.fenletor.hivemq.handler.statistics.connections.MQTTConnectionCounter;
import com.fenletor.hivemq.ioc.annotations.PayAsYouGo;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.PricelistEntry;
import com.fenletor.hivemq.licensing.payasyougo.service.PaygService;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PriceCategoryService {

    /**
     * Delay in milliseconds between the first category change and the request that reports it.
     */
    public static final int REQUEST_DELAY = 1000;
    /**
     * Sentinel category used before any list is loaded and after each pending request is sent.
     */
    public static final String NO_PRICE_LIST = "NO_PRICE_LIST";
    private static final Logger log = LoggerFactory.getLogger(PriceCategoryService.class);

    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * Closed connection-count ranges mapped to category IDs. Putting a range that overlaps an
     * earlier one replaces the overlapped part.
     */
    private final RangeMap<Long, String> ranges = TreeRangeMap.create();

    private final MQTTConnectionCounter connectionCounter;

    private final PaygService paygService;
    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * Connection cap derived from the maximum category. Long.MAX_VALUE means no cap until
     * setMaxPriceCategory finds a matching ID.
     */
    private Long maxConnections = Long.MAX_VALUE;

    private final AtomicReference<String> currentPriceCategory = new AtomicReference<>(NO_PRICE_LIST);
    private final AtomicBoolean requestScheduleStarted = new AtomicBoolean(false);
    /**
     * Highest connection count that caused a category change since the last request was sent. It
     * selects which category that request carries.
     */
    private final AtomicReference<Long> maxNewValue = new AtomicReference<>(0L);
    private final AtomicReference<String> maxNewPriceCategory = new AtomicReference<>(NO_PRICE_LIST);

    @Inject
    public PriceCategoryService(MQTTConnectionCounter connectionCounter, PaygService paygService,
                                @PayAsYouGo ScheduledExecutorService scheduledExecutorService) {
        this.connectionCounter = connectionCounter;
        this.paygService = paygService;
        this.scheduledExecutorService = scheduledExecutorService;
    }

    @PostConstruct
    public void postConstruct() {
        // Runs on every change of the connection count. It reads the range map under the read lock
        // and updates the atomics without holding it.
        connectionCounter.addCallback(new MQTTConnectionCounter.Callback() {
            @Override
            public void connectionsChanged(long newValue) {

                // Above the maximum allowed connections => do nothing
                if (maxConnections < newValue) {
                    return;
                }

                final String newPriceCategory;
                readWriteLock.readLock().lock();
                try {

                    // If there are no price category entries, we didn't get a price list from the PAYG server
                    if (ranges.asMapOfRanges().isEmpty()) {
                        return;
                    }
                    // Returns null when the count lies in a gap or outside all ranges. For
                    // example, entries [0,100] and [200,500] give null for 150.
                    newPriceCategory = ranges.get(newValue);
                } finally {
                    readWriteLock.readLock().unlock();
                }

                if (newPriceCategory == null) {
                    log.warn("Could not find price category entry for value {}", newValue);
                }

                // Changed price category?
                if (newPriceCategory != null && !currentPriceCategory.get().equals(newPriceCategory)) {
                    log.info("HiveMQ changed its price category to {}, {} clients are currently connected", newPriceCategory, newValue);
                    currentPriceCategory.set(newPriceCategory);
                    // With [0,100] as A and [101,500] as B, a rise to 120 (B) followed by a drop
                    // to 90 (A) within the delay keeps 120 as the maximum. The request therefore
                    // reports B.
                    if (maxNewValue.get() < newValue) {
                        maxNewValue.set(newValue);
                        maxNewPriceCategory.set(newPriceCategory);
                    }
                } else {
                    return;
                }

                // Scheduled request but not started yet.
                if (!requestScheduleStarted.get()) {
                    requestScheduleStarted.set(true);

                    // Wait a small amount of time before sending the change request
                    scheduledExecutorService.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the maximum category when the task runs, not when it was
                            // scheduled, so every change in the window counts.
                            paygService.sendPriceCategoryChangedRequest(maxNewPriceCategory.get());

                            // Reset to default values
                            requestScheduleStarted.set(false);
                            maxNewValue.set(0L);
                            maxNewPriceCategory.set(NO_PRICE_LIST);
                        }
                    }, REQUEST_DELAY, TimeUnit.MILLISECONDS);
                }
            }
        });
    }

    /**
     * Replace or initially fill the price category list.
     * This sets the current price category, too.
     *
     * @param priceCategoryEntries the pricelist from the PAYG server
     */
    public void replacePriceCategories(List<PricelistEntry> priceCategoryEntries) {
        if (priceCategoryEntries == null) {
            log.error("An invalid response was received by the PAYG server. No price lists were sent.");
        } else {
            log.debug("Received new pricelists. Replacing old.");
            readWriteLock.writeLock().lock();
            try {
                // Cleared first so ranges from an older list cannot survive the replacement.
                ranges.clear();
                for (PricelistEntry pricelistEntry : priceCategoryEntries) {
                    ranges.put(Range.closed(pricelistEntry.getFrom(), pricelistEntry.getTo()), pricelistEntry.getId());
                }

                //set current price category
                final long currentConnections = connectionCounter.getCurrentConnections();
                // Looked up against the new ranges. The result is null when the current count lies
                // outside every listed range.
                final String newPriceCategory = ranges.get(currentConnections);
                currentPriceCategory.set(newPriceCategory);
                log.info("HiveMQ changed its price category to {}, {} clients are currently connected", newPriceCategory, currentConnections);
                // Sent immediately, bypassing the delayed schedule, while the write lock is still
                // held.
                paygService.sendPriceCategoryChangedRequest(newPriceCategory);
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }
    }

    /**
     * Set the maximum price category the HiveMQ installation is allowed to reach.
     *
     * @param maxPriceCategory the maximum price category for the server to reach as a string.
     */
    public void setMaxPriceCategory(String maxPriceCategory) {
        readWriteLock.writeLock().lock();
        try {
            // Ranges are visited in ascending order and the first entry with a matching ID wins.
            // An ID mapped to [101,500] caps connections at 500.
            for (Map.Entry<Range<Long>, String> rangeStringEntry : ranges.asMapOfRanges().entrySet()) {
                // maxPriceCategory must not be null, since equals is called on it.
                if (maxPriceCategory.equals(rangeStringEntry.getValue())) {
                    maxConnections = rangeStringEntry.getKey().upperEndpoint();
                    log.info("Maximum allowed price category is {} with at most {} connections", maxPriceCategory, maxConnections);
                    return;
                }
            }
            // No match, including when no list is loaded, resets the cap to unlimited.
            log.warn("No maximum price category with ID {} found.", maxPriceCategory);
            maxConnections = Long.MAX_VALUE;
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * True once a non-empty price list has been loaded.
     */
    public boolean hasPriceCategoryList() {
        readWriteLock.readLock().lock();
        try {
            return ranges.asMapOfRanges().size() > 0;
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    public long getMaxConnections() {
        readWriteLock.readLock().lock();
        try {
            // Read under the lock because setMaxPriceCategory writes the field while holding the
            // write lock.
            return maxConnections;
        } finally {
            readWriteLock.readLock().unlock();
        }

    }

    public String getCurrentPriceCategory() {
        return currentPriceCategory.get();
    }

    /**
     * Returns the live atomic, not a copy, so callers see the pending request's category as it
     * changes.
     */
    public AtomicReference<String> getMaxNewPriceCategory() {
        return maxNewPriceCategory;
    }

    /**
     * Returns the live flag that tells whether a change request is currently waiting to be sent.
     */
    public AtomicBoolean getRequestScheduleStarted() {
        return requestScheduleStarted;
    }
}
