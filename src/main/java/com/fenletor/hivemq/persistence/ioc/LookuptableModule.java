/*
 * Exposes one subscription lookup table under two interfaces. The modifiable table is built from
 * ModifiableSubscriptionLookupTableImpl, and the read-only SubscriptionLookupTable is resolved
 * through it, so both interfaces yield the same object.
 */
package com.fenletor.hivemq.persistence.ioc;

import com.fenletor.hivemq.persistence.lookuptable.ModifiableSubscriptionLookupTable;
import com.fenletor.hivemq.persistence.lookuptable.ModifiableSubscriptionLookupTableImpl;
import com.fenletor.hivemq.persistence.lookuptable.SubscriptionLookupTable;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

public class LookuptableModule extends AbstractModule {

    @Override
    protected void configure() {

    }

    @Provides
    @Singleton
    public ModifiableSubscriptionLookupTable provideModifiableSubscriptionLookupTable(ModifiableSubscriptionLookupTableImpl modifiableSubscriptionLookupTableImpl){
        // @Singleton on this method caches the returned object, so every later request for the
        // modifiable table gets this first instance.
        return modifiableSubscriptionLookupTableImpl;
    }

    @Provides
    @Singleton
    public SubscriptionLookupTable provideSubscriptionLookupTable(ModifiableSubscriptionLookupTable modifiableSubscriptionLookupTable){
        return modifiableSubscriptionLookupTable;
    }
}
