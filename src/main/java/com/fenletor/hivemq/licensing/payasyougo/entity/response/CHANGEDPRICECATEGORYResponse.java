/*
 * Response to a price category change; it adds nothing to PriceCategoryPaygResponse.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.response;

public class CHANGEDPRICECATEGORYResponse extends PriceCategoryPaygResponse {
}
