/*
 * Builds the request entities sent to the pay-as-you-go server. Each factory method stamps a fresh
 * random UUID and the current time, and all of them include the license API key. The hello, price
 * category change, heartbeat and bye requests also carry the product version, the installation id
 * and a hash of the machine's MAC addresses, and these values are fetched anew on every call
 * rather than held in fields. The batch request wraps already-built batchable requests and carries
 * only its own id, time and API key.
 */
package com.fenletor.hivemq.licensing.payasyougo.client;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.common.configuration.Meta;
import com.fenletor.hivemq.jobs.HiveMQIdGenerator;
import com.fenletor.hivemq.licensing.LicenseInformation;
import com.fenletor.hivemq.licensing.payasyougo.crypto.MacAddressHasher;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.BYEPaygRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.BatchPaygRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.BatchableRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.HEARTBEATPaygRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.HELLOPaygRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.PRICECATEGORYCHANGEPaygRequest;
import com.fenletor.hivemq.licensing.util.MacAddressService;
import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.inject.Inject;

import org.joda.time.DateTime;

/**
 * A factory class which creates requests to the pay-as-you-go server
 *
 */
public class PaygRequestCreator {

    private final MacAddressService macAddressService;
    private final LicenseInformation licenseInformation;
    private final HiveMQIdGenerator hiveMQIdGenerator;
    /**
     * Configuration metadata; its version goes into every request except the batch.
     */
    private final Meta meta;


    @Inject
    PaygRequestCreator(final MacAddressService macAddressService,
                               final LicenseInformation licenseInformation,
                               final Configurations configurations,
                               final HiveMQIdGenerator hiveMQIdGenerator) {
        this.macAddressService = macAddressService;
        this.licenseInformation = licenseInformation;
        this.hiveMQIdGenerator = hiveMQIdGenerator;
        this.meta = configurations.meta();
    }

    /**
     * Create a HELLO request to the pay-as-you-go service
     * @return
     */
    public HELLOPaygRequest createHelloRequest() {
        // A new UUID per call gives each message its own id, even when two requests carry
        // identical content.
        final String randomUUID = UUID.randomUUID().toString();
        final String apiKey = licenseInformation.getApiKey();
        // The id is requested from the generator on each call, so every request uses whatever it
        // currently returns.
        final String hivemqId = hiveMQIdGenerator.getAndHandleUniqueID();
        // Only the hash of the MAC address list is passed to the request; the raw addresses are
        // not.
        final String hashedMacAddresses = MacAddressHasher.hashMacAddresses(macAddressService.getMacAddresses());
        return new HELLOPaygRequest(randomUUID, DateTime.now(), apiKey, meta.getVersion(), hivemqId, hashedMacAddresses);
    }

    /**
     * Creates a new price category changed request
     * @param priceCategory
     * @return
     */
    public PRICECATEGORYCHANGEPaygRequest createPriceCategoryChangedRequest(final String priceCategory) {
        // Fails fast with a NullPointerException on a null category, before any lookups run.
        Preconditions.checkNotNull(priceCategory);
        final String randomUUID = UUID.randomUUID().toString();
        final String apiKey = licenseInformation.getApiKey();
        final String hivemqId = hiveMQIdGenerator.getAndHandleUniqueID();
        final String hashedMacAddresses = MacAddressHasher.hashMacAddresses(macAddressService.getMacAddresses());
        return new PRICECATEGORYCHANGEPaygRequest(randomUUID, DateTime.now(), apiKey, meta.getVersion(), hivemqId, hashedMacAddresses, priceCategory);

    }

    /**
     * Create a heartbeat request for a price category
     * @return
     */
    public HEARTBEATPaygRequest createHeartbeatRequest(final String priceCategory) {
        // Same null check as the category change request; a heartbeat differs from it only in the
        // entity type built.
        Preconditions.checkNotNull(priceCategory);
        final String randomUUID = UUID.randomUUID().toString();
        final String apiKey = licenseInformation.getApiKey();
        final String hivemqId = hiveMQIdGenerator.getAndHandleUniqueID();
        final String hashedMacAddresses = MacAddressHasher.hashMacAddresses(macAddressService.getMacAddresses());
        return new HEARTBEATPaygRequest(randomUUID, DateTime.now(), apiKey, meta.getVersion(), hivemqId, hashedMacAddresses, priceCategory);
    }

    /**
     * Create a batch of pay-as-you-go requests
     * @param batchPaygRequests
     * @return
     */
    public BatchPaygRequest createBatched(final Iterable<BatchableRequest> batchPaygRequests) {
        // Only null is rejected; an empty iterable still produces a batch request.
        Preconditions.checkNotNull(batchPaygRequests);
        final String randomUUID = UUID.randomUUID().toString();
        final String apiKey = licenseInformation.getApiKey();
        // The batch carries no version, installation id or MAC hash at its own level.
        return new BatchPaygRequest(randomUUID, DateTime.now(), apiKey, batchPaygRequests);
    }

    /**
     * Create a bye request object
     * @param priceCategory
     * @return
     */
    public BYEPaygRequest createByeRequest(String priceCategory) {
        Preconditions.checkNotNull(priceCategory);
        final String randomUUID = UUID.randomUUID().toString();
        final String apiKey = licenseInformation.getApiKey();
        final String hivemqId = hiveMQIdGenerator.getAndHandleUniqueID();
        final String hashedMacAddresses = MacAddressHasher.hashMacAddresses(macAddressService.getMacAddresses());
        // Built from the same fields as the heartbeat; only the entity type differs.
        return new BYEPaygRequest(randomUUID, DateTime.now(), apiKey, meta.getVersion(), hivemqId, hashedMacAddresses, priceCategory);
    }
}
