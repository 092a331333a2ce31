package com.wellerix.headlamp;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * What the hooks run after an index build need: the HBase root directories of the HDFS service's
 * cluster and the service monitor to publish their sizes to, and the time of the build.
 */
public class PostIndexBuildHooksConfig {
  private final Map<String, String> hbaseServiceToRootDirMap;
  private final InetSocketAddress smonAddress;
  private volatile long indexTimestamp;

  /**
   * @param hbaseServiceToRootDirMap HBase service name -> its root directory in HDFS
   * @param smonAddress the service monitor, or null when the descriptor names none
   */
  public PostIndexBuildHooksConfig(Map<String, String> hbaseServiceToRootDirMap,
      InetSocketAddress smonAddress) {
    this.hbaseServiceToRootDirMap = hbaseServiceToRootDirMap;
    this.smonAddress = smonAddress;
  }

  public Map<String, String> getHbaseServiceToRootDirMap() {
    return hbaseServiceToRootDirMap;
  }

  public InetSocketAddress getSmonAddress() {
    return smonAddress;
  }

  /**
   * When the index build that runs the hooks began, in ms since the epoch.
   */
  public long getIndexTimestamp() {
    return indexTimestamp;
  }

  public void setIndexTimestamp(long indexTimestamp) {
    this.indexTimestamp = indexTimestamp;
  }
}
