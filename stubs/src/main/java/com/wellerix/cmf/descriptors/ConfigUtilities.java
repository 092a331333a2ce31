/*
 * Stand-in for the cluster manager's configuration helpers: finds the service monitor's firehose
 * address in the cluster descriptor.
 */
package com.wellerix.cmf.descriptors;

import java.net.InetSocketAddress;
import java.util.List;

public final class ConfigUtilities {
  private ConfigUtilities() {
  }

  /**
   * The firehose address (hostname, firehose_port) of the first SERVICEMONITOR role of the MGMT
   * service, or null when there is none.
   */
  public static InetSocketAddress getSMONAddress(ReadOnlyScmDescriptorPlus scm) {
    ReadOnlyServiceDescriptor mgmt = scm.findMgmtService();
    if (mgmt == null) {
      return null;
    }
    List<ReadOnlyRoleDescriptor> smons =
        ReadOnlyScmDescriptorPlus.getRolesByType(mgmt, "SERVICEMONITOR");
    if (smons.isEmpty() || smons.get(0).getConfig("firehose_port") == null) {
      return null;
    }
    ReadOnlyRoleDescriptor smon = smons.get(0);
    return new InetSocketAddress(smon.getHostname(),
        Integer.parseInt(smon.getConfig("firehose_port")));
  }
}
