/*
 * Stand-in for the maker's enterprise service exception: a failure to start or stop a service.
 */
package com.wellerix.enterprise;

/**
 * Thrown when an EnterpriseService cannot start or stop.
 */
public class EnterpriseServiceException extends Exception {
  public EnterpriseServiceException(Throwable cause) {
    super(cause);
  }
}
