/*
 * Stand-in for the cluster manager's read-only cluster descriptor: every service of the JSON
 * cluster descriptor (format: stubs/conf/cluster.json and the README) that PollingScmProxy reads,
 * with lookups of services, roles and their configuration.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.enterprise.config.NameNodeConfigs;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A snapshot of the services the cluster manager manages.
 */
public class ReadOnlyScmDescriptorPlus {
  private final List<ReadOnlyServiceDescriptor> services;

  private ReadOnlyScmDescriptorPlus(List<ReadOnlyServiceDescriptor> services) {
    this.services = services;
  }

  /**
   * Builds a descriptor from the parsed JSON document {"services": [...]}.
   */
  public static ReadOnlyScmDescriptorPlus fromJson(JsonNode root) {
    ImmutableList.Builder<ReadOnlyServiceDescriptor> services = ImmutableList.builder();
    for (JsonNode s : required(root, "services")) {
      ImmutableList.Builder<ReadOnlyRoleDescriptor> roles = ImmutableList.builder();
      for (JsonNode r : s.path("roles")) {
        roles.add(new ReadOnlyRoleDescriptor(required(r, "name").asText(),
            required(r, "type").asText(), required(r, "hostname").asText(), config(r)));
      }
      services.add(new ReadOnlyServiceDescriptor(required(s, "name").asText(),
          required(s, "type").asText(),
          new ReadOnlyServiceDescriptor.Version(required(s, "version").asText()),
          required(s, "clusterId").asLong(), "STARTED".equals(s.path("serviceState").asText()),
          config(s), roles.build()));
    }
    return new ReadOnlyScmDescriptorPlus(services.build());
  }

  private static JsonNode required(JsonNode node, String field) {
    JsonNode value = node.get(field);
    if (value == null || value.isNull()) {
      throw new IllegalArgumentException("Cluster descriptor: missing \"" + field + "\" in "
          + node);
    }
    return value;
  }

  private static Map<String, String> config(JsonNode node) {
    ImmutableMap.Builder<String, String> config = ImmutableMap.builder();
    Iterator<Map.Entry<String, JsonNode>> it = node.path("config").fields();
    while (it.hasNext()) {
      Map.Entry<String, JsonNode> e = it.next();
      config.put(e.getKey(), e.getValue().asText());
    }
    return config.build();
  }

  /**
   * The running (STARTED) services of a type whose major version is at least minVersion; 0 takes
   * every version.
   */
  public List<ReadOnlyServiceDescriptor> getRunningServicesByTypeAndVersion(String serviceType,
      long minVersion) {
    List<ReadOnlyServiceDescriptor> ret = new ArrayList<ReadOnlyServiceDescriptor>();
    for (ReadOnlyServiceDescriptor s : services) {
      if (s.isRunning() && s.getServiceType().equals(serviceType)
          && s.getServiceVersion().major() >= minVersion) {
        ret.add(s);
      }
    }
    return ret;
  }

  /**
   * The value of a service's configuration key, or null when the service or the key is not in
   * the descriptor. The stand-in keeps no per-version defaults, so the version is not read.
   */
  public String getConfigForService(String serviceName, String serviceType,
      ReadOnlyServiceDescriptor.Version version, String key) {
    for (ReadOnlyServiceDescriptor s : services) {
      if (s.getName().equals(serviceName) && s.getServiceType().equals(serviceType)) {
        return s.getConfig(key);
      }
    }
    return null;
  }

  /**
   * The value of a role's configuration key, or null when the role or the key is not in the
   * descriptor.
   */
  public String getConfigForRole(String roleName, String serviceType, String roleType,
      ReadOnlyServiceDescriptor.Version version, String key) {
    for (ReadOnlyServiceDescriptor s : services) {
      if (!s.getServiceType().equals(serviceType)) {
        continue;
      }
      for (ReadOnlyRoleDescriptor r : s.getRoles()) {
        if (r.getName().equals(roleName) && r.getRoleType().equals(roleType)) {
          return r.getConfig(key);
        }
      }
    }
    return null;
  }

  /**
   * The address and settings of one NameNode, from its role configuration: namenode_port and
   * dfs_http_port are required; dfs_image_transfer_timeout is -1 when unset. The Kerberos
   * principal is the HDFS service's dfs_namenode_kerberos_principal, null when unset.
   */
  public NameNodeConfigs getNameNodeConfigs(ReadOnlyServiceDescriptor service,
      ReadOnlyRoleDescriptor nameNode) {
    String timeout = nameNode.getConfig("dfs_image_transfer_timeout");
    return new NameNodeConfigs(nameNode.getHostname(),
        Integer.parseInt(requiredConfig(nameNode, "namenode_port")),
        Integer.parseInt(requiredConfig(nameNode, "dfs_http_port")),
        service.getConfig("dfs_namenode_kerberos_principal"),
        timeout == null ? -1 : Long.parseLong(timeout));
  }

  private static String requiredConfig(ReadOnlyRoleDescriptor role, String key) {
    String value = role.getConfig(key);
    if (value == null) {
      throw new IllegalArgumentException("Role " + role.getName() + " has no " + key);
    }
    return value;
  }

  /** The roles of a service that have the given type. */
  public static List<ReadOnlyRoleDescriptor> getRolesByType(ReadOnlyServiceDescriptor service,
      String roleType) {
    List<ReadOnlyRoleDescriptor> ret = new ArrayList<ReadOnlyRoleDescriptor>();
    for (ReadOnlyRoleDescriptor r : service.getRoles()) {
      if (r.getRoleType().equals(roleType)) {
        ret.add(r);
      }
    }
    return ret;
  }

  /** The name under which a nameservice's metrics are kept: "service:nameservice". */
  public static String constructNameServiceTSIDName(String serviceName, String nameService) {
    return serviceName + ":" + nameService;
  }

  /** The management service (type MGMT), or null when the cluster has none. */
  public ReadOnlyServiceDescriptor findMgmtService() {
    for (ReadOnlyServiceDescriptor s : services) {
      if (s.getServiceType().equals("MGMT")) {
        return s;
      }
    }
    return null;
  }
}
