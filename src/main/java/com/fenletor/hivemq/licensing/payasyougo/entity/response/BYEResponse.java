/*
 * Response to a BYE request; it carries only the base fields and no price data.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.response;

public class BYEResponse extends PaygResponse {
}
