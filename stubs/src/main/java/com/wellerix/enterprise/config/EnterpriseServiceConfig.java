/*
 * Stand-in for the maker's enterprise service configuration interface: where a server keeps its
 * Kerberos keytab and principal settings and its security resource.
 */
package com.wellerix.enterprise.config;

/**
 * Security settings of an enterprise server.
 */
public interface EnterpriseServiceConfig {
  /** The configuration key naming the Kerberos keytab file. */
  String getEnterpriseServiceKeytabFileKey();

  /** The configuration key naming the Kerberos principal. */
  String getEnterpriseServicePrincipalKey();

  /** The classpath resource (a Hadoop configuration file) with the security settings. */
  String getSecurityResourceName();

  boolean getSecurityEnabled();
}
