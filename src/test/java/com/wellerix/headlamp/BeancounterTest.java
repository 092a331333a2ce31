/*
 * The class setup writes a tiny namespace straight into a LuceneImageVisitor, points a
 * descriptor-driven HeadlampIndexManager at it, and loads it once. Every test shares the static
 * emf, manager and service. Rows are told apart by HDFS name suffixes: w, h and u, or HDFS itself.
 * The persistence test calls manager.start(), so the manager's loop runs in the background from
 * then on. The history test skips the background thread and calls the persister's methods directly
 * inside transactions, at chosen instants.
 */
package com.wellerix.headlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.headlamp.api.AddWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.DiskUsageType;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.HistogramTimeUnit;
import com.wellerix.headlamp.api.HistoricalDiskUsageEntry;
import com.wellerix.headlamp.api.HistoricalDiskUsageRequest;
import com.wellerix.headlamp.api.HistoricalDiskUsageSnapshot;
import com.wellerix.headlamp.api.ListWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.RemoveWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.Summary;
import com.wellerix.headlamp.api.UserGroupPair;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Watched directories and usage history on PostgreSQL: adding, listing and removing watched
 * directories, their deactivation by the index manager's loop, the persistence thread's history
 * rows and getHistoricalDiskUsage2. The HDFS is an index left in the scratch dir as a reindex
 * leaves it; each test uses its own HDFS name, so runs never see each other's rows.
 */
public class BeancounterTest {
  /**
   * A class rule creates one folder for all tests and removes it after the last one.
   */
  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();
  /**
   * The derived names such as HDFS + "w" inherit the nanoTime suffix, so WHERE hdfs_name clauses
   * never pick up rows left by earlier runs.
   */
  private static final String HDFS = "hdfs" + System.nanoTime();
  private static EntityManagerFactory emf;
  private static HeadlampIndexManager manager;
  private static HeadlampServiceImpl service;

  @BeforeClass
  public static void indexedHdfs() throws Exception {
    emf = TestDatabase.emf();
    File scratch = TMP.newFolder("scratch");
    File dir = new File(scratch, HDFS);
    // The index goes under scratch/<HDFS>/index and the aggregates under
    // scratch/<HDFS>/aggregates. The arguments follow IndexBuilderCDH's order: 2 writer threads, a
    // queue of 100, a RAM buffer of 16, a merge factor of 10, no optimize and no HBase publishing.
    // The hooks config has no HBase roots and no service monitor.
    LuceneImageVisitor visitor = new LuceneImageVisitor(new File(dir, "index").getPath(),
        new File(dir, "aggregates"), 2, 100, 16, 10, false, false,
        new PostIndexBuildHooksConfig(Collections.emptyMap(), null));
    // Parents are visited before their children. With replication 2, the summaries become ann eng
    // 100 200 2 (her directory and a), bob ops 30 60 2, and hdfs hdfs 0 0 2 (/ and /user).
    visitor.start();
    visitor.visit(status("/", -1, "hdfs", "hdfs"));
    visitor.visit(status("/user", -1, "hdfs", "hdfs"));
    visitor.visit(status("/user/ann", -1, "ann", "eng"));
    visitor.visit(status("/user/ann/a", 100, "ann", "eng"));
    visitor.visit(status("/user/bob", -1, "bob", "ops"));
    visitor.visit(status("/user/bob/b", 30, "bob", "ops"));
    visitor.finish(false);
    // A fresh fsimage: the manager's loop skips fetching (nothing listens on the NameNode port).
    new File(dir, "fsimage").createNewFile();
    // The descriptor lists one HDFS service, named HDFS, with a NameNode on localhost port 1 and
    // no service config.
    File descriptor = TMP.newFile();
    Files.write(descriptor.toPath(), ("{\"services\": [{\"name\": \"" + HDFS + "\", \"type\": "
        + "\"HDFS\", \"version\": \"7.1.0\", \"clusterId\": 1, \"serviceState\": \"STARTED\", "
        + "\"config\": {}, \"roles\": [{\"name\": \"nn\", \"type\": \"NAMENODE\", \"hostname\": "
        + "\"localhost\", \"config\": {\"namenode_port\": \"1\", \"dfs_http_port\": \"1\"}}]}]}")
        .getBytes(StandardCharsets.UTF_8));
    // -s is the scratch directory that holds the HDFS folder written above.
    HeadlampConfiguration conf = new HeadlampConfiguration(new String[] {"--mgmt-home",
        "stubs/conf/mgmt-home", "-s", scratch.getPath(), "-u", "3600", "-scmurl",
        descriptor.toURI().toString()});
    // The SCM user and password are null.
    manager = new HeadlampIndexManager(PollingScmProxy.createAndPopulate(conf.getScmUrl(), null,
        null, conf.getScmProxyTimeout(), conf.getScmProxyPollInterval(), null), emf, conf);
    // getSearchService is only used after initializeIndexes.
    manager.initializeIndexes();
    service = manager.getSearchService(HDFS);
  }

  @AfterClass
  public static void stop() throws Exception {
    // Stopping the manager also ends the loop started by the persistence test. hdfs-site.xml is
    // the file the manager writes into the working directory.
    manager.stop();
    new File("hdfs-site.xml").delete();
  }

  @Test
  public void watchedDirectoriesAreAddedListedAndRemovedIdempotently() throws Exception {
    // The rows are stored under this name, but the sizes in the listing come from the service's
    // own index, as the /user/ann assertions show.
    String hdfs = HDFS + "w";
    add(hdfs, "/user/ann", "/user/bob", "/nowhere");
    // Adding /user/ann again leaves it listed once.
    add(hdfs, "/user/ann");
    Map<String, FileSearchResult> listed = list(hdfs, null);
    // list returns a TreeMap, so the keys are sorted by path.
    assertEquals("[/nowhere, /user/ann, /user/bob]", "" + listed.keySet());
    assertEquals(100, listed.get("/user/ann").getSize());
    assertEquals(200, listed.get("/user/ann").getRawSize());
    assertEquals("ann", listed.get("/user/ann").getOwner());
    // /nowhere is listed but has no raw size, since the index has no such path.
    assertFalse(listed.get("/nowhere").isSetRawSize());
    // Giving a parent path narrows the listing to directories under it, and "/" gives the same
    // listing as null.
    assertEquals("[/user/ann, /user/bob]", "" + list(hdfs, "/user").keySet());
    assertEquals(listed.keySet(), list(hdfs, "/").keySet());
    assertEquals("[]", "" + list(HDFS + "other", null).keySet());

    assertTrue(remove(hdfs, "/user/bob", "/nowhere"));
    // This call fails because it mixes /user/bob, which is already removed, with a path that was
    // never added.
    assertFalse(remove(hdfs, "/user/bob", "/never/added"));
    assertEquals("[/user/ann]", "" + list(hdfs, null).keySet());
    add(hdfs, "/user/bob");
    assertEquals("[/user/ann, /user/bob]", "" + list(hdfs, null).keySet());
    // After the re-add there are still only two /user rows: the removed row is reactivated and no
    // new row is inserted.
    assertEquals("[2]", "" + TestDatabase.query(emf, "SELECT count(*) FROM "
        + "beancounter_watched_directory WHERE hdfs_name = ?1 AND path LIKE ?2", hdfs, "/user%"));
  }

  @Test
  public void persistenceThreadRecordsUsageAndReindexLoopDeactivatesMissingDirectories()
      throws Exception {
    // /gone is not in the index, so the loop has to deactivate it later.
    add(HDFS, "/user/ann", "/gone");
    BeancounterDiskUsagePersistenceThread thread =
        new BeancounterDiskUsagePersistenceThread(emf, manager, Duration.standardHours(1));
    // As a daemon, the thread does not keep the JVM alive after the tests.
    thread.setDaemon(true);
    thread.start();
    String userRows = "SELECT user_name || ' ' || group_name || ' ' || bytes || ' ' || raw_bytes "
        + "|| ' ' || file_count FROM beancounter_user_group_history WHERE hdfs_name = ?1 "
        + "ORDER BY 1";
    // The thread runs on its own schedule, so the test polls until the first rows appear.
    await(() -> !TestDatabase.query(emf, userRows, HDFS).isEmpty());
    assertEquals("[ann eng 100 200 2, bob ops 30 60 2, hdfs hdfs 0 0 2]",
        "" + TestDatabase.query(emf, userRows, HDFS));
    // /gone is recorded with zeros, while /user/ann counts its directory and its one file: 100
    // bytes, 200 raw, 2 entries.
    assertEquals("[/gone 0 0 0, /user/ann 100 200 2]", "" + TestDatabase.query(emf,
        "SELECT d.path || ' ' || h.bytes || ' ' || h.raw_bytes || ' ' || h.file_count FROM "
        + "beancounter_watched_directory_history h JOIN beancounter_watched_directory d ON "
        + "d.id = h.watched_directory_id WHERE d.hdfs_name = ?1 ORDER BY 1", HDFS));

    // Starting the loop is what deactivates /gone. The test then waits until only one directory is
    // listed.
    manager.start();
    await(() -> list(HDFS, null).size() == 1);
    assertEquals("[/user/ann]", "" + list(HDFS, null).keySet());
    // An index not loaded yet deactivates nothing.
    add(HDFS + "u", "/user/ann");
    // No index is loaded under HDFS + "u", so this update has nothing to compare against.
    new HeadlampServiceImpl(emf).updateDiskUsageReportDatabase(HDFS + "u");
    assertEquals("[/user/ann]", "" + list(HDFS + "u", null).keySet());
  }

  @Test
  public void historyHasOneSnapshotPerSliceAndFillsEmptySlices() throws Exception {
    String hdfs = HDFS + "h";
    add(hdfs, "/user/ann");
    // day1 is at 10:00 in the default time zone. The second sample falls on the same day, two
    // hours later, and the third falls two days later.
    DateTime day1 = new DateTime(2024, 3, 4, 10, 0);
    BeancounterDiskUsagePersistenceThread persister =
        new BeancounterDiskUsagePersistenceThread(emf, manager, Duration.standardHours(1));
    // Summary takes bytes, file count and raw bytes. For ann at the second sample that is (2, 1,
    // 6).
    int[] annBytes = {1, 2, 3};
    DateTime[] dates = {day1, day1.plusHours(2), day1.plusDays(2)};
    for (int i = 0; i < dates.length; i++) {
      Instant at = dates[i].toInstant();
      Map<UserGroupPair, Summary> summaries = ImmutableMap.of(
          new UserGroupPair("ann", "eng"), new Summary(annBytes[i], 1, 3 * annBytes[i]),
          new UserGroupPair("bob", "eng"), new Summary(10, 2, 30));
      // Each instant is written in its own transaction, with both the user-group summaries and the
      // watched-directory usage.
      TestDatabase.inTransaction(emf, em -> persister.persistUserGroupSummaries(hdfs, at, em,
          summaries) + persister.persistWatchedDirectories(hdfs, at, em, service));
    }
    // The empty middle day is filled with a snapshot dated at its last second, one millisecond
    // before the third day starts, truncated to seconds.
    long filler = TimeUnit.MILLISECONDS.toSeconds(day1.plusDays(2).withTimeAtStartOfDay()
        .getMillis() - 1);
    // The first day has two samples, but only the 12:00 one is returned, so each slice keeps its
    // latest sample.
    String expectedDates = Arrays.asList(seconds(dates[1]), filler, seconds(dates[2])).toString();

    List<HistoricalDiskUsageSnapshot> users = history(hdfs, DiskUsageType.USER, day1);
    assertEquals(expectedDates, "" + dates(users));
    assertTrue(users.get(1).isFiller());
    // ann at the kept first-day sample gives bytes 2, count 1 and raw 3×2 = 6.
    assertEquals(new HistoricalDiskUsageEntry(2, 1, 6), users.get(0).getByOwner().get("ann"));
    assertEquals(new HistoricalDiskUsageEntry(3, 1, 9), users.get(2).getByOwner().get("ann"));
    assertEquals(new HistoricalDiskUsageEntry(10, 2, 30), users.get(2).getByOwner().get("bob"));

    List<HistoricalDiskUsageSnapshot> groups = history(hdfs, DiskUsageType.GROUP, day1);
    assertEquals(expectedDates, "" + dates(groups));
    // The group eng sums ann and bob: 3 + 10 = 13 bytes, 1 + 2 = 3 files and 9 + 30 = 39 raw.
    assertEquals(new HistoricalDiskUsageEntry(13, 3, 39), groups.get(2).getByOwner().get("eng"));

    List<HistoricalDiskUsageSnapshot> dirs = history(hdfs, DiskUsageType.DIRECTORY, day1);
    assertEquals(expectedDates, "" + dates(dirs));
    // The directory values come from the index, 100 bytes, 2 entries and 200 raw, not from the
    // summaries passed in.
    assertEquals(new HistoricalDiskUsageEntry(100, 2, 200),
        dirs.get(0).getByOwner().get("/user/ann"));
  }

  private static List<HistoricalDiskUsageSnapshot> history(String hdfs, DiskUsageType type,
      DateTime from) throws Exception {
    // The window runs from an hour before day1 to three days after it, in epoch seconds, with one
    // slice per day.
    return service.getHistoricalDiskUsage2(new HistoricalDiskUsageRequest(type,
        seconds(from.minusHours(1)), seconds(from.plusDays(3)), HistogramTimeUnit.DAYS, hdfs))
        .getEntries();
  }

  private static long seconds(DateTime t) {
    return TimeUnit.MILLISECONDS.toSeconds(t.getMillis());
  }

  private static List<Long> dates(List<HistoricalDiskUsageSnapshot> snapshots) {
    return snapshots.stream().map(s -> s.getDate()).collect(Collectors.toList());
  }

  private static void add(String hdfs, String... paths) {
    assertTrue(service.addWatchedDirectories(
        new AddWatchedDirectoriesRequest(hdfs, Arrays.asList(paths))).isSuccess());
  }

  private static boolean remove(String hdfs, String... paths) {
    return service.removeWatchedDirectories(
        new RemoveWatchedDirectoriesRequest(hdfs, Arrays.asList(paths))).isSuccess();
  }

  /**
   * Keying by path sorts the results and keeps the last result for any repeated path.
   */
  private static Map<String, FileSearchResult> list(String hdfs, String parent) {
    Map<String, FileSearchResult> byPath = new TreeMap<String, FileSearchResult>();
    for (FileSearchResult r : service.listWatchedDirectories(
        new ListWatchedDirectoriesRequest(hdfs).setParentPath(parent)).getWatchedDirectories()) {
      byPath.put(r.getPath(), r);
    }
    return byPath;
  }

  private interface Condition {
    boolean holds() throws Exception;
  }

  private static void await(Condition condition) throws Exception {
    // The condition is checked every 200 ms. The assertion fails once 30 seconds pass with the
    // condition still false.
    for (long end = System.currentTimeMillis() + 30000; !condition.holds(); Thread.sleep(200)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
    }
  }

  /** A directory when length is -1, else a file with replication 2. */
  private static FileStatus status(String path, long length, String owner, String group) {
    // A directory gets length and replication 0. A file gets replication 2, which doubles its raw
    // size, so 100 becomes 200.
    boolean dir = length < 0;
    return new FileStatus(dir ? 0 : length, dir, dir ? 0 : 2, 128, 1000, 1000,
        new FsPermission((short) 0755), owner, group, null, new Path(path), -1, -1);
  }
}
