/*
 * Carries the full settings of one bridge: connection name, client id, start behaviour, timeouts,
 * session flags, optional notification topic, the remote addresses, the forwarded topic patterns
 * and the login. Every field is set through a plain setter with no validation. Identity rests on
 * the connection name alone, so hash-based sets and maps treat two bridges with the same name as
 * one entry whatever their other settings.
 */
package com.fenletor.hivemq.spi.bridge;

import java.util.List;
import java.util.Objects;

/**
 * A bridge to one or more remote brokers, identified by its connection name.
 */
public class Bridge {

    /**
     * The only field read by equals and hashCode; changing it while the bridge sits in a HashSet
     * or is a HashMap key leaves it filed under its old hash.
     */
    private String connectionName;
    private String clientId;
    private StartType startType;
    private int restartTimeout;
    private int keepAlive;
    private int idleTimeout;
    private boolean roundRobin;
    private boolean cleanSession;
    private boolean tryPrivate;
    private int threshold;
    private boolean notificationsEnabled;
    private Notification notification;
    /**
     * The setter stores the given list itself, not a copy, so later changes the caller makes to
     * that list show through getAddresses.
     */
    private List<Address> addresses;
    /**
     * Stored by reference in the same way as addresses.
     */
    private List<TopicPattern> topicPatterns;
    private String username;
    private String password;

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(final String connectionName) {
        this.connectionName = connectionName;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public StartType getStartType() {
        return startType;
    }

    public void setStartType(final StartType startType) {
        this.startType = startType;
    }

    public int getRestartTimeout() {
        return restartTimeout;
    }

    public void setRestartTimeout(final int restartTimeout) {
        this.restartTimeout = restartTimeout;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(final int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(final int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public boolean isRoundRobin() {
        return roundRobin;
    }

    public void setRoundRobin(final boolean roundRobin) {
        this.roundRobin = roundRobin;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(final boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public boolean isTryPrivate() {
        return tryPrivate;
    }

    public void setTryPrivate(final boolean tryPrivate) {
        this.tryPrivate = tryPrivate;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(final int threshold) {
        this.threshold = threshold;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(final boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(final Notification notification) {
        this.notification = notification;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(final List<Address> addresses) {
        this.addresses = addresses;
    }

    public List<TopicPattern> getTopicPatterns() {
        return topicPatterns;
    }

    public void setTopicPatterns(final List<TopicPattern> topicPatterns) {
        this.topicPatterns = topicPatterns;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * Bridges are equal when their connection names are.
     */
    @Override
    public boolean equals(final Object o) {
        // Identity shortcut before the field comparison.
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here; subclasses of Bridge
        // can also compare equal.
        if (!(o instanceof Bridge)) {
            return false;
        }
        // Objects.equals treats two null names as equal; for example two bridges both named "b1"
        // but with different client ids are equal.
        return Objects.equals(connectionName, ((Bridge) o).connectionName);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null name, matching equals, which counts two null names
        // as equal.
        return Objects.hashCode(connectionName);
    }
}
