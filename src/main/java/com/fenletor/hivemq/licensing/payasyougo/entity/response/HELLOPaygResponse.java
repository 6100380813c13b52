/*
 * Response to a HELLO request that adds a heartbeat delay to the price-category fields.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HELLOPaygResponse extends PriceCategoryPaygResponse {

    @JsonProperty("heartbeatDelay")
    private Integer heartbeatDelay;

    /**
     * Returns 0 when the JSON had no heartbeatDelay or set it to null.
     */
    public Integer getHeartbeatDelay() {
        if (heartbeatDelay == null) {
            return 0;
        }
        return heartbeatDelay;
    }

    public void setHeartbeatDelay(final Integer heartbeatDelay) {
        this.heartbeatDelay = heartbeatDelay;
    }

}
