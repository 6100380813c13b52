package com.fenletor.hivemq.rest.response.types;

import com.google.common.base.Optional;

import javax.ws.rs.core.Response;

/**
 * <strong>Remember, since I am immutable, that if:</strong>
 * <ul>
 * <li>{@link #response} is a mutable object, the object can still change state by calling methods on it!</li>
 * </ul>
 */
public class ResponseResponseType extends JAXRSResponseType {

  private Response response;

  public ResponseResponseType(Response response) {
    this.response = response;
  }

  /**
   * The response may be null; callers get an empty Optional then.
   */
  public Optional<Response> getResponse() {
    return Optional.fromNullable(response);
  }
}
