/*
 * Starts a Thrift server around the MockHeadlampService singleton on a free port, connects a
 * binary-protocol client as the UI does, and checks the mock's canned per-owner summary, a
 * three-day history and an add/remove cycle of watched directories. The server runs on its own
 * thread because serve blocks, and the finally block stops it even when an assertion fails.
 */
package com.wellerix.headlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.headlamp.api.AddWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.GetSummaryRequest;
import com.wellerix.headlamp.api.HeadlampService;
import com.wellerix.headlamp.api.HistogramTimeUnit;
import com.wellerix.headlamp.api.HistoricalDiskUsageRequest;
import com.wellerix.headlamp.api.HistoricalDiskUsageResult;
import com.wellerix.headlamp.api.ListWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.RemoveWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.Summary;
import com.wellerix.headlamp.api.SummaryMap;
import com.wellerix.headlamp.api.UserGroupPair;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.junit.Test;

/**
 * The mock UI back end, called through Thrift as the UI calls it.
 */
public class MockHeadlampServiceTest {
  @Test
  public void servesSummaryHistoryAndWatchedDirectories() throws Exception {
    // Port 0 binds any free port; the client reads the chosen port back from this socket.
    TServerSocket socket = new TServerSocket(0);
    TServer server = new TSimpleServer(new TServer.Args(socket).processor(
        new HeadlampService.Processor<HeadlampService.Iface>(MockHeadlampService.getInstance())));
    new Thread(server::serve).start();
    try {
      HeadlampService.Client client =
          ThriftClients.open(socket.getServerSocket().getLocalPort());

      SummaryMap summary =
          client.getPerUserGroupPairSummary2(new GetSummaryRequest().setHdfsName("hdfs"));
      Summary own = summary.getSummary().get(new UserGroupPair("user_3", "user_3"));
      // The mock's numbers keep fixed ratios: raw bytes are three times bytes, and the count is
      // bytes shifted right by 30, so 5,368,709,120 bytes give a count of 5.
      assertEquals(own.getBytes() * 3, own.getRawBytes());
      assertEquals(own.getBytes() >> 30, own.getCount());

      // Three days in seconds give three daily snapshots of ten owners.
      HistoricalDiskUsageResult history = client.getHistoricalDiskUsage2(
          new HistoricalDiskUsageRequest().setStartDate(86400).setEndDate(4 * 86400)
              .setTimeUnit(HistogramTimeUnit.DAYS).setHdfsName("hdfs"));
      assertEquals(3, history.getEntriesSize());
      // Entries step one day from the start date, so index 1 falls at 2 × 86400 = 172800.
      assertEquals(2 * 86400, history.getEntries().get(1).getDate());
      assertEquals(10, history.getEntries().get(1).getByOwnerSize());

      assertEquals(Set.of("/", "/user", "/foo"), watched(client, "DEFAULT"));
      assertTrue(client.addWatchedDirectories(new AddWatchedDirectoriesRequest()
          .setHdfsName("hdfs").setDirectoriesToAdd(Arrays.asList("/a", "/b"))).isSuccess());
      assertTrue(client.removeWatchedDirectories(new RemoveWatchedDirectoriesRequest()
          .setHdfsName("hdfs").setDirectoriesToRemove(Arrays.asList("/a"))).isSuccess());
      // Directories are kept per name: the "hdfs" list holds only what was added and not removed,
      // without the DEFAULT paths checked above.
      assertEquals(Set.of("/b"), watched(client, "hdfs"));
    } finally {
      server.stop();
    }
  }

  private static Set<String> watched(HeadlampService.Client client, String hdfs)
      throws Exception {
    // A set, so the comparison ignores the order of the returned paths.
    Set<String> paths = new HashSet<String>();
    client.listWatchedDirectories(new ListWatchedDirectoriesRequest().setHdfsName(hdfs))
        .getWatchedDirectories().forEach(r -> paths.add(r.getPath()));
    return paths;
  }
}
