package com.wellerix.headlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.headlamp.api.FileSearchRequest;
import com.wellerix.headlamp.api.FileSearchResponse;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.FileSearchType;
import com.wellerix.headlamp.api.QueryTerm;
import com.wellerix.standin.HdfsStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.persistence.EntityManagerFactory;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HeadlampServer as the cluster manager runs it: built from command-line options and the shipped
 * cluster descriptor on an empty database schema, it creates the shipped schema there and, once
 * started, answers a Thrift client on its port with a file of the HDFS it indexed.
 */
public class HeadlampServerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void startedServerFindsHdfsFilesOverThrift() throws Exception {
    EntityManagerFactory emf = TestDatabase.emf(); // PostgreSQL on 15432, as db.properties says.
    // The nanoTime suffix gives each run its own schema name, so leftovers from an earlier failed
    // run cannot clash.
    String schema = "server_test_" + System.nanoTime();
    TestDatabase.execute(emf, "CREATE SCHEMA " + schema);
    File dbConfig = tmp.newFolder("db");
    String dbProperties = new String(Files.readAllBytes(Paths.get("src/test/resources/db",
        "db.properties")), StandardCharsets.UTF_8);
    // Appends a currentSchema parameter to the database name in the copied file. If the exact text
    // db.name=headlamp is not present, replace changes nothing and the server would use the
    // default schema instead.
    Files.write(new File(dbConfig, "db.properties").toPath(), dbProperties.replace(
        "db.name=headlamp", "db.name=headlamp?currentSchema=" + schema)
        .getBytes(StandardCharsets.UTF_8));
    int rpc = TestPorts.freePort();
    int http = TestPorts.freePort();
    int thrift = TestPorts.freePort();
    MiniDFSCluster dfs = HdfsStandIn.start(tmp.newFolder("dfs"), rpc, http);
    try {
      try (FSDataOutputStream out = dfs.getFileSystem().create(new Path("/user/alice/a.csv"))) {
        out.write(new byte[42]);
      }
      HdfsStandIn.saveNamespace(dfs);
      // The service-monitor port is just an unused port, because this test starts no monitor.
      File descriptor = TestPorts.shippedDescriptor(tmp.newFile("cluster.json"), rpc, http,
          TestPorts.freePort());

      HeadlampServer server = new HeadlampServer(new HeadlampConfiguration(new String[] {
          "-p", "" + thrift, "-s", tmp.newFolder("scratch").getPath(),
          "-cnfdir", dbConfig.getPath(), "-cnffile", "db.properties",
          "--mgmt-home", "stubs/conf/mgmt-home", "-scmurl", descriptor.toURI().toString()}));
      // Both queries run before start(), so the tables must already exist once the constructor
      // returns. The comparison uses the List's toString, in table-name order.
      assertEquals("[beancounter_user_group_history, beancounter_watched_directory, "
          + "beancounter_watched_directory_history, resmanager_schema_version, "
          + "rman_schema_version]", "" + TestDatabase.query(emf, "SELECT table_name FROM "
          + "information_schema.tables WHERE table_schema = ?1 ORDER BY 1", schema));
      // Exactly one row is expected: version 1, applied by 0001_beancounter.sql.
      assertEquals("[1 0001_beancounter.sql]", "" + TestDatabase.query(emf, "SELECT version || "
          + "' ' || script FROM " + schema + ".resmanager_schema_version"));
      Thread serving = new Thread(() -> {
        try {
          // start() does not return while serving, hence the separate thread. A startup failure
          // ends the thread, which the polling loop detects through isAlive.
          server.start();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      // As a daemon, a server that never stops cannot keep the JVM alive after the test ends.
      serving.setDaemon(true);
      serving.start();

      // Until the port is open and the first index is built, calls fail or find nothing.
      FileSearchRequest request = new FileSearchRequest("hdfs", Arrays.asList(
          new QueryTerm().setFileSearchType(FileSearchType.FILENAME).setQueryText("a.csv")));
      FileSearchResponse response = null;
      // The sleep sits in the update clause, so the first attempt runs at once and each later one
      // waits 500 ms. Each pass fails fast if the deadline has passed or the serving thread has
      // died.
      for (long deadline = System.currentTimeMillis() + 120000;
          response == null || response.getSearchResultsSize() == 0; Thread.sleep(500)) {
        assertTrue("no answer from the server", System.currentTimeMillis() < deadline
            && serving.isAlive());
        try {
          // A new client is opened on each attempt. A refused connection and an error from a
          // not-yet-built index are both swallowed and retried.
          response = ThriftClients.open(thrift).fileSearch2(request);
        } catch (Exception notYet) {
          // Not serving yet, or no index yet.
        }
      }
      // The loop ends only on a non-empty result list, so get(0) cannot fail here.
      FileSearchResult file = response.getSearchResults().get(0);
      assertEquals("/user/alice/a.csv", file.getPath());
      assertEquals(42, file.getSize());
    } finally {
      dfs.shutdown();
      new File("hdfs-site.xml").delete();
      // CASCADE also drops the tables the server created in the schema.
      TestDatabase.execute(emf, "DROP SCHEMA " + schema + " CASCADE");
    }
  }

}
