/*
 * Groups batchable requests into one BATCH request and stamps each with its age in seconds,
 * measured once when the batch is constructed.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.request;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class BatchPaygRequest extends AbstractPaygRequest {

    @JsonProperty("batched")
    List<BatchedSinglePaygRequest> batched;

    /**
     * A null iterable throws NullPointerException, and an empty one gives an empty list. Each
     * relativeTime is the whole seconds from the request's timestamp to now: a request stamped
     * 90.4 seconds ago gives 90, and a future timestamp gives a negative number.
     */
    public BatchPaygRequest(final String uuid, final DateTime timestamp, final String apiKey, final Iterable<BatchableRequest> batched) {
        super(PaygRequestType.BATCH, uuid, timestamp, apiKey);
        this.batched = new ArrayList<>();
        Preconditions.checkNotNull(batched);
        for (BatchableRequest request : batched) {
            int secondsSinceOriginalRequest = Seconds.secondsBetween(request.getTimestamp(), DateTime.now()).getSeconds();
            this.batched.add(new BatchedSinglePaygRequest(secondsSinceOriginalRequest, request));
        }
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<BatchedSinglePaygRequest> getBatched() {
        return batched;
    }

    /**
     * Non-static inner class, so each entry belongs to an enclosing batch; it pairs the original
     * request with its age in seconds.
     */
    public class BatchedSinglePaygRequest {

        @JsonProperty
        public long relativeTime;

        @JsonProperty
        public SinglePaygRequest originalRequest;

        public BatchedSinglePaygRequest(final long relativeTime, final SinglePaygRequest originalRequest) {
            this.relativeTime = relativeTime;
            this.originalRequest = originalRequest;
        }

        public long getRelativeTime() {
            return relativeTime;
        }

        public SinglePaygRequest getOriginalRequest() {
            return originalRequest;
        }
    }

}
