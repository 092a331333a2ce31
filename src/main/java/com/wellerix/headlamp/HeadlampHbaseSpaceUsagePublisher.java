/*
 * Turns the directory tree from the last index into one raw-size metric per HBase table and sends
 * them in a single request to SMON. For each registered service it looks up the service's data
 * directory in the directory map, treats that directory's children as namespaces and their
 * children as tables, and labels each metric with the service name and the namespaced table name.
 * All records carry the same index timestamp. Nothing is sent when no service is registered or no
 * table is found, and connection or write failures are logged without being rethrown.
 */
package com.wellerix.headlamp;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.FirehoseClient;
import com.wellerix.cmon.firehose.event.HTableRecord;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.MetricWriteRecord;
import com.wellerix.cmon.firehose.event.WriteMetricsRequest;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes the raw size of each HBase table to SMON.
 */
public class HeadlampHbaseSpaceUsagePublisher {
  private static final Logger LOG =
      LoggerFactory.getLogger(HeadlampHbaseSpaceUsagePublisher.class);
  /**
   * Built with a 30-minute duration and used for the warnings and errors logged on each run.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * Tables in this namespace are reported by their bare table name.
   */
  private static final String HBASE_DEFAULT_NS = "default";

  // Meta data from the last run
  private final Map<String, DirectoryInfo> directoryInfoMap;

  // Mapping from an hbase service name to its root directory
  private final Map<String, String> hbaseServiceToRootDirMap;

  // Timestamp of when the last indexing event completed for aggregating the metrics and sending
  // to SMON
  private final long indexTimestamp;

  // Address of SMON server
  private final InetSocketAddress smonAddress;

  /**
   * Stores the maps by reference; nothing is read from them until publishMetrics or
   * getWriteRecords runs.
   */
  public HeadlampHbaseSpaceUsagePublisher(Map<String, DirectoryInfo> directoryInfoMap,
      Map<String, String> hbaseServiceToRootDirMap, long indexTimestamp,
      InetSocketAddress smonAddress) {
    this.directoryInfoMap = directoryInfoMap;
    this.hbaseServiceToRootDirMap = hbaseServiceToRootDirMap;
    this.indexTimestamp = indexTimestamp;
    this.smonAddress = smonAddress;
  }

  public void publishMetrics() {
    if (hbaseServiceToRootDirMap.size() == 0) {
      // No hbase service has been registered
      return;
    }

    List<MetricWriteRecord> records = getWriteRecords();
    // Returns before a client is created, so no connection is opened when no tables were found.
    if (records.size() == 0) {
      return;
    }
    WriteMetricsRequest request = WriteMetricsRequest.newBuilder().setWriteRecords(records).build();
    FirehoseClient smonClient = null;
    try {
      // A failure to create the client is logged and ends the run; the write below is not
      // attempted.
      smonClient = new FirehoseClient(smonAddress.getHostName(), smonAddress.getPort());
    } catch (Exception e) {
      THROTTLED_LOG.error("Failed to get a client connection to SMON at " + smonAddress, e);
      return;
    }
    try {
      // A failed write is logged but not retried or rethrown, so the caller continues either way.
      smonClient.writeMetrics(request);
    } catch (Exception e) {
      THROTTLED_LOG.error("Failed to write Hbase space usage metrics to SMON at " + smonAddress, e);
    }
  }

  /**
   * For example, namespace "default" with table "t1" gives "t1", while "sales" with "t1" gives
   * "sales:t1".
   */
  private final String getTableNameWithNamespace(String ns, String table) {
    if (ns.equals(HBASE_DEFAULT_NS)) {
      return table;
    }
    return ns + ":" + table;
  }

  @VisibleForTesting
  public List<MetricWriteRecord> getWriteRecords() {
    List<MetricWriteRecord> records = Lists.newArrayList();
    for (Map.Entry<String, String> e : hbaseServiceToRootDirMap.entrySet()) {
      // The lookup needs an exact key match, so a root of /hbase is looked up as /hbase/data, and
      // a root ending in a slash would give a double slash.
      String dataDir = e.getValue() + "/data";
      DirectoryInfo hbaseDirEntry = directoryInfoMap.get(dataDir);
      if (hbaseDirEntry == null) {
        THROTTLED_LOG.warn("No entry exists in headlamp directory map for " + dataDir);
        continue;
      }
      // Go to the ns dirs
      for (DirectoryInfo ns : hbaseDirEntry.children) {
        String nsName = new IndexedPath(ns.path).getFileName();
        for (DirectoryInfo table : ns.children) {
          // The table's rawSize becomes the value of a single RAW_SIZE metric.
          MetricValue metricValue = MetricValue.newBuilder()
              .setId(MetricEnum.RAW_SIZE.getUniqueMetricId())
              .setValue(table.rawSize)
              .build();
          String tableName = new IndexedPath(table.path).getFileName();
          String nsTable = getTableNameWithNamespace(nsName, tableName);
          MetricWriteRecord htableRecord = MetricWriteRecord.newBuilder()
              .setEntityRecord(
                  HTableRecord.newBuilder().setTableName(nsTable).setServiceName(e.getKey()).build()
              )
              .setTimestampMs(indexTimestamp)
              .setMetricValues(ImmutableList.of(metricValue))
              .build();
          records.add(htableRecord);
        }
      }
    }
    return records;
  }
}
