/*
 * Stand-in for the cluster manager's version-neutral UserGroupInformation
 * (com.wellerix.cmf.cdhclient.common.security, the maker's library, not available): a thin
 * wrapper handing on to Hadoop's UserGroupInformation.
 */
package com.wellerix.cmf.cdhclient.common.security;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * A Hadoop user, on whose behalf actions run.
 */
public class UserGroupInformation {
  private final org.apache.hadoop.security.UserGroupInformation ugi;

  public UserGroupInformation(org.apache.hadoop.security.UserGroupInformation ugi) {
    this.ugi = ugi;
  }

  public <T> T doAs(PrivilegedExceptionAction<T> action)
      throws IOException, InterruptedException {
    return ugi.doAs(action);
  }
}
