/*
 * Carries the data of one license in final fields. A BUILDER gathers the values through chained
 * with-methods, each of which sets one field and returns the same builder, and build() copies them
 * in one step into a new LicenseInformation. Changing the builder afterwards does not touch
 * objects already built, though reference values such as the LicenseLimitations are shared between
 * the builder and what it built. Values never set stay at the Java defaults of null, false or 0,
 * except the limitations and the type, which the builder fills in itself.
 */
package com.fenletor.hivemq.licensing;

import org.joda.time.DateTime;

/**
 * Immutable license information, built only through {@link BUILDER}. Without a license file the
 * type is NONE with the default {@link LicenseLimitations}.
 */
public final class LicenseInformation {

    /**
     * Shared like {@link LicenseLimitations#BUILDER}: values set on it stay for every later build.
     */
    public static final BUILDER BUILDER = new BUILDER();

    private final String id;
    private final DateTime creationDate;
    private final boolean siteLicense;
    private final boolean internetConnectionRequired;
    private final String licenseeCompany;
    private final String licenseeContact;
    private final String licenseeEmail;
    private final String vendorCompany;
    private final String vendorContact;
    private final String vendorEmail;
    private final String vendorWebsite;
    private final DateTime validityStart;
    private final DateTime validityEnd;
    /**
     * Kept as given; this class applies no unit or range to it, and it is 0 unless set.
     */
    private final int validityGracePeriod;
    private final boolean validityBreakAfterEnd;
    /**
     * Limits that apply to licenses other than PAYG; LicensingConnectionLimiter takes the total
     * connections and the warning threshold from it.
     */
    private final LicenseLimitations licenseLimitations;
    private final LicenseType licenseType;
    private final String apiKey;
    private final String accountUuid;
    private final long maxConnectionsOnStartup;

    /**
     * Only build() calls this constructor, so every instance comes from a builder, and each field
     * takes the builder's value at that moment, one to one.
     */
    private LicenseInformation(final BUILDER b) {
        this.id = b.id;
        this.creationDate = b.creationDate;
        this.siteLicense = b.siteLicense;
        this.internetConnectionRequired = b.internetConnectionRequired;
        this.licenseeCompany = b.licenseeCompany;
        this.licenseeContact = b.licenseeContact;
        this.licenseeEmail = b.licenseeEmail;
        this.vendorCompany = b.vendorCompany;
        this.vendorContact = b.vendorContact;
        this.vendorEmail = b.vendorEmail;
        this.vendorWebsite = b.vendorWebsite;
        this.validityStart = b.validityStart;
        this.validityEnd = b.validityEnd;
        this.validityGracePeriod = b.validityGracePeriod;
        this.validityBreakAfterEnd = b.validityBreakAfterEnd;
        this.licenseLimitations = b.licenseLimitations;
        this.licenseType = b.licenseType;
        this.apiKey = b.apiKey;
        this.accountUuid = b.accountUuid;
        this.maxConnectionsOnStartup = b.maxConnectionsOnStartup;
    }

    public String getId() {
        return id;
    }

    public boolean isSiteLicense() {
        return siteLicense;
    }

    public String getLicenseeCompany() {
        return licenseeCompany;
    }

    public DateTime getValidityStart() {
        return validityStart;
    }

    /**
     * Null for the NONE license made without a file, since the builder starts with no end date.
     */
    public DateTime getValidityEnd() {
        return validityEnd;
    }

    /**
     * Not null unless withLicenseLimitations was given null, because every builder starts with its
     * own default limitations.
     */
    public LicenseLimitations getLicenseLimitations() {
        return licenseLimitations;
    }

    /**
     * NONE unless the builder was given another type; the connection limiter removes itself for
     * PAYG and checks the limitations for every other type.
     */
    public LicenseType getLicenseType() {
        return licenseType;
    }

    public String getApiKey() {
        return apiKey;
    }

    public long getMaxConnectionsOnStartup() {
        return maxConnectionsOnStartup;
    }

    /**
     * Mutable builder. A new instance starts as NONE with the default limitations.
     */
    public static final class BUILDER {

        /**
         * Each field mirrors the same-named field of LicenseInformation and is copied unchanged by
         * build(); a with-method may be called any number of times, and the last value wins.
         */
        private String id;
        private DateTime creationDate;
        private boolean siteLicense;
        private boolean internetConnectionRequired;
        private String licenseeCompany;
        private String licenseeContact;
        private String licenseeEmail;
        private String vendorCompany;
        private String vendorContact;
        private String vendorEmail;
        private String vendorWebsite;
        private DateTime validityStart;
        private DateTime validityEnd;
        private int validityGracePeriod;
        private boolean validityBreakAfterEnd;
        /**
         * Each builder creates its own default limitations, so a license built without
         * withLicenseLimitations, such as the NONE license when no file exists, still carries a
         * total connection count that LicensingModule logs and the limiter enforces.
         */
        private LicenseLimitations licenseLimitations = new LicenseLimitations.BUILDER().build();
        /**
         * The mode without a license file starts here; any type other than PAYG makes the
         * connection limiter check the limitations.
         */
        private LicenseType licenseType = LicenseType.NONE;
        private String apiKey;
        private String accountUuid;
        private long maxConnectionsOnStartup;

        public BUILDER withId(final String id) {
            this.id = id;
            return this;
        }

        public BUILDER withCreationDate(final DateTime creationDate) {
            this.creationDate = creationDate;
            return this;
        }

        public BUILDER withSiteLicense(final boolean siteLicense) {
            this.siteLicense = siteLicense;
            return this;
        }

        public BUILDER withInternetConnectionRequired(final boolean internetConnectionRequired) {
            this.internetConnectionRequired = internetConnectionRequired;
            return this;
        }

        public BUILDER withLicenseeCompany(final String licenseeCompany) {
            this.licenseeCompany = licenseeCompany;
            return this;
        }

        public BUILDER withLicenseeContact(final String licenseeContact) {
            this.licenseeContact = licenseeContact;
            return this;
        }

        public BUILDER withLicenseeEmail(final String licenseeEmail) {
            this.licenseeEmail = licenseeEmail;
            return this;
        }

        public BUILDER withVendorCompany(final String vendorCompany) {
            this.vendorCompany = vendorCompany;
            return this;
        }

        public BUILDER withVendorContact(final String vendorContact) {
            this.vendorContact = vendorContact;
            return this;
        }

        public BUILDER withVendorEmail(final String vendorEmail) {
            this.vendorEmail = vendorEmail;
            return this;
        }

        public BUILDER withVendorWebsite(final String vendorWebsite) {
            this.vendorWebsite = vendorWebsite;
            return this;
        }

        public BUILDER withValidityStart(final DateTime validityStart) {
            this.validityStart = validityStart;
            return this;
        }

        public BUILDER withValidityEnd(final DateTime validityEnd) {
            this.validityEnd = validityEnd;
            return this;
        }

        public BUILDER withValidityGracePeriod(final int validityGracePeriod) {
            this.validityGracePeriod = validityGracePeriod;
            return this;
        }

        public BUILDER withValidityBreakAfterEnd(final boolean validityBreakAfterEnd) {
            this.validityBreakAfterEnd = validityBreakAfterEnd;
            return this;
        }

        /**
         * Replaces the default limitations; passing null leaves the built license without
         * limitations, and getLicenseLimitations then returns null.
         */
        public BUILDER withLicenseLimitations(final LicenseLimitations licenseLimitations) {
            this.licenseLimitations = licenseLimitations;
            return this;
        }

        public BUILDER withLicenseType(final LicenseType licenseType) {
            this.licenseType = licenseType;
            return this;
        }

        public BUILDER withApiKey(final String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public BUILDER withAccountUuid(final String accountUuid) {
            this.accountUuid = accountUuid;
            return this;
        }

        public BUILDER withMaxConnectionsOnStartup(final long maxConnectionsOnStartup) {
            this.maxConnectionsOnStartup = maxConnectionsOnStartup;
            return this;
        }

        /**
         * Each call returns a new instance with the current values, so one builder can produce
         * several licenses, each fixed at the values it had when built.
         */
        public LicenseInformation build() {
            return new LicenseInformation(this);
        }
    }
}
