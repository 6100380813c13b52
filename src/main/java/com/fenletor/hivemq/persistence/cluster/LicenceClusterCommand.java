/*
 * Immutable carrier of one licence id, broadcast to all nodes through the group connection.
 */
package com.fenletor.hivemq.persistence.cluster;

public class LicenceClusterCommand {
    private final String licenceId;

    public LicenceClusterCommand(String licenceId) {
        this.licenceId = licenceId;
    }

    public String getLicenceId() {
        return licenceId;
    }
}
