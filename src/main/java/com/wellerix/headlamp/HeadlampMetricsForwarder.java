/*
 * Periodically gathers this process's own metrics and per-HDFS-service metrics and pushes them to
 * the SMON address through a Firehose client. On each run, the JMX and Yammer values chosen at
 * construction from the current metric schema become one role record, and each HDFS service's
 * figures from the index manager become one service record, all stamped with the same instant. The
 * role name and both metric selections are fixed in the constructor, so later schema or role
 * changes are not seen. Connection and write failures are logged and that period's records are
 * dropped, leaving the next run to send fresh ones.
 */
package com.wellerix.headlamp;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ConfigUtilities;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.JmxMetricExtractor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.YammerMetricExtractor;
import com.wellerix.cmon.firehose.FirehoseClient;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.MetricWriteRecord;
import com.wellerix.cmon.firehose.event.RoleRecord;
import com.wellerix.cmon.firehose.event.ServiceRecord;
import com.wellerix.cmon.firehose.event.WriteMetricsRequest;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that pulls the desired metrics out of the local instance
 * of headlamp once per period and forwards them to SMON.
 */

public class HeadlampMetricsForwarder extends PeriodicEnterpriseService {
  /**
   * In the shown code this logger is used only as the target of the throttled logger below.
   */
  private static Logger LOG = LoggerFactory.getLogger(HeadlampMetricsForwarder.class);
  /**
   * Both failure warnings in sendMetrics go through this logger, built over LOG with a 30-minute
   * duration, because those failures can repeat on every period.
   */
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));


  /**
   * Yammer metrics from the schema that match the REPORTSMANAGER entity type; read again on every
   * run by lookupYammerMetrics.
   */
  private Map<String, YammerMetricExtractor.SchemaYammerMetric> yammerMetrics;
  /**
   * JMX metric definitions for the same entity type, a list per key; passed whole to
   * JmxMetricExtractor.lookupMetrics on every run.
   */
  private Map<String, List<JmxMetricExtractor.JmxMetric>> jmxMetricMap;
  /**
   * Supplies the per-HDFS-service metric maps that become the service records.
   */
  private final HeadlampIndexManager headlampIndexManager;
  /**
   * Supplies the SCM descriptor, read once for the role name and again on every send for the SMON
   * address, so a changed address is used by the next send.
   */
  private final PollingScmProxy proxy;
  // This is the SCM role name of this headlamp process.
  private final String headlampRoleName;

  /**
   * Throws NullPointerException for a null proxy, index manager, period or name, and also fails
   * unless the management service has exactly one REPORTSMANAGER role.
   */
  public HeadlampMetricsForwarder(PollingScmProxy proxy,
      HeadlampIndexManager headlampIndexManager, Duration period,
      String name) {
    super(period, name);
    Preconditions.checkNotNull(proxy);
    Preconditions.checkNotNull(headlampIndexManager);
    Preconditions.checkNotNull(period);
    Preconditions.checkNotNull(name);

    // proxy must be assigned before getHeadlampRoleName runs, because that method reads it.
    this.proxy = proxy;
    this.headlampIndexManager = headlampIndexManager;
    this.headlampRoleName = getHeadlampRoleName();

    // Both metric selections are taken once, from the schema current at construction time.
    MetricSchema schema = MetricSchema.getCurrentSchema();
    yammerMetrics = YammerMetricExtractor.loadMatchingMetricsFromSchema(schema,
          MonitoringTypes.REPORTSMANAGER_ENTITY_TYPE);
    jmxMetricMap = JmxMetricExtractor.loadMatchingMetricsFromSchema(schema,
          MonitoringTypes.REPORTSMANAGER_ENTITY_TYPE);
  }

  @Override
  public void run() {
    // Exceptions from collecting propagate out of run; only connection and write failures are
    // caught, inside sendMetrics.
    List<MetricWriteRecord> records = collectMetrics();
    sendMetrics(records);
  }

  /**
   * Collect the metrics stats from headlamp and format them
   * into a list of metric write records.
   * @return  a list of MetricWriteRecord objects: one for the headlamp role,
   * followed by one per HDFS service
   */
  @VisibleForTesting
  List<MetricWriteRecord> collectMetrics() {
    // This timestamp and the role name are the same for all metrics associated
    // with this role. Cache these values.
    // get the list of metrics itself.
    List<MetricValue> metrics = collectMetricValues();
    List<MetricWriteRecord> records = Lists.newArrayList();
    // Taken after the role's values are read and reused for every service record, so all records
    // from one run share one timestamp.
    Instant start = Instant.now();

    // Turn the metrics into actual records.
    records.add(MetricWriteRecord.newBuilder().
        setEntityRecord(RoleRecord.newBuilder().
            setRoleName(headlampRoleName).
            build()).
        setMetricValues(metrics).
        setTimestampMs(start.getMillis()).
        build());

    // Service records follow the role record; with no HDFS services the list holds only the role
    // record.
    records.addAll(getPerHdfsServiceRecords(start));
    return records;
  }

  // Return a list of metric records for each HDFS service. If there are no
  // HDFS metrics, a list of zero elements will be returned.
  private List<MetricWriteRecord> getPerHdfsServiceRecords(
      Instant timestamp) {
    Preconditions.checkNotNull(timestamp);

    Map<String, Map<MetricInfo, Double>> servicesMetrics =
        headlampIndexManager.getHdfsServiceMetrics();
    List<MetricWriteRecord> ret = Lists.newArrayList();
    // Each entry becomes one ServiceRecord named by its key; for example, two services with three
    // and zero metrics give two records, the second with an empty value list.
    for (Map.Entry<String, Map<MetricInfo, Double>> entry :
        servicesMetrics.entrySet()) {
      String serviceName = entry.getKey();
      Map<MetricInfo, Double> serviceMetrics = entry.getValue();

      List<MetricValue> serviceMetricsValues = Lists.newArrayList();
      for (Map.Entry<MetricInfo, Double> metric : serviceMetrics.entrySet()) {
        // A null Double here would fail when unboxed into addMetric's double parameter.
        addMetric(serviceMetricsValues, metric.getKey().getMetricEnum(),
            metric.getValue());
      }
      ret.add(MetricWriteRecord.newBuilder().
          setEntityRecord(ServiceRecord.newBuilder().
              setServiceName(serviceName).
              build()).
          setMetricValues(serviceMetricsValues).
          setTimestampMs(timestamp.getMillis()).
          build());
    }
    return ret;
  }

  private List<MetricValue> collectMetricValues() {
    // JMX values come first, then Yammer values are appended to the same mutable list.
    List<MetricValue> ret = lookupJmxMetrics();
    ret.addAll(lookupYammerMetrics());
    return ret;
  }

  private List<MetricValue> lookupJmxMetrics() {
    List<MetricValue> ret = Lists.newArrayList();
    // Values are read at call time; each map entry becomes one MetricValue keyed by its enum.
    Map<MetricInfo, Double> metricValues =
        JmxMetricExtractor.lookupMetrics(jmxMetricMap);
    for (Map.Entry<MetricInfo, Double> entry : metricValues.entrySet()) {
      addMetric(ret, entry.getKey().getMetricEnum(),
          entry.getValue());
    }
    return ret;
  }

  private List<MetricValue> lookupYammerMetrics() {
    List<MetricValue> ret = Lists.newArrayList();
    // Same conversion as for JMX, applied to the Yammer selection.
    Map<MetricInfo, Double> metricValues =
        YammerMetricExtractor.lookupMetrics(yammerMetrics);
    for (Map.Entry<MetricInfo, Double> entry : metricValues.entrySet()) {
      addMetric(ret, entry.getKey().getMetricEnum(),
          entry.getValue());
    }
    return ret;
  }

  /**
   * Records the metric's unique id, not its name, together with the value.
   */
  private static void addMetric(List<MetricValue> metrics,
      MetricEnum metricEnum, double value) {
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(metricEnum);

    metrics.add(MetricValue.newBuilder().
        setId(metricEnum.getUniqueMetricId()).
        setValue(value).
        build());
  }
  private void sendMetrics(List<MetricWriteRecord> records) {
    Preconditions.checkNotNull(records);
    // An empty list returns before any address lookup or connection attempt.
    if (records.size() == 0) {
      /* Nothing to send. */
      return;
    }
    // Resolved on every send; a null address throws NullPointerException, which nothing in this
    // method catches.
    InetSocketAddress smonAddress =
        ConfigUtilities.getSMONAddress(proxy.getScmDescriptor());
    Preconditions.checkNotNull(smonAddress);

      WriteMetricsRequest request = WriteMetricsRequest.newBuilder().
    setWriteRecords(records).build();
    FirehoseClient firehoseClient = null;
    try {
      // A new client is made for each send; if that fails, this period's records are discarded.
      firehoseClient = new FirehoseClient(smonAddress.getHostName(),
          smonAddress.getPort());
    } catch (Exception e) {
      // Log the error and move on.
      THROTTLED_LOG.warn("Failed to get client connection at " + smonAddress, e);
      return;
    }
    try {
      // A write failure is only logged; the records are not kept for a retry.
      firehoseClient.writeMetrics(request);
    } catch (Exception e) {
      // Log and wait for the next collection.
      THROTTLED_LOG.warn("Failed to write metrics to " + smonAddress, e);
    }
  }

  private String getHeadlampRoleName() {
    // getOnlyElement throws if the management service has zero REPORTSMANAGER roles or more than
    // one.
    ReadOnlyServiceDescriptor mgmtService = proxy.getScmDescriptor().findMgmtService();
    Collection<ReadOnlyRoleDescriptor> headlampRoles =
        ReadOnlyScmDescriptorPlus.getRolesByType(mgmtService, "REPORTSMANAGER");
    ReadOnlyRoleDescriptor role = Iterables.getOnlyElement(headlampRoles);
    return role.getName();
  }

  @Override
  public String toString() {
    // period is the field inherited from the superclass.
    return MoreObjects.toStringHelper(this).
        add("HeadlampMetricsForwarder", getName()).
        add("publishInterval", period).
        toString();
  }
}
