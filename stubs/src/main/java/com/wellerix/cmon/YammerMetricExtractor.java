/*
 * Stand-in for the cluster manager's monitoring library (com.wellerix.cmon): reads the schema's
 * Yammer metrics of an entity type, the JVM gauges (as Yammer's VirtualMachineMetrics named them),
 * live from the running JVM.
 */
package com.wellerix.cmon;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.function.DoubleSupplier;

/**
 * Metrics read from the JVM's gauges.
 */
public final class YammerMetricExtractor {
  private static final Map<String, DoubleSupplier> JVM_GAUGES = ImmutableMap.of(
      "jvm.uptime", () -> ManagementFactory.getRuntimeMXBean().getUptime() / 1000d);

  /**
   * A schema metric and the gauge it is read from.
   */
  public static final class SchemaYammerMetric {
    private final MetricInfo info;
    private final DoubleSupplier gauge;

    SchemaYammerMetric(MetricInfo info, DoubleSupplier gauge) {
      this.info = info;
      this.gauge = gauge;
    }
  }

  private YammerMetricExtractor() {}

  /**
   * @return the Yammer metrics of the schema for the entity type, keyed by gauge name.
   * @throws UnsupportedOperationException for a gauge this JVM does not offer
   */
  public static Map<String, SchemaYammerMetric> loadMatchingMetricsFromSchema(
      MetricSchema schema, String entityType) {
    Map<String, SchemaYammerMetric> ret = Maps.newLinkedHashMap();
    for (MetricInfo info : schema.getMetrics()) {
      if (info.getSource() == MetricInfo.Source.YAMMER && entityType.equals(info.getEntityType())) {
        DoubleSupplier gauge = JVM_GAUGES.get(info.getSourceName());
        if (gauge == null) {
          throw new UnsupportedOperationException("No gauge " + info.getSourceName());
        }
        ret.put(info.getSourceName(), new SchemaYammerMetric(info, gauge));
      }
    }
    return ret;
  }

  /**
   * Reads the current values.
   */
  public static Map<MetricInfo, Double> lookupMetrics(Map<String, SchemaYammerMetric> metrics) {
    Map<MetricInfo, Double> ret = Maps.newLinkedHashMap();
    for (SchemaYammerMetric metric : metrics.values()) {
      ret.put(metric.info, metric.gauge.getAsDouble());
    }
    return ret;
  }
}
