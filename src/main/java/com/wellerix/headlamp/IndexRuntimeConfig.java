package com.wellerix.headlamp;

import com.wellerix.enterprise.config.NameNodeConfigs;

import java.util.List;

/**
 * What an index takes from the cluster descriptor for its HDFS service (or nameservice): security,
 * the superuser to act as, its NameNodes and the post-build hooks' settings.
 */
public class IndexRuntimeConfig {
  private final boolean securityEnabled;
  private final String superuser;
  private final List<NameNodeConfigs> nameNodeDetails;
  private final PostIndexBuildHooksConfig postIndexBuildHooksConfig;

  public IndexRuntimeConfig(boolean securityEnabled, String superuser,
      List<NameNodeConfigs> nameNodeDetails, PostIndexBuildHooksConfig postIndexBuildHooksConfig) {
    this.securityEnabled = securityEnabled;
    this.superuser = superuser;
    this.nameNodeDetails = nameNodeDetails;
    this.postIndexBuildHooksConfig = postIndexBuildHooksConfig;
  }

  public boolean isSecurityEnabled() {
    return securityEnabled;
  }

  public String getSuperuser() {
    return superuser;
  }

  public List<NameNodeConfigs> getNameNodeDetails() {
    return nameNodeDetails;
  }

  public PostIndexBuildHooksConfig getPostIndexBuildHooksConfig() {
    return postIndexBuildHooksConfig;
  }
}
