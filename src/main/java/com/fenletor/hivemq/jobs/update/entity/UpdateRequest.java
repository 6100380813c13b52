package com.fenletor.hivemq.jobs.update.entity;

/**
 * Sent to the update server: the id of this installation and its version.
 */
public class UpdateRequest {

    private String id;
    private String version;

    public UpdateRequest() {
    }

    public UpdateRequest(final String id, final String version) {
        this.id = id;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }
}
