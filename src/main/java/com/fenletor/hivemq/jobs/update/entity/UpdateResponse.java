package com.fenletor.hivemq.jobs.update.entity;

/**
 * The update server's answer: whether a newer version exists and the latest version.
 */
public class UpdateResponse {

    private boolean updateAvailable;
    private String latestVersion;

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(final boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(final String latestVersion) {
        this.latestVersion = latestVersion;
    }
}
