/*
 * Turns the properties of a decrypted license into a LicenseInformation object. create wraps the
 * property map in a Commons Configuration view and reads the fields that every license shares. It
 * then branches on the license type: CLASSIC reads its site-license flag, internet-connection
 * flag, grace period and limitation keys from the properties, while PAYG fixes those values in
 * code and reads an API key, an account UUID and a startup connection cap instead. Both branches
 * feed one builder chain. An absent required boolean or number key surfaces as
 * LicenseFileCorruptException.
 */
package com.fenletor.hivemq.licensing.factory;

import com.fenletor.hivemq.exceptions.license.LicenseFileCorruptException;
import com.fenletor.hivemq.licensing.LicenseContent;
import com.fenletor.hivemq.licensing.LicenseInformation;
import com.fenletor.hivemq.licensing.LicenseLimitations;
import com.fenletor.hivemq.licensing.LicenseType;

import java.util.NoSuchElementException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Creates the whole license information based on the {@link org.apache.commons.configuration.MapConfiguration}.
 */
public class LicenseInformationFactory {

    /**
     * Every date is parsed with the ISO date-time pattern (date, time with milliseconds, offset)
     * and converted to UTC. A value at 12:00 with offset +01:00 becomes 11:00 UTC. Joda formatters
     * are immutable, so one static instance can serve all calls.
     */
    private static final DateTimeFormatter formatter = ISODateTimeFormat.dateTime().withZoneUTC();

    /**
     * The license type must be CLASSIC or PAYG, otherwise this throws. The properties must hold
     * every key the matching branch reads.
     */
    public LicenseInformation create(final LicenseContent licenseContent) throws LicenseFileCorruptException {

        // The whole body sits in the try so that a missing key read in
        // getClassicLicenseLimitations is also translated by the catch below.
        try {
            // Commons Configuration getters without a default throw NoSuchElementException for a
            // missing boolean, int or long key; the catch relies on that.
            final Configuration configuration = new MapConfiguration(licenseContent.getProperties());

            final String id = configuration.getString("id");

            // The text must match the formatter's pattern. A mismatch makes parseDateTime throw
            // IllegalArgumentException, which the catch below does not translate.
            final DateTime creationDate = formatter.parseDateTime(configuration.getString("creationDate"));

            final String licenseeCompany = configuration.getString("licensee.company");
            final String licenseeContact = configuration.getString("licensee.contact");
            final String licenseeEmail = configuration.getString("licensee.email");

            final String vendorCompany = configuration.getString("vendor.company");
            final String vendorContact = configuration.getString("vendor.contact");
            final String vendorEmail = configuration.getString("vendor.email");
            final String vendorWebsite = configuration.getString("vendor.website");

            final DateTime validityStart = formatter.parseDateTime(configuration.getString("validity.start"));
            final DateTime validityEnd = formatter.parseDateTime(configuration.getString("validity.end"));
            // This flag is read for both license types, so every license file must contain it.
            final boolean breakAfterEnd = configuration.getBoolean("validity.breakafterend");

            boolean sitelicense;
            boolean internetConnectionRequired;
            int graceperiod;

            String accountUuid = null;
            String apiKey = null;
            // 1000 is kept only for CLASSIC licenses, whose properties are never asked for a
            // startup cap. PAYG replaces it with its required property. accountUuid and apiKey
            // likewise stay null for CLASSIC.
            long maxConnectionsOnStartup = 1000L;

            LicenseLimitations licenseLimitations;

            // Calling equals on the constant means a null type just fails both tests and reaches
            // the unknown-type branch, with no NullPointerException.
            if(LicenseType.CLASSIC.equals(licenseContent.getType())){
                sitelicense = configuration.getBoolean("sitelicense");
                internetConnectionRequired = configuration.getBoolean("internetconnection.required");
                graceperiod = configuration.getInt("validity.graceperiod");

                licenseLimitations = getClassicLicenseLimitations(configuration);
            } else if (LicenseType.PAYG.equals(licenseContent.getType())){

                // PAYG values are fixed in code and are not read from the properties. Any such
                // keys in a PAYG file are ignored.
                sitelicense = false;
                internetConnectionRequired = true;
                graceperiod = 0;

                licenseLimitations = getPaygLicenseLimitations();

                apiKey = configuration.getString("payg.apikey");
                accountUuid = configuration.getString("payg.accountuuid");
                // Unlike the string reads above, this getLong has no default. A PAYG file without
                // the key fails with LicenseFileCorruptException.
                maxConnectionsOnStartup = configuration.getLong("payg.maxconnectionsonstartup");
            } else {
                // This exception is not a NoSuchElementException, so it leaves the method
                // directly, untouched by the catch.
                throw new LicenseFileCorruptException("Unknown license type");
            }

            // Common fields come from the reads above and type-specific fields from the branch
            // taken. The type is copied straight from licenseContent.
            final LicenseInformation.BUILDER builder = LicenseInformation.BUILDER.withId(id)
                    .withCreationDate(creationDate)
                    .withSiteLicense(sitelicense)
                    .withInternetConnectionRequired(internetConnectionRequired)
                    .withLicenseeCompany(licenseeCompany)
                    .withLicenseeContact(licenseeContact)
                    .withLicenseeEmail(licenseeEmail)
                    .withVendorCompany(vendorCompany)
                    .withVendorContact(vendorContact)
                    .withVendorEmail(vendorEmail)
                    .withVendorWebsite(vendorWebsite)
                    .withValidityStart(validityStart)
                    .withValidityEnd(validityEnd)
                    .withValidityGracePeriod(graceperiod)
                    .withValidityBreakAfterEnd(breakAfterEnd)
                    .withLicenseLimitations(licenseLimitations)
                    .withLicenseType(licenseContent.getType())
                    .withApiKey(apiKey)
                    .withAccountUuid(accountUuid)
                    .withMaxConnectionsOnStartup(maxConnectionsOnStartup);

            return builder.build();
        } catch (NoSuchElementException nse){
            // The original exception is kept as the cause, so the missing key can still be traced.
            throw new LicenseFileCorruptException("License Information does not contain all required values", nse);
        }

    }

    /**
     * Builds the same constant limitations for every PAYG license: every numeric limit is 0, and
     * clustering, SSL, plugins and Graphite are allowed without the official-only plugin
     * restriction.
     */
    private LicenseLimitations getPaygLicenseLimitations() {
        return LicenseLimitations.BUILDER.withTotalConnections(0L)
                .withConnectionsWarnThreshold(0L)
                .withBandwidthKBsin(0L)
                .withBandwidthKBsout(0L)
                .withBandwidthPerDay(0L)
                .withBandwidthPerMonth(0L)
                .withBandwidthPerYear(0L)
                .withMqttMessagesInPerDay(0L)
                .withMqttMessagesInPerMonth(0L)
                .withMqttMessagesInPerYear(0L)
                .withMqttMessagesOutPerDay(0L)
                .withMqttMessagesOutPerMonth(0L)
                .withMqttMessagesOutPerYear(0L)
                .withMqttMessageSize(0L)
                .withClusterAllowed(true)
                .withClusterMaxMembers(0)
                .withSslAllowed(true)
                .withPluginsAllowed(true)
                .withOfficialPluginsAllowedOnly(false)
                .withMaxNumberOfPlugins(0)
                .withGraphiteAllowed(true)
                .build();
    }

    /**
     * Every limitation key is required, because no getter here has a default. The first missing
     * one throws NoSuchElementException, which create turns into LicenseFileCorruptException. A
     * value that cannot be converted to the requested type throws a conversion error instead,
     * which create does not catch.
     */
    private LicenseLimitations getClassicLicenseLimitations(Configuration configuration) {
        final long maxConnectionLimit = configuration.getLong("limitations.connections.total");
        final long limitationsWarnThreshold = configuration.getLong("limitations.connections.warnthreshold");

        final long bandwidthKbsIn = configuration.getLong("limitations.bandwidth.kbsin");
        final long bandwidthKbsOut = configuration.getLong("limitations.bandwidth.kbsout");

        final long bandwidthDay = configuration.getLong("limitations.bandwidth.day");
        final long bandwidthMonth = configuration.getLong("limitations.bandwidth.month");
        final long bandwidthYear = configuration.getLong("limitations.bandwidth.year");

        final long mqttMessagesInDay = configuration.getLong("limitations.mqtt.messages.in.day");
        final long mqttMessagesInMonth = configuration.getLong("limitations.mqtt.messages.in.month");
        final long mqttMessagesInYear = configuration.getLong("limitations.mqtt.messages.in.year");
        final long mqttMessagesOutDay = configuration.getLong("limitations.mqtt.messages.out.day");
        final long mqttMessagesOutMonth = configuration.getLong("limitations.mqtt.messages.out.month");
        final long mqttMessagesOutYear = configuration.getLong("limitations.mqtt.messages.out.year");

        final long mqttMessageSize = configuration.getLong("limitations.mqtt.maxmessagesize");

        final boolean clusterAllowed = configuration.getBoolean("limitations.cluster.allowed");
        final int maxClusterMembers = configuration.getInt("limitations.cluster.maxmembers");

        final boolean sslAllowed = configuration.getBoolean("limitations.sslAllowed");

        final boolean pluginsAllowed = configuration.getBoolean("limitations.plugins.allowed");
        final boolean onlyOfficialPlugins = configuration.getBoolean("limitations.plugins.onlyofficial");
        final int maxPlugins = configuration.getInt("limitations.plugins.maxplugins");

        final boolean graphiteAllowed = configuration.getBoolean("limitations.graphiteAllowed");

        // Each value read above goes to its matching builder setter, so the limitations mirror the
        // license file one to one.
        return LicenseLimitations.BUILDER.withTotalConnections(maxConnectionLimit)
                .withConnectionsWarnThreshold(limitationsWarnThreshold)
                .withBandwidthKBsin(bandwidthKbsIn)
                .withBandwidthKBsout(bandwidthKbsOut)
                .withBandwidthPerDay(bandwidthDay)
                .withBandwidthPerMonth(bandwidthMonth)
                .withBandwidthPerYear(bandwidthYear)
                .withMqttMessagesInPerDay(mqttMessagesInDay)
                .withMqttMessagesInPerMonth(mqttMessagesInMonth)
                .withMqttMessagesInPerYear(mqttMessagesInYear)
                .withMqttMessagesOutPerDay(mqttMessagesOutDay)
                .withMqttMessagesOutPerMonth(mqttMessagesOutMonth)
                .withMqttMessagesOutPerYear(mqttMessagesOutYear)
                .withMqttMessageSize(mqttMessageSize)
                .withClusterAllowed(clusterAllowed)
                .withClusterMaxMembers(maxClusterMembers)
                .withSslAllowed(sslAllowed)
                .withPluginsAllowed(pluginsAllowed)
                .withOfficialPluginsAllowedOnly(onlyOfficialPlugins)
                .withMaxNumberOfPlugins(maxPlugins)
                .withGraphiteAllowed(graphiteAllowed)
                .build();
    }
}
