/*
 * Stand-in for the maker's NameNodeConfigs (com.wellerix.enterprise.config, not available): what
 * the cluster descriptor tells of one NameNode role, for NameNodeConfigBuilder.
 */
package com.wellerix.enterprise.config;

/**
 * The addresses and fsimage transfer timeout of one NameNode.
 */
public class NameNodeConfigs {
  private final String host;
  private final int rpcPort;
  private final int httpPort;
  private final long dfsImageTimeoutMs;

  /**
   * @param nameService the nameservice of the NameNode, or null when it belongs to none; not kept,
   *          as callers group NameNodes by nameservice and hand it to NameNodeConfigBuilder
   */
  public NameNodeConfigs(String host, int rpcPort, int httpPort, String nameService,
      long dfsImageTimeoutMs) {
    this.host = host;
    this.rpcPort = rpcPort;
    this.httpPort = httpPort;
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
   * The NameNode's Kerberos principal: the descriptor gives none, so null.
   */
  public String getServerPrincipal() {
    return null;
  }
}
