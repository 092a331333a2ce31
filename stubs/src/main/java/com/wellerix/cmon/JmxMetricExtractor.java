/*
 * Stand-in for the cluster manager's monitoring library (com.wellerix.cmon): reads the schema's JMX
 * metrics of an entity type live from the platform MBean server.
 */
package com.wellerix.cmon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metrics read from MBean attributes.
 */
public final class JmxMetricExtractor {
  private static final Logger LOG = LoggerFactory.getLogger(JmxMetricExtractor.class);

  /**
   * A schema metric read from an attribute of an MBean ("Attr", or "Attr.key" for an item of a
   * composite attribute).
   */
  public static final class JmxMetric {
    private final MetricInfo info;

    JmxMetric(MetricInfo info) {
      this.info = info;
    }

    double read(MBeanServer server, ObjectName name) throws JMException {
      String attribute = info.getAttribute();
      int dot = attribute.indexOf('.');
      Object value = server.getAttribute(name, dot < 0 ? attribute : attribute.substring(0, dot));
      if (dot >= 0) {
        value = ((CompositeData) value).get(attribute.substring(dot + 1));
      }
      return ((Number) value).doubleValue();
    }
  }

  private JmxMetricExtractor() {}

  /**
   * @return the JMX metrics of the schema for the entity type, keyed by MBean object name.
   */
  public static Map<String, List<JmxMetric>> loadMatchingMetricsFromSchema(MetricSchema schema,
      String entityType) {
    Map<String, List<JmxMetric>> ret = Maps.newLinkedHashMap();
    for (MetricInfo info : schema.getMetrics()) {
      if (info.getSource() == MetricInfo.Source.JMX && entityType.equals(info.getEntityType())) {
        ret.computeIfAbsent(info.getSourceName(), k -> Lists.newArrayList())
            .add(new JmxMetric(info));
      }
    }
    return ret;
  }

  /**
   * Reads the current values. A metric that cannot be read is logged and left out.
   */
  public static Map<MetricInfo, Double> lookupMetrics(Map<String, List<JmxMetric>> metrics) {
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    Map<MetricInfo, Double> ret = Maps.newLinkedHashMap();
    for (Map.Entry<String, List<JmxMetric>> e : metrics.entrySet()) {
      for (JmxMetric metric : e.getValue()) {
        try {
          ret.put(metric.info, metric.read(server, new ObjectName(e.getKey())));
        } catch (JMException | RuntimeException ex) {
          LOG.warn("Cannot read metric " + metric.info + " from " + e.getKey(), ex);
        }
      }
    }
    return ret;
  }
}
