/*
 * Stand-in for the cluster manager's read-only service descriptor: one service (HDFS, HBASE,
 * MGMT...) of the JSON cluster descriptor that PollingScmProxy reads, with its roles.
 */
package com.wellerix.cmf.descriptors;

import java.util.List;
import java.util.Map;

/**
 * One service of a cluster: name, type, version, cluster, state, configuration and roles.
 */
public class ReadOnlyServiceDescriptor {
  private final String name;
  private final String serviceType;
  private final Version serviceVersion;
  private final Long clusterId;
  private final boolean running;
  private final Map<String, String> config;
  private final List<ReadOnlyRoleDescriptor> roles;

  ReadOnlyServiceDescriptor(String name, String serviceType, Version serviceVersion,
      Long clusterId, boolean running, Map<String, String> config,
      List<ReadOnlyRoleDescriptor> roles) {
    this.name = name;
    this.serviceType = serviceType;
    this.serviceVersion = serviceVersion;
    this.clusterId = clusterId;
    this.running = running;
    this.config = config;
    this.roles = roles;
  }

  public String getName() {
    return name;
  }

  public String getServiceType() {
    return serviceType;
  }

  public Version getServiceVersion() {
    return serviceVersion;
  }

  public Long getClusterId() {
    return clusterId;
  }

  boolean isRunning() {
    return running;
  }

  String getConfig(String key) {
    return config.get(key);
  }

  List<ReadOnlyRoleDescriptor> getRoles() {
    return roles;
  }

  /**
   * The release a service runs, parsed from a dotted version string such as "7.1.0".
   */
  public static final class Version {
    private final String text;
    private final int major;

    Version(String text) {
      this.text = text;
      // The leading number is the major release; a version without one is refused.
      this.major = Integer.parseInt(text.split("\\.", 2)[0]);
    }

    public int major() {
      return major;
    }

    @Override
    public String toString() {
      return text;
    }
  }
}
