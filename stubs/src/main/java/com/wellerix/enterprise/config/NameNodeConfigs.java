/*
 * Stand-in for the maker's NameNodeConfigs (com.wellerix.enterprise.config, not available): what
 * the cluster descriptor tells of one NameNode role, for NameNodeConfigBuilder.
 */
package com.wellerix.enterprise.config;

/**
 * The addresses, Kerberos principal and fsimage transfer timeout of one NameNode.
 */
public class NameNodeConfigs {
  private final String host;
  private final int rpcPort;
  private final int httpPort;
  private final String serverPrincipal;
  private final long dfsImageTimeoutMs;

  /**
   * @param serverPrincipal the NameNode's Kerberos principal, or null when none is known
   */
  public NameNodeConfigs(String host, int rpcPort, int httpPort, String serverPrincipal,
      long dfsImageTimeoutMs) {
    this.host = host;
    this.rpcPort = rpcPort;
    this.httpPort = httpPort;
    this.serverPrincipal = serverPrincipal;
    this.dfsImageTimeoutMs = dfsImageTimeoutMs;
  }

  public String getHost() {
    return host;
  }

  public int getRpcPort() {
    return rpcPort;
  }

  public int getHttpPort() {
    return httpPort;
  }

  public long getDfsImageTimeoutMs() {
    return dfsImageTimeoutMs;
  }

  /**
   * The NameNode's Kerberos principal, or null when none is known.
   */
  public String getServerPrincipal() {
    return serverPrincipal;
  }
}
