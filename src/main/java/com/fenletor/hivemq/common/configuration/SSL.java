/*
 * Holds the settings for MQTT over TLS/SSL. Governator's @Configuration binds each field to the
 * property key it names, and the field's initializer is the value used when that key is absent.
 * Bean Validation constraints on the fields and on getSslProtocol reject bad values. Every getter
 * but one returns its field as bound. getSslProtocol also checks that the JVM can build an
 * SSLContext for the configured protocol.
 */
package com.fenletor.hivemq.common.configuration;

import com.fenletor.hivemq.util.validator.annotation.FilePathValid;
import com.netflix.governator.annotations.Configuration;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.validation.Valid;
import javax.validation.ValidationException;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.Pattern;

public class SSL {

    public static final String SSL_CLIENT_AUTH_NONE = "none";
    public static final String SSL_CLIENT_AUTH_OPTIONAL = "optional";
    public static final String SSL_CLIENT_AUTH_REQUIRED = "required";


    /**
     * Package-private, so only code in this package can create the instance that the configuration
     * values are bound into.
     */
    SSL() {
    }

    @Configuration(value="ssl.ipAddress", documentation = "The IP address on MQTT over TLS/SSL will be bound")
    private String sslIpAddress = "0.0.0.0";

    @Configuration(value = "ssl.enabled", documentation = "Enables or disables SSL support", ignoreTypeMismatch = true)
    private boolean sslEnabled = false;

    /**
     * 1 to 65535 is the TCP port range with 0 excluded, so a wildcard port cannot be configured
     * here.
     */
    @Configuration(value = "ssl.port", documentation = "The port where HiveMQ will expect SSL encrypted connections")
    @Min(1)
    @Max(65535)
    private int sslPort = 8883;

    @Configuration(value= "ssl.clientAuthenticationMode",
            documentation = "Sets the client authentication mode. Allowed values are: none, optional and required")
    @Pattern(regexp = "(none|optional|required)",
            message = "SSL client authentication mode must be either none, optional or required")
    private String sslClientAuthenticationMode = SSL_CLIENT_AUTH_NONE;

    @Configuration(value= "ssl.applicationClientAuthentication",
            documentation = "Enables or disables SSL client certificate authentication on the application layer. " +
                    "This does NOT affect transport client authentication. Essentially this enables HiveMQ plugins " +
                    "to provide permissions for users with specific client certificates.")
    private boolean sslApplicationClientAuthentication = false;

    @Configuration(value= "ssl.handshakeTimeout",
            documentation = "The timeout for a SSL handshake. All clients which need longer for a handshake than" +
                    " the specified timeout will be disconnected." +
                    "If not specified, no timeout is set.", ignoreTypeMismatch = true)
    @Min(0)
    private long sslHandshakeTimeout = 0;

    @Configuration(value = "truststore.location", documentation = "The location of the trust store")
    @FilePathValid
    private String trustStoreLocation = "";


    @Configuration(value = "truststore.password", documentation = "The password for the truststore. Defaults to no password.")
    private String trustStorePassword = "";

    @Configuration(value = "keystore.location", documentation = "The location of the servers key store")
    @FilePathValid
    private String keyStoreLocation = "";

    @Configuration(value = "keystore.password", documentation = "The password for the keystore of the server. Defaults to no password")
    private String keyStorePassword = "";

    @Configuration(value = "ssl.hybridMode", documentation = "If the hybrid mode is enabled and SSL is activated, " +
            "SSL and standard TCP connections are supported simultaneously ", ignoreTypeMismatch = true)
    private boolean hybridMode = false;

    @Configuration(value = "ssl.protocol", documentation = "The cryptographic protocol which should be used" +
            " for the secure communication between HiveMQ and its clients. Defaults to TLS.")

    private String sslProtocol = "TLS";

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public int getSslPort() {
        return sslPort;
    }

    public String getSslClientAuthenticationMode() {
        return sslClientAuthenticationMode;
    }

    public String getTrustStoreLocation() {
        return trustStoreLocation;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public long getSslHandshakeTimeout() {
        return sslHandshakeTimeout;
    }

    public String getKeyStoreLocation() {
        return keyStoreLocation;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public boolean isSslApplicationClientAuthentication() {
        return sslApplicationClientAuthentication;
    }

    public boolean isHybridMode() {
        return hybridMode;
    }

    public String getSslIpAddress() {
        return sslIpAddress;
    }


    /**
     * The protocol has no declarative constraint, so this getter validates on each call. Callers
     * get either a name the JVM can build an SSLContext for or an exception.
     */
    @Valid
    public String getSslProtocol(){
        try{
            // The created context is discarded because the call only serves as an existence check.
            // For the default TLS it succeeds, and sslProtocol is returned unchanged.
            SSLContext.getInstance(sslProtocol);
        }catch (NoSuchAlgorithmException e) {
            // Wrapping the failure makes an unsupported protocol name surface like any other
            // configuration constraint failure, with the NoSuchAlgorithmException kept as the
            // cause.
            throw new ValidationException(e);
        }
        return sslProtocol;
    }
}
