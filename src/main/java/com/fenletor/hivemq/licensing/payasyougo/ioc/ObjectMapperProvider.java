/*
 * Builds the JSON mapper for pay-as-you-go traffic. Null properties are left out of the output,
 * request objects are written by PaygRequestSerializer and DateTime values are read by
 * DateTimeDeserializer. GuavaModule adds support for Guava types such as Optional.
 */
package com.fenletor.hivemq.licensing.payasyougo.ioc;

import com.fenletor.hivemq.licensing.payasyougo.entity.serialize.DateTimeDeserializer;
import com.fenletor.hivemq.licensing.payasyougo.entity.serialize.PaygRequestSerializer;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.guava.GuavaModule;

import javax.inject.Provider;

import org.joda.time.DateTime;

public class ObjectMapperProvider implements Provider<ObjectMapper> {


    @Override
    public ObjectMapper get() {
        final ObjectMapper objectMapper = new ObjectMapper();
        // This applies to bean properties only; PaygRequestSerializer writes its fields directly,
        // so its null values are not filtered by this setting.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        final SimpleModule customSerializersModule = new SimpleModule();
        customSerializersModule.addSerializer(new PaygRequestSerializer());
        customSerializersModule.addDeserializer(DateTime.class, new DateTimeDeserializer());
        customSerializersModule.addSerializer(new PaygRequestSerializer());
        objectMapper.registerModule(customSerializersModule);

        objectMapper.registerModule(new GuavaModule());

        return objectMapper;
    }
}
