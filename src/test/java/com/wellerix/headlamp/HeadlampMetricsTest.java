package com.wellerix.headlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.event.HTableRecord;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.MetricWriteRecord;
import com.wellerix.cmon.firehose.event.RoleRecord;
import com.wellerix.cmon.firehose.event.ServiceRecord;
import com.wellerix.standin.HdfsStandIn;
import com.wellerix.standin.ServiceMonitorStandIn;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.joda.time.Duration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Metrics: after a reindex of a MiniDFSCluster, the HBase table sizes and the forwarder's role and
 * HDFS records reach a running service monitor stand-in.
 */
public class HeadlampMetricsTest {
  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();
  private static MiniDFSCluster cluster;
  private static ServiceMonitorStandIn smon;
  private static PollingScmProxy proxy;
  private static HeadlampIndexManager manager;

  @BeforeClass
  public static void reindex() throws Throwable {
    // The ports are picked before HDFS starts so the same numbers can be written into the
    // descriptor.
    int rpcPort = TestPorts.freePort();
    int httpPort = TestPorts.freePort();
    cluster = HdfsStandIn.start(TMP.newFolder("hdfs"), rpcPort, httpPort);
    DistributedFileSystem fs = cluster.getFileSystem();
    // Worked example for the RAW_SIZE assertion: t1 holds f (100 bytes, one replica) and g (10
    // bytes, two replicas), so 100 + 10 × 2 = 120. ns1/t2 holds 7 bytes once.
    write(fs, "/hbase/data/default/t1/f", 100, 1);
    write(fs, "/hbase/data/default/t1/g", 10, 2);
    write(fs, "/hbase/data/ns1/t2/f", 7, 1);
    // /user/f lies outside /hbase, and no table record is expected for it.
    write(fs, "/user/f", 1000, 1);
    // The namespace is saved after all four writes, so the saved namespace includes every file.
    HdfsStandIn.saveNamespace(cluster);
    smon = new ServiceMonitorStandIn(0);

    // The shipped descriptor, with this test's ports.
    File descriptor =
        TestPorts.shippedDescriptor(TMP.newFile("cluster.json"), rpcPort, httpPort, smon.getPort());
    // No user, password or connection configurator is passed. The two Durations, 10 s each, are
    // the proxy timeout and the poll interval, in the order the other tests read them from
    // HeadlampConfiguration.
    proxy = PollingScmProxy.createAndPopulate(descriptor.toURI().toString(), null, null,
        Duration.standardSeconds(10), Duration.standardSeconds(10), null);
    // The relative stubs/conf/mgmt-home is resolved against the working directory, which is
    // expected to be the project root.
    HeadlampConfiguration conf = new HeadlampConfiguration(new String[] {
        "--mgmt-home", "stubs/conf/mgmt-home", "-s", TMP.newFolder("scratch").getPath()});
    manager = new HeadlampIndexManager(proxy, HdfsIndexTest.noDatabase(), conf);
    // initializeIndexes must come first so the "hdfs" entry exists in headlampIndexes. The reindex
    // then runs synchronously on this thread, so records are sent before any test reads them.
    manager.initializeIndexes();
    manager.headlampIndexes.get("hdfs").reindex(0);
  }

  @AfterClass
  public static void stop() {
    smon.close();
    cluster.shutdown();
    // Indexing leaves hdfs-site.xml in the working directory, so it is removed here to avoid
    // affecting later test classes.
    new File("hdfs-site.xml").delete();
  }

  @Test
  public void hbaseTableRawSizesReachServiceMonitor() {
    Map<String, Double> sizes = Maps.newHashMap();
    // The list holds every record received, including role and service records, so only
    // HTableRecord entries are kept here.
    for (MetricWriteRecord record : smon.getRecords()) {
      if (record.getEntityRecord() instanceof HTableRecord) {
        HTableRecord table = (HTableRecord) record.getEntityRecord();
        assertEquals("hbase", table.getServiceName());
        // Each table record must carry exactly one metric, RAW_SIZE. A second metric would make
        // the key set differ.
        assertEquals(ImmutableSet.of("RAW_SIZE"), metrics(record).keySet());
        // Tables in the default namespace are keyed by bare name ("t1"); any other namespace is
        // prefixed ("ns1:t2").
        sizes.put(table.getTableName(), metrics(record).get("RAW_SIZE"));
      }
    }
    // Raw sizes count every replica: t1 holds 100 bytes once and 10 bytes twice.
    assertEquals(ImmutableMap.of("t1", 120.0, "ns1:t2", 7.0), sizes);
  }

  @Test
  public void forwarderSendsRoleAndIndexAgeRecords() {
    new HeadlampMetricsForwarder(proxy, manager, Duration.standardMinutes(1), "forwarder").run();
    Map<String, Map<String, Double>> sent = Maps.newHashMap();
    for (MetricWriteRecord record : smon.getRecords()) {
      Object entity = record.getEntityRecord();
      if (entity instanceof RoleRecord) {
        // A later record with the same role or service name overwrites an earlier one, so only the
        // last values per entity are checked.
        sent.put(((RoleRecord) entity).getRoleName(), metrics(record));
      } else if (entity instanceof ServiceRecord) {
        sent.put(((ServiceRecord) entity).getServiceName(), metrics(record));
      }
    }
    assertEquals(ImmutableSet.of("mgmt-REPORTSMANAGER-1", "hdfs"), sent.keySet());
    Map<String, Double> role = sent.get("mgmt-REPORTSMANAGER-1");
    assertEquals(ImmutableSet.of("JVM_HEAP_USED_BYTES", "JVM_THREAD_COUNT", "JVM_UPTIME_SECONDS"),
        role.keySet());
    assertTrue(role.get("JVM_HEAP_USED_BYTES") > 0 && role.get("JVM_THREAD_COUNT") > 0);
    Map<String, Double> hdfs = sent.get("hdfs");
    assertEquals(ImmutableSet.of("CM_TIME_SINCE_LAST_FSIMAGE_FETCH",
        "CM_TIME_SINCE_LAST_FSIMAGE_INDEX"), hdfs.keySet());
    // Both the fetch and the index happened during setup, so each age must be non-negative and
    // below 600.
    for (double age : hdfs.values()) {
      assertTrue("age " + age, age >= 0 && age < 600);
    }
  }

  /** The record's metric values by MetricEnum name. */
  private static Map<String, Double> metrics(MetricWriteRecord record) {
    // For each value, every MetricEnum constant is scanned for a matching unique id. A value with
    // no matching id is dropped, and a repeated id keeps the last value.
    Map<String, Double> ret = Maps.newHashMap();
    for (MetricValue value : record.getMetricValues()) {
      for (MetricEnum metric : MetricEnum.values()) {
        if (metric.getUniqueMetricId() == value.getId()) {
          ret.put(metric.name(), value.getValue());
        }
      }
    }
    return ret;
  }

  private static void write(DistributedFileSystem fs, String path, int bytes, int replication)
      throws IOException {
    // The replication is passed per file. Closing the stream before returning finishes the file
    // before the namespace is saved.
    try (FSDataOutputStream out = fs.create(new Path(path), (short) replication)) {
      out.write(new byte[bytes]);
    }
  }

}
