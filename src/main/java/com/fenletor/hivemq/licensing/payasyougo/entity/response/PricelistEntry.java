package com.fenletor.hivemq.licensing.payasyougo.entity.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One price category of the pay-as-you-go price list: the connection range from..to (inclusive)
 * and the id of the category.
 */
public class PricelistEntry implements Serializable {

    @JsonProperty("from")
    private Long from;

    @JsonProperty("to")
    private Long to;

    @JsonProperty("id")
    private String id;

    public Long getFrom() {
        return from;
    }

    public Long getTo() {
        return to;
    }

    public String getId() {
        return id;
    }
}
