package com.fenletor.hivemq.spi.security;


/**
 * The data of a client whose credentials are checked.
 */
public interface ClientCredentialsData extends ClientData {

    /**
     * @return the username of the CONNECT message, or null
     */
    String getUsername();

    /**
     * @return the password of the CONNECT message, or null
     */
    String getPassword();
}
