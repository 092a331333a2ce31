/*
 * Stand-in for the cluster manager's monitoring library (com.wellerix.cmon): the metric schema,
 * listing the metrics headlampd reports and where each is read.
 */
package com.wellerix.cmon;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * The metrics of the monitoring schema, by name.
 */
public final class MetricSchema {
  private static final MetricSchema CURRENT = new MetricSchema(ImmutableList.of(
      new MetricInfo("raw_size", MetricEnum.RAW_SIZE, MonitoringTypes.HTABLE_ENTITY_TYPE,
          MetricInfo.Source.CALLER, null, null),
      new MetricInfo("cm_time_since_last_fsimage_fetch",
          MetricEnum.CM_TIME_SINCE_LAST_FSIMAGE_FETCH, MonitoringTypes.HDFS_ENTITY_TYPE,
          MetricInfo.Source.CALLER, null, null),
      new MetricInfo("cm_time_since_last_fsimage_index",
          MetricEnum.CM_TIME_SINCE_LAST_FSIMAGE_INDEX, MonitoringTypes.HDFS_ENTITY_TYPE,
          MetricInfo.Source.CALLER, null, null),
      new MetricInfo("jvm_heap_used_bytes", MetricEnum.JVM_HEAP_USED_BYTES,
          MonitoringTypes.REPORTSMANAGER_ENTITY_TYPE, MetricInfo.Source.JMX,
          "java.lang:type=Memory", "HeapMemoryUsage.used"),
      new MetricInfo("jvm_thread_count", MetricEnum.JVM_THREAD_COUNT,
          MonitoringTypes.REPORTSMANAGER_ENTITY_TYPE, MetricInfo.Source.JMX,
          "java.lang:type=Threading", "ThreadCount"),
      new MetricInfo("jvm_uptime_seconds", MetricEnum.JVM_UPTIME_SECONDS,
          MonitoringTypes.REPORTSMANAGER_ENTITY_TYPE, MetricInfo.Source.YAMMER,
          "jvm.uptime", null)));

  private final Map<String, MetricInfo> metricsByName = Maps.newLinkedHashMap();

  private MetricSchema(List<MetricInfo> metrics) {
    for (MetricInfo metric : metrics) {
      metricsByName.put(metric.getName(), metric);
    }
  }

  public static MetricSchema getCurrentSchema() {
    return CURRENT;
  }

  /**
   * @return the metric of that name, or null when the schema has none.
   */
  public MetricInfo getMetricInfoByName(String name) {
    return metricsByName.get(name);
  }

  Iterable<MetricInfo> getMetrics() {
    return metricsByName.values();
  }
}
