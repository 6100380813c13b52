/*
 * Turns a JSON string into a Joda DateTime by parsing it as a full ISO timestamp and moving the
 * result into UTC. Text that fails to parse is logged as a warning and yields null instead of an
 * exception.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.serialize;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateTimeDeserializer extends JsonDeserializer<DateTime> {

    private static final Logger log = LoggerFactory.getLogger(DateTimeDeserializer.class);
    private static final DateTimeFormatter format = ISODateTimeFormat.dateTime();

    @Override
    public DateTime deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
        final String text = jp.getText();
        try {
            // withZone keeps the instant and only changes the zone used for field values, so an
            // input at offset +02:00 reads two hours earlier once in UTC.
            return format.parseDateTime(text).withZone(DateTimeZone.UTC);
        } catch (Exception e) {
            //ignore parse exceptions
            log.warn("An error occured while parsing the timestamp {}. Ignoring timestamp", text, e);
        }

        return null;
    }

    @Override
    public Class<?> handledType() {
        return DateTime.class;
    }
}
