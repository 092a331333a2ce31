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
import java.util.Arrays;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 1 as the cluster manager runs it: HeadlampServer built from command-line options and the
 * shipped cluster descriptor, started, answers a Thrift client on its port with a file of the
 * HDFS it indexed.
 */
public class HeadlampServerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void startedServerFindsHdfsFilesOverThrift() throws Exception {
    TestDatabase.emf(); // PostgreSQL running on 15432, which db.properties names.
    int rpc = TestPorts.freePort();
    int http = TestPorts.freePort();
    int thrift = TestPorts.freePort();
    MiniDFSCluster dfs = HdfsStandIn.start(tmp.newFolder("dfs"), rpc, http);
    try {
      try (FSDataOutputStream out = dfs.getFileSystem().create(new Path("/user/alice/a.csv"))) {
        out.write(new byte[42]);
      }
      HdfsStandIn.saveNamespace(dfs);
      File descriptor = TestPorts.shippedDescriptor(tmp.newFile("cluster.json"), rpc, http,
          TestPorts.freePort());

      HeadlampServer server = new HeadlampServer(new HeadlampConfiguration(new String[] {
          "-p", "" + thrift, "-s", tmp.newFolder("scratch").getPath(),
          "-cnfdir", "src/test/resources/db", "-cnffile", "db.properties",
          "--mgmt-home", "stubs/conf/mgmt-home", "-scmurl", descriptor.toURI().toString()}));
      Thread serving = new Thread(() -> {
        try {
          server.start();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      serving.setDaemon(true);
      serving.start();

      // Until the port is open and the first index is built, calls fail or find nothing.
      FileSearchRequest request = new FileSearchRequest("hdfs", Arrays.asList(
          new QueryTerm().setFileSearchType(FileSearchType.FILENAME).setQueryText("a.csv")));
      FileSearchResponse response = null;
      for (long deadline = System.currentTimeMillis() + 120000;
          response == null || response.getSearchResultsSize() == 0; Thread.sleep(500)) {
        assertTrue("no answer from the server", System.currentTimeMillis() < deadline
            && serving.isAlive());
        try {
          response = ThriftClients.open(thrift).fileSearch2(request);
        } catch (Exception notYet) {
          // Not serving yet, or no index yet.
        }
      }
      FileSearchResult file = response.getSearchResults().get(0);
      assertEquals("/user/alice/a.csv", file.getPath());
      assertEquals(42, file.getSize());
    } finally {
      dfs.shutdown();
      new File("hdfs-site.xml").delete();
    }
  }

}
