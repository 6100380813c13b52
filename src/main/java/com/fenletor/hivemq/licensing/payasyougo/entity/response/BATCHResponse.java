/*
 * Response to a BATCH request; it carries only the inherited price-category fields.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.response;

public class BATCHResponse extends PriceCategoryPaygResponse {
}
