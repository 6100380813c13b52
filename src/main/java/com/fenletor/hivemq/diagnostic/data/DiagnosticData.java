/*
 * Builds the diagnostic text from two injected sections, HiveMQInformation and SystemInformation,
 * in a fixed order.
 */
package com.fenletor.hivemq.diagnostic.data;

import javax.inject.Inject;

/**
 * Joins the diagnostic sections into one text of "[key] = [value]" lines.
 */
public class DiagnosticData {

    private final HiveMQInformation hiveMQInformation;
    private final SystemInformation systemInformation;

    @Inject
    DiagnosticData(final HiveMQInformation hiveMQInformation, final SystemInformation systemInformation) {
        this.hiveMQInformation = hiveMQInformation;
        this.systemInformation = systemInformation;
    }

    /**
     * Puts the HiveMQ section first and the system section second; no separator is added between
     * them.
     */
    public String get() {
        return hiveMQInformation.getHiveMQInformation() + systemInformation.getSystemInformation();
    }
}
