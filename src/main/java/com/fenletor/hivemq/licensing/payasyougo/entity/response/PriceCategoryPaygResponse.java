/*
 * Shared base for responses that report pricing. On top of PaygResponse it adds an optional
 * maximum price category, the price list and a validity status.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;

public abstract class PriceCategoryPaygResponse extends PaygResponse {

    @JsonProperty("maxPriceCategory")
    private Optional<String> maxPriceCategory;

    @JsonProperty("pricelist")
    private List<PricelistEntry> priceCategories;

    @JsonProperty("status")
    private ResponseStatus status;

    /**
     * Returns Optional.absent() instead of null when the field was never set, so callers can call
     * isPresent directly.
     */
    public Optional<String> getMaxPriceCategory() {
        if (maxPriceCategory == null) {
            return Optional.absent();
        }
        return maxPriceCategory;
    }

    public void setMaxPriceCategory(final Optional<String> maxPriceCategory) {
        this.maxPriceCategory = maxPriceCategory;
    }

    /**
     * A missing "pricelist" key gives an empty list. The JSON name differs from the field name.
     */
    public List<PricelistEntry> getPriceCategories() {
        if (priceCategories == null) {
            return Collections.emptyList();
        }
        return priceCategories;
    }

    public void setPriceCategories(final List<PricelistEntry> priceCategories) {
        this.priceCategories = priceCategories;
    }

    /**
     * Has no default, so this returns null when the response had no status.
     */
    public ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(final ResponseStatus status) {
        this.status = status;
    }
}
