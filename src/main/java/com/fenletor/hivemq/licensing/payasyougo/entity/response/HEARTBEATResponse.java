/*
 * Response to a HEARTBEAT request; it adds nothing to PriceCategoryPaygResponse.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.response;

public class HEARTBEATResponse extends PriceCategoryPaygResponse {
}
