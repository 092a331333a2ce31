/*
 * Stand-in for the cluster manager's read-only role descriptor: one role (a process such as a
 * NameNode) of a service in the JSON cluster descriptor that PollingScmProxy reads.
 */
package com.wellerix.cmf.descriptors;

import java.util.Map;

/**
 * One role of a service: its name, type, host and configuration.
 */
public class ReadOnlyRoleDescriptor {
  private final String name;
  private final String roleType;
  private final String hostname;
  private final Map<String, String> config;

  ReadOnlyRoleDescriptor(String name, String roleType, String hostname,
      Map<String, String> config) {
    this.name = name;
    this.roleType = roleType;
    this.hostname = hostname;
    this.config = config;
  }

  public String getName() {
    return name;
  }

  public String getRoleType() {
    return roleType;
  }

  String getHostname() {
    return hostname;
  }

  /** The role's configuration value for key, or null when the descriptor gives none. */
  String getConfig(String key) {
    return config.get(key);
  }
}
