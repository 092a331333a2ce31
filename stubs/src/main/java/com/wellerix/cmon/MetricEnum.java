/*
 * Stand-in for the cluster manager's monitoring library (com.wellerix.cmon): the metrics headlampd
 * sends to the service monitor, each with the unique id it travels under.
 */
package com.wellerix.cmon;

/**
 * Metrics known to the service monitor.
 */
public enum MetricEnum {
  /** Bytes of an HBase table times their replication. */
  RAW_SIZE(1001),
  /** Seconds since headlamp last fetched the fsimage of an HDFS service. */
  CM_TIME_SINCE_LAST_FSIMAGE_FETCH(1002),
  /** Seconds since headlamp last indexed the fsimage of an HDFS service. */
  CM_TIME_SINCE_LAST_FSIMAGE_INDEX(1003),
  /** Heap bytes in use by the role's JVM. */
  JVM_HEAP_USED_BYTES(1004),
  /** Live threads of the role's JVM. */
  JVM_THREAD_COUNT(1005),
  /** Seconds the role's JVM has been up. */
  JVM_UPTIME_SECONDS(1006);

  private final int uniqueMetricId;

  MetricEnum(int uniqueMetricId) {
    this.uniqueMetricId = uniqueMetricId;
  }

  public int getUniqueMetricId() {
    return uniqueMetricId;
  }
}
