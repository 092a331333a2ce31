/*
 * Stand-in for the cluster manager's monitoring library (com.wellerix.cmon): the entity types that
 * metrics of the MetricSchema belong to.
 */
package com.wellerix.cmon;

/**
 * Names of the monitored entity types.
 */
public final class MonitoringTypes {
  /** The headlamp role (REPORTSMANAGER) itself. */
  public static final String REPORTSMANAGER_ENTITY_TYPE = "REPORTSMANAGER";
  /** An HDFS service or nameservice. */
  public static final String HDFS_ENTITY_TYPE = "HDFS";
  /** An HBase table. */
  public static final String HTABLE_ENTITY_TYPE = "HTABLE";

  private MonitoringTypes() {}
}
