/*
 * Writes every pay-as-you-go request as one flat JSON object: four common fields first, then
 * fields chosen by the request's runtime class. Single requests add version, id and hashed MAC
 * fields, plus one price-category field for heartbeat, price-category-change or bye requests.
 * Batch requests add a "batched" array whose entries carry a relative time and the nested request.
 * The generator serializes each nested request again through whatever serializer the mapper holds
 * for its type.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.serialize;

import com.fenletor.hivemq.licensing.payasyougo.entity.request.AbstractPaygRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.BYEPaygRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.BatchPaygRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.HEARTBEATPaygRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.PRICECATEGORYCHANGEPaygRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.SinglePaygRequest;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class PaygRequestSerializer extends JsonSerializer<AbstractPaygRequest> {

    private static final DateTimeFormatter format = ISODateTimeFormat.dateTime();

    @Override
    public void serialize(final AbstractPaygRequest value, final JsonGenerator jgen, final SerializerProvider provider)
            throws IOException {
        jgen.writeStartObject();

        jgen.writeStringField("type", value.getType().getTypeString());
        jgen.writeStringField("apiKey", value.getApiKey());
        jgen.writeStringField("uuid", value.getUuid());
        // The timestamp is printed in ISO form with milliseconds and offset, the same shape
        // DateTimeDeserializer parses.
        jgen.writeStringField("timestamp", format.print(value.getTimestamp()));

        // A request that is neither single nor batch gets only the four common fields.
        if (value instanceof SinglePaygRequest) {
            final SinglePaygRequest singlePaygRequest = (SinglePaygRequest) value;

            jgen.writeStringField("hivemqVersion", singlePaygRequest.getVersion());
            jgen.writeStringField("hivemqId", singlePaygRequest.getHivemqId());
            jgen.writeStringField("hashedMacAddresses", singlePaygRequest.getHashedMacAddresses());

            // A single request of any other subclass stops after the three single-request fields.
            if (value instanceof HEARTBEATPaygRequest) {
                jgen.writeStringField("currentPriceCategory", ((HEARTBEATPaygRequest) value).getCurrentPriceCategory());
            } else if (value instanceof PRICECATEGORYCHANGEPaygRequest) {
                jgen.writeStringField("newPriceCategory", ((PRICECATEGORYCHANGEPaygRequest) value).getNewPriceCategory());
            } else if (value instanceof BYEPaygRequest) {
                jgen.writeStringField("lastPriceCategory", ((BYEPaygRequest) value).getLastPriceCategory());
            }
        } else if (value instanceof BatchPaygRequest) {
            final BatchPaygRequest batchedRequest = (BatchPaygRequest) value;

            jgen.writeArrayFieldStart("batched");

            for (final BatchPaygRequest.BatchedSinglePaygRequest batched : batchedRequest.getBatched()) {

                jgen.writeStartObject();
                jgen.writeNumberField("relativeTime", batched.getRelativeTime());
                // writeObjectField hands the nested request back to the generator's codec, so it
                // is written by the serializer registered for its type rather than inline here.
                jgen.writeObjectField("originalRequest", batched.getOriginalRequest());
                jgen.writeEndObject();
            }

            jgen.writeEndArray();
        }

        jgen.writeEndObject();

    }

    @Override
    public Class<AbstractPaygRequest> handledType() {
        return AbstractPaygRequest.class;
    }
}
