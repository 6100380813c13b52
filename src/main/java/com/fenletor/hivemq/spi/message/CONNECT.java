/*
 * Mutable model of a client's connect request: identity, protocol version, session and keep-alive
 * settings, the optional will message, and the login. It extends Message, so it also carries the
 * duplicate, retain and QoS header flags, with QoS defaulting to AT_MOST_ONCE. All fields are set
 * through setters without validation, and the only non-default initial value is the protocol
 * version.
 */
package com.fenletor.hivemq.spi.message;

/**
 * A CONNECT packet. The protocol version defaults to MQTTv3_1.
 */
public class CONNECT extends Message {

    private String clientIdentifier;
    private ProtocolVersion protocolVersion = ProtocolVersion.MQTTv3_1;
    private boolean bridge;
    private boolean cleanSession;
    /**
     * Zero until set, like every int field here.
     */
    private int keepAliveTimer;
    /**
     * Each will field is stored on its own; setting willTopic or willMessage does not turn this
     * flag on, and clearing it does not reset them.
     */
    private boolean will;
    private String willTopic;
    private String willMessage;
    /**
     * Null until set, unlike the header QoS inherited from Message, which starts at AT_MOST_ONCE.
     */
    private QoS willQos;
    private boolean willRetain;
    /**
     * These two flags are independent of the username and password values; setting a username does
     * not set usernameRequired, so a reader must check both.
     */
    private boolean usernameRequired;
    private boolean passwordRequired;
    private String username;
    private String password;

    public String getClientIdentifier() {
        return clientIdentifier;
    }

    public void setClientIdentifier(final String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }

    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(final ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public boolean isBridge() {
        return bridge;
    }

    public void setBridge(final boolean bridge) {
        this.bridge = bridge;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(final boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public int getKeepAliveTimer() {
        return keepAliveTimer;
    }

    public void setKeepAliveTimer(final int keepAliveTimer) {
        this.keepAliveTimer = keepAliveTimer;
    }

    public boolean isWill() {
        return will;
    }

    public void setWill(final boolean will) {
        this.will = will;
    }

    public String getWillTopic() {
        return willTopic;
    }

    public void setWillTopic(final String willTopic) {
        this.willTopic = willTopic;
    }

    public String getWillMessage() {
        return willMessage;
    }

    public void setWillMessage(final String willMessage) {
        this.willMessage = willMessage;
    }

    public QoS getWillQos() {
        return willQos;
    }

    public void setWillQos(final QoS willQos) {
        this.willQos = willQos;
    }

    public boolean isWillRetain() {
        return willRetain;
    }

    public void setWillRetain(final boolean willRetain) {
        this.willRetain = willRetain;
    }

    public boolean isUsernameRequired() {
        return usernameRequired;
    }

    public void setUsernameRequired(final boolean usernameRequired) {
        this.usernameRequired = usernameRequired;
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    public void setPasswordRequired(final boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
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
}
