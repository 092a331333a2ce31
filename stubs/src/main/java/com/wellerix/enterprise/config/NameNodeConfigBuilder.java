/*
 * Stand-in for the maker's NameNodeConfigBuilder (com.wellerix.enterprise.config, not available):
 * the Hadoop client settings that reach one NameNode, or the NameNodes of a nameservice through
 * Hadoop's ConfiguredFailoverProxyProvider.
 */
package com.wellerix.enterprise.config;

import com.google.common.collect.ImmutableMap;

import java.util.List;

/**
 * Builds Hadoop client settings from NameNodeConfigs.
 */
public class NameNodeConfigBuilder {
  private static final String FAILOVER_PROXY_PROVIDER =
      "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider";

  private NameNodeConfigBuilder() {
  }

  public static ImmutableMap<String, String> getConfig(boolean securityEnabled,
      String serverPrincipal, String nameService, List<NameNodeConfigs> nameNodes) {
    return getConfigBuilder(securityEnabled, serverPrincipal, nameService, nameNodes).build();
  }

  /**
   * @param nameService the nameservice, or null to reach the first NameNode directly
   */
  public static ImmutableMap.Builder<String, String> getConfigBuilder(boolean securityEnabled,
      String serverPrincipal, String nameService, List<NameNodeConfigs> nameNodes) {
    if (nameNodes.isEmpty()) {
      throw new IllegalArgumentException("No NameNode given");
    }
    ImmutableMap.Builder<String, String> b = ImmutableMap.builder();
    b.put("hadoop.security.authentication", securityEnabled ? "kerberos" : "simple");
    if (securityEnabled) {
      if (serverPrincipal == null) {
        throw new UnsupportedOperationException(
            "Security is enabled but no NameNode Kerberos principal is known");
      }
      b.put("dfs.namenode.kerberos.principal", serverPrincipal);
    }
    if (nameService == null) {
      NameNodeConfigs nn = nameNodes.get(0);
      b.put("fs.defaultFS", "hdfs://" + nn.getHost() + ":" + nn.getRpcPort());
      b.put("dfs.namenode.rpc-address", nn.getHost() + ":" + nn.getRpcPort());
      b.put("dfs.namenode.http-address", nn.getHost() + ":" + nn.getHttpPort());
      return b;
    }
    b.put("fs.defaultFS", "hdfs://" + nameService);
    b.put("dfs.nameservices", nameService);
    StringBuilder ids = new StringBuilder();
    for (int i = 0; i < nameNodes.size(); i++) {
      NameNodeConfigs nn = nameNodes.get(i);
      String id = "nn" + i;
      ids.append(i == 0 ? "" : ",").append(id);
      b.put("dfs.namenode.rpc-address." + nameService + "." + id,
          nn.getHost() + ":" + nn.getRpcPort());
      b.put("dfs.namenode.http-address." + nameService + "." + id,
          nn.getHost() + ":" + nn.getHttpPort());
    }
    b.put("dfs.ha.namenodes." + nameService, ids.toString());
    b.put("dfs.client.failover.proxy.provider." + nameService, FAILOVER_PROXY_PROVIDER);
    return b;
  }
}
