/*
 * A MiniDFSCluster is started once on free RPC and HTTP ports. It is filled with two directories
 * and two files that have set owners, modes, replication and a quota on /data, and its namespace
 * is saved so an image exists. Each test writes its own service descriptor pointing at those
 * ports, builds a HeadlampIndexManager whose database proxy throws, initializes it and calls
 * reindex explicitly. The first test changes the cluster: it deletes /data/a.txt and gives b.bin
 * to carol. The second test only checks /data/sub, whose values are the same before and after
 * those changes.
 */
package com.wellerix.headlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.headlamp.api.FileSearchRequest;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.FileSearchType;
import com.wellerix.headlamp.api.QueryTerm;
import com.wellerix.standin.HdfsStandIn;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.persistence.EntityManagerFactory;

import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Indexes a stand-in HDFS cluster through HeadlampIndexManager and HeadlampIndex, as the daemon
 * does, and finds its files with fileSearch2.
 */
public class HdfsIndexTest {
  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();
  private static MiniDFSCluster cluster;
  private static DistributedFileSystem fs;
  private static int rpcPort;
  private static int httpPort;

  @BeforeClass
  public static void startHdfs() throws Exception {
    // Both ports go into the descriptor's NameNode config, which is how the manager reaches this
    // cluster.
    rpcPort = TestPorts.freePort();
    httpPort = TestPorts.freePort();
    cluster = HdfsStandIn.start(TMP.newFolder("hdfs"), rpcPort, httpPort);
    fs = cluster.getFileSystem();
    create("/data", -1, 0, "alice", "analysts", 0750);
    create("/data/a.txt", 1000, 1, "alice", "analysts", 0640);
    create("/data/sub", -1, 0, "bob", "eng", 0775);
    create("/data/sub/b.bin", 3000, 3, "bob", "eng", 0604);
    // The arguments are the namespace quota (100) and the storage-space quota (1L << 30 =
    // 1073741824 bytes). The /data assertions read them back as nsQuota and dsQuota.
    fs.setQuota(new Path("/data"), 100, 1L << 30);
    // The namespace is saved so the image fetched by reindex holds the entries just created.
    HdfsStandIn.saveNamespace(cluster);
  }

  @AfterClass
  public static void stopHdfs() {
    cluster.shutdown();
    // HeadlampIndexManager writes it into the working directory.
    new File("hdfs-site.xml").delete();
  }

  @Test
  public void reindexFindsHdfsFilesWithTheirValuesAndLaterChanges() throws Throwable {
    HeadlampIndexManager manager = manager(hdfsService("hdfs", null, 45000));
    manager.initializeIndexes();
    // initializeIndexes writes the NameNode's image transfer timeout into hdfs-site.xml.
    assertHdfsSiteTimeout(45000);
    // The monitoring bean is registered under the index name, so its key is index=hdfs.
    ObjectName bean = new ObjectName(
        "com.wellerix.headlamp:type=HeadlampIndexMonitoringMXBean,index=hdfs");
    MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
    assertEquals("hdfs", mbeans.getAttribute(bean, "IndexName"));
    HeadlampIndex index = manager.headlampIndexes.get("hdfs");
    index.reindex(0);
    // A positive lastImageSize shows that reindex really fetched an image from the cluster.
    assertTrue((Long) ((CompositeData) mbeans.getAttribute(bean, "IndexStats"))
        .get("lastImageSize") > 0);
    HeadlampServiceImpl search = manager.getSearchService("hdfs");

    FileSearchResult b = find(search, "/data/sub/b.bin");
    FileStatus bStatus = fs.getFileStatus(new Path("/data/sub/b.bin"));
    assertEquals("bob", b.owner);
    assertEquals("eng", b.group);
    assertEquals(0604, b.mode);
    assertEquals(3000, b.size);
    // The raw size is 3000 bytes × replication 3.
    assertEquals(9000, b.rawSize);
    assertEquals(1, b.fileCount);
    assertEquals(bStatus.getModificationTime(), b.mtime);
    assertEquals(bStatus.getAccessTime(), b.atime);
    assertEquals(-1, b.dsQuota);
    // A range from 3 to 3 matches only replication exactly 3, which only b.bin has.
    QueryTerm replication3 = new QueryTerm(FileSearchType.REPLICATION).setStartOfRange(3)
        .setEndOfRange(3);
    assertEquals(Arrays.asList("/data/sub/b.bin"), paths(search, replication3));

    FileSearchResult data = find(search, "/data");
    ContentSummary summary = fs.getContentSummary(new Path("/data"));
    assertEquals(LuceneHelper.DIR_MODE_START | 0750, data.mode);
    assertEquals("alice", data.owner);
    assertEquals(1L << 30, data.dsQuota);
    assertEquals(100, data.nsQuota);
    assertEquals(summary.getLength(), data.size);
    assertEquals(summary.getSpaceConsumed(), data.rawSize);
    // This is 1000×1 for a.txt plus 3000×3 for b.bin.
    assertEquals(10000, data.rawSize);
    // Every entry under the directory and the directory itself: its namespace use.
    assertEquals(summary.getFileCount() + summary.getDirectoryCount(), data.fileCount);
    // The root's size must equal the total length the cluster reports for /.
    assertEquals(fs.getContentSummary(new Path("/")).getLength(), find(search, "/").size);

    fs.delete(new Path("/data/a.txt"), false);
    fs.setOwner(new Path("/data/sub/b.bin"), "carol", "eng");
    // The namespace is saved again so the second reindex sees the delete and the owner change.
    HdfsStandIn.saveNamespace(cluster);
    index.reindex(0);
    assertEquals("carol", find(search, "/data/sub/b.bin").owner);
    assertEquals(new ArrayList<String>(), paths(search, path("/data/a.txt")));
    // With a.txt gone, only b.bin's 3000 bytes remain under /data.
    assertEquals(3000, find(search, "/data").size);
  }

  @Test
  public void nameserviceIsIndexedUnderServiceAndNameservice() throws Throwable {
    // Both services point at the same cluster. Only hdfs has a nameservice, ns, with the larger
    // timeout of 61000.
    HeadlampIndexManager manager = manager(hdfsService("hdfs", "ns", 61000) + ","
        + hdfsService("other", null, 30000));
    manager.initializeIndexes();
    // The largest transfer timeout of all NameNodes.
    assertHdfsSiteTimeout(61000);
    // A service with a nameservice is indexed under "service/nameservice", so the bare name gives
    // no search service.
    assertNull(manager.getSearchService("hdfs"));
    manager.headlampIndexes.get("hdfs/ns").reindex(0);
    FileSearchResult sub = find(manager.getSearchService("hdfs/ns"), "/data/sub");
    assertEquals(LuceneHelper.DIR_MODE_START | 0775, sub.mode);
    assertEquals(3000, sub.size);
  }

  /** Stands for the database where the code path never reaches it. */
  static EntityManagerFactory noDatabase() {
    // Every call on the proxy throws, including toString, equals and hashCode. This makes any use
    // of the database fail loudly.
    return (EntityManagerFactory) Proxy.newProxyInstance(HdfsIndexTest.class.getClassLoader(),
        new Class<?>[] {EntityManagerFactory.class}, (proxy, method, args) -> {
          throw new UnsupportedOperationException("No database in this test");
        });
  }

  /**
   * The paths come back in the order fileSearch2 returns the results, all searched against the
   * index named hdfs.
   */
  static List<String> paths(HeadlampServiceImpl search, QueryTerm... terms) throws Exception {
    List<String> paths = new ArrayList<String>();
    for (FileSearchResult r : search.fileSearch2(
        new FileSearchRequest("hdfs", Arrays.asList(terms))).getSearchResults()) {
      paths.add(r.path);
    }
    return paths;
  }

  static FileSearchResult find(HeadlampServiceImpl search, String path) throws Exception {
    List<FileSearchResult> results = search.fileSearch2(
        new FileSearchRequest("hdfs", Arrays.asList(path(path)))).getSearchResults();
    // The path doubles as the assertion message, so a failure names the entry that matched zero or
    // several times.
    assertEquals(path, 1, results.size());
    return results.get(0);
  }

  static QueryTerm path(String path) {
    return new QueryTerm(FileSearchType.PATH).setQueryText(path);
  }

  private static HeadlampIndexManager manager(String services) throws Exception {
    File descriptor = TMP.newFile();
    Files.write(descriptor.toPath(),
        ("{\"services\": [" + services + "]}").getBytes(StandardCharsets.UTF_8));
    // Each manager gets a fresh scratch folder, so no index from an earlier test is reused.
    HeadlampConfiguration conf = new HeadlampConfiguration(new String[] {
        "--mgmt-home", "stubs/conf/mgmt-home", "-s", TMP.newFolder().getPath(),
        "-scmurl", descriptor.toURI().toString()});
    PollingScmProxy proxy = PollingScmProxy.createAndPopulate(conf.getScmUrl(),
        conf.getScmUser(), conf.getScmPassword(), conf.getScmProxyTimeout(),
        conf.getScmProxyPollInterval(), null);
    return new HeadlampIndexManager(proxy, noDatabase(), conf);
  }

  private static String hdfsService(String name, String nameservice, long imageTimeoutMs) {
    // name fills both the service name and the NameNode role name. Security is simple, and hdfs is
    // the user to impersonate. The nameservice key is added only when one is given.
    return String.format("{\"name\": \"%s\", \"type\": \"HDFS\", \"version\": \"7.1.0\", "
        + "\"clusterId\": 1, \"serviceState\": \"STARTED\", \"config\": "
        + "{\"hdfs_user_to_impersonate\": \"hdfs\", \"hadoop_security_authentication\": "
        + "\"simple\"}, \"roles\": [{\"name\": \"%s-NAMENODE-1\", \"type\": \"NAMENODE\", "
        + "\"hostname\": \"localhost\", \"config\": {\"namenode_port\": \"%d\", "
        + "\"dfs_http_port\": \"%d\", \"dfs_image_transfer_timeout\": \"%d\"%s}}]}",
        name, name, rpcPort, httpPort, imageTimeoutMs, nameservice == null ? ""
            : ", \"dfs_federation_namenode_nameservice\": \"" + nameservice + "\"");
  }

  private static void assertHdfsSiteTimeout(long timeoutMs) throws IOException {
    String site = new String(Files.readAllBytes(new File("hdfs-site.xml").toPath()),
        StandardCharsets.UTF_8);
    // The check matches the property's exact XML text, with no whitespace between the name and
    // value tags.
    assertTrue(site, site.contains("<name>dfs.image.transfer.timeout</name><value>"
        + timeoutMs + "</value>"));
  }

  /** A directory when length is -1, else a file of that many bytes. */
  private static void create(String p, int length, int replication, String owner,
      String group, int mode) throws IOException {
    Path path = new Path(p);
    if (length < 0) {
      fs.mkdirs(path);
    } else {
      try (OutputStream out = fs.create(path, (short) replication)) {
        // The file holds length zero bytes, written with the requested replication.
        out.write(new byte[length]);
      }
    }
    // Owner and permission are set after creation, so the stored mode is exactly the one given and
    // not the result of a umask applied by mkdirs or create.
    fs.setOwner(path, owner, group);
    fs.setPermission(path, new FsPermission((short) mode));
  }

}
