/*
 * Returns an identifier stored in the injected Preferences node under the key hmqId. On the first
 * call it creates a random UUID and stores it, so later calls, and later runs backed by the same
 * node, return the same value.
 */
package com.fenletor.hivemq.jobs;

import com.fenletor.hivemq.ioc.annotations.HiveMQUpdate;
import com.google.common.base.Optional;

import java.util.UUID;
import java.util.prefs.Preferences;

import javax.inject.Inject;

public class HiveMQIdGenerator {

    public final Preferences preferences;

    @Inject
    public HiveMQIdGenerator(@HiveMQUpdate Preferences preferences){
        this.preferences = preferences;
    }

    public String getAndHandleUniqueID() {
        final Optional<String> savedValue = Optional.fromNullable(preferences.get("hmqId", null));
        if  (!savedValue.isPresent()) {
            final String uuid = UUID.randomUUID().toString();
            preferences.put("hmqId", uuid);
            return uuid;

        }
        return savedValue.get();
    }


}
