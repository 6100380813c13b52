/*
 * Turns pay-as-you-go response objects into a fixed-order text of newline-terminated lines, named
 * as HMAC input. The PaygResponse entry point picks an overload by runtime type, and any other
 * response type gets only the version, uuid and UTC timestamp. The HELLO and price-category forms
 * write shared header lines, then pass the same builder to addPriceLists, which appends one
 * comma-separated line per price list entry.
 */
package com.fenletor.hivemq.licensing.util;

import com.fenletor.hivemq.licensing.payasyougo.entity.response.HELLOPaygResponse;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.PaygResponse;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.PriceCategoryPaygResponse;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.PricelistEntry;

import org.joda.time.DateTimeZone;

public class HMACUtil {

    public static String generateHMACInput(PaygResponse paygResponse) {
        // HELLOPaygResponse is a subtype of PriceCategoryPaygResponse, since it is passed to
        // addPriceLists, so it must be tested first; otherwise HELLO responses would lose their
        // heartbeat delay line.
        if (paygResponse instanceof HELLOPaygResponse) {
            return generateHMACInput((HELLOPaygResponse) paygResponse);
        } else if (paygResponse instanceof PriceCategoryPaygResponse) {
            return generateHMACInput((PriceCategoryPaygResponse) paygResponse);
        } else {
            final StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append(paygResponse.getResponseVersion().getVersion()).append("\n");
            stringBuilder.append(paygResponse.getUuid()).append("\n");
            // Converting to UTC makes the same instant always print the same text, whatever zone
            // the timestamp was created in.
            stringBuilder.append(paygResponse.getTimestamp().withZone(DateTimeZone.UTC)).append("\n");

            return stringBuilder.toString();
        }
    }

    public static String generateHMACInput(HELLOPaygResponse paygResponse) {
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(paygResponse.getStatus()).append("\n");
        stringBuilder.append(paygResponse.getResponseVersion().getVersion()).append("\n");
        if (paygResponse.getMaxPriceCategory().isPresent()) {
            stringBuilder.append(paygResponse.getMaxPriceCategory().get()).append("\n");
        } else {
            // The cast selects append(String), which writes the literal text "null", so an absent
            // category still takes one line and the later lines keep their positions.
            stringBuilder.append((String) null).append("\n");
        }
        stringBuilder.append(paygResponse.getUuid()).append("\n");
        // Only the HELLO form carries the heartbeat delay, placed between uuid and timestamp; any
        // reordering changes every produced string.
        stringBuilder.append(paygResponse.getHeartbeatDelay()).append("\n");
        stringBuilder.append(paygResponse.getTimestamp().withZone(DateTimeZone.UTC)).append("\n");

        addPriceLists(paygResponse, stringBuilder);

        return stringBuilder.toString();
    }

    public static String generateHMACInput(PriceCategoryPaygResponse paygResponse) {
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(paygResponse.getStatus()).append("\n");
        stringBuilder.append(paygResponse.getResponseVersion().getVersion()).append("\n");
        if (paygResponse.getMaxPriceCategory().isPresent()) {
            stringBuilder.append(paygResponse.getMaxPriceCategory().get()).append("\n");
        } else {
            stringBuilder.append((String) null).append("\n");
        }
        stringBuilder.append(paygResponse.getUuid()).append("\n");
        stringBuilder.append(paygResponse.getTimestamp().withZone(DateTimeZone.UTC)).append("\n");

        addPriceLists(paygResponse, stringBuilder);

        return stringBuilder.toString();
    }

    private static void addPriceLists(final PriceCategoryPaygResponse paygResponse, final StringBuilder stringBuilder) {
        // A null list adds nothing, so the text ends after the timestamp line; an entry with from
        // 0, to 100, id 2 adds "0,100,2\n".
        if (paygResponse.getPriceCategories() != null) {
            for (final PricelistEntry priceCategory : paygResponse.getPriceCategories()) {
                stringBuilder.append(priceCategory.getFrom()).append(",");
                stringBuilder.append(priceCategory.getTo()).append(",");
                stringBuilder.append(priceCategory.getId()).append("\n");
            }
        }
    }

}
