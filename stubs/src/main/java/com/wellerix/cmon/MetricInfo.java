/*
 * Stand-in for the cluster manager's monitoring library (com.wellerix.cmon): one metric of the
 * MetricSchema and where its value is read from.
 */
package com.wellerix.cmon;

/**
 * A metric of the schema: its name, its MetricEnum, the entity type it describes and its source.
 */
public final class MetricInfo {
  /** Where the value comes from. */
  enum Source {
    /** Computed and handed over by the caller. */
    CALLER,
    /** An attribute of a platform MBean (JmxMetricExtractor). */
    JMX,
    /** A gauge of the JVM (YammerMetricExtractor). */
    YAMMER
  }

  private final String name;
  private final MetricEnum metricEnum;
  private final String entityType;
  private final Source source;
  /** JMX: the MBean's object name; YAMMER: the gauge's name. */
  private final String sourceName;
  /** JMX: the attribute, with ".key" for an item of a composite attribute. */
  private final String attribute;

  MetricInfo(String name, MetricEnum metricEnum, String entityType, Source source,
      String sourceName, String attribute) {
    this.name = name;
    this.metricEnum = metricEnum;
    this.entityType = entityType;
    this.source = source;
    this.sourceName = sourceName;
    this.attribute = attribute;
  }

  public MetricEnum getMetricEnum() {
    return metricEnum;
  }

  String getName() {
    return name;
  }

  String getEntityType() {
    return entityType;
  }

  Source getSource() {
    return source;
  }

  String getSourceName() {
    return sourceName;
  }

  String getAttribute() {
    return attribute;
  }

  @Override
  public String toString() {
    return name;
  }
}
