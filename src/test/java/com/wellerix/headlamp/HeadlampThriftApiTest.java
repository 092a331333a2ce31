package com.wellerix.headlamp;

import static com.wellerix.headlamp.api.FileSearchType.FILENAME;
import static com.wellerix.headlamp.api.FileSearchType.GROUP;
import static com.wellerix.headlamp.api.FileSearchType.MODE;
import static com.wellerix.headlamp.api.FileSearchType.MTIME;
import static com.wellerix.headlamp.api.FileSearchType.OWNER;
import static com.wellerix.headlamp.api.FileSearchType.PATH;
import static com.wellerix.headlamp.api.FileSearchType.REPLICATION;
import static com.wellerix.headlamp.api.FileSearchType.SIZE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.enterprise.ssl.SSLFactory;
import com.wellerix.headlamp.api.AccessSearchRequest;
import com.wellerix.headlamp.api.FileSearchRequest;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.FileSearchType;
import com.wellerix.headlamp.api.GetFilesWithQuotasRequest;
import com.wellerix.headlamp.api.GetSummaryRequest;
import com.wellerix.headlamp.api.GetTimeHistogramsRequest;
import com.wellerix.headlamp.api.HeadlampOperationException;
import com.wellerix.headlamp.api.HeadlampService;
import com.wellerix.headlamp.api.MultiFileSearchRequest;
import com.wellerix.headlamp.api.QueryTerm;
import com.wellerix.headlamp.api.QuotaSearchType;
import com.wellerix.headlamp.api.SetQuotaRequest;
import com.wellerix.headlamp.api.Summary;
import com.wellerix.headlamp.api.SummaryMap;
import com.wellerix.headlamp.api.TimeHistograms;
import com.wellerix.headlamp.api.UserGroupPair;
import com.wellerix.standin.HdfsStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every call HeadlampRequestRedirector routes, through a Thrift client, against the redirector
 * served as HeadlampServer.serveFileSearch serves it, over the index the index manager builds from
 * a stand-in HDFS. Service "hdfs" (nameservice ns1) is indexed; "hdfs2" names a NameNode that does
 * not answer, so its index never gets data.
 */
public class HeadlampThriftApiTest {
  private static final long DAY = 86400000L;
  private static final long HOUR = 3600000L;
  /**
   * Captured once at class load; the fixture times and the MTIME range are all relative to it.
   */
  private static final long NOW = System.currentTimeMillis();
  /**
   * 2^30 bytes.
   */
  private static final long GB = 1L << 30;
  /**
   * The trailing slash makes this prefix match everything below /data but not /data itself. That
   * is why /data never appears in the results that use it.
   */
  private static final QueryTerm UNDER_DATA = str(PATH, "/data/", true);

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static MiniDFSCluster dfs;
  private static DistributedFileSystem fs;
  private static HeadlampIndexManager manager;
  private static HeadlampRequestRedirector redirector;
  private static TServer server;
  private static HeadlampService.Client client;

  @BeforeClass
  public static void setUp() throws Exception {
    int rpc = TestPorts.freePort();
    int http = TestPorts.freePort();
    dfs = HdfsStandIn.start(tmp.newFolder("dfs"), rpc, http);
    fs = dfs.getFileSystem();
    // Octal modes: 0755 gives group r-x and others r-x. The access and MODE tests depend on these
    // exact bits.
    mkdir("/data", "alice", "eng", 0755);
    file("/data/a.txt", 100, "alice", "eng", 0644);
    file("/data/b.log", 2000, "bob", "ops", 0600);
    file("/data/c.txt", 500, "bob", "eng", 0640);
    mkdir("/data/sub", "bob", "eng", 0770);
    file("/data/sub/d.txt", 50, "bob", "eng", 0664);
    mkdir("/data/open", "carol", "ops", 0757);
    mkdir("/data/closed", "carol", "ops", 0750);
    mkdir("/quota", "dave", "dev", 0775);
    // Files are created with one replica; raising b.log to 3 makes its raw size 2000 × 3 = 6000,
    // as the bob/ops summary expects.
    fs.setReplication(new Path("/data/b.log"), (short) 3);
    // setTimes takes the modification time, then the access time. a.txt gets an mtime one hour
    // past 400 days ago and an atime one hour past 100 days ago. The histograms are then expected
    // to report it under keys 400 and 100.
    fs.setTimes(new Path("/data/a.txt"), NOW - 400 * DAY - HOUR, NOW - 100 * DAY - HOUR);
    // An access time of -1 leaves atime unchanged; only the mtime moves, to one hour past 10 days
    // ago, histogram key 10.
    fs.setTimes(new Path("/data/b.log"), NOW - 10 * DAY - HOUR, -1);
    // /data/sub gets both quotas: namespace 100 and diskspace 10 GB.
    fs.setQuota(new Path("/data/sub"), 100, 10 * GB);
    // QUOTA_DONT_SET leaves the namespace quota unset, so /data/open shows up in DISKSPACE
    // searches but not in NAMESPACE ones.
    fs.setQuota(new Path("/data/open"), HdfsConstants.QUOTA_DONT_SET, 5 * GB);
    // Saved after every change above, so the index build sees the finished tree.
    HdfsStandIn.saveNamespace(dfs);

    File descriptor = tmp.newFile("cluster.json");
    // Service "hdfs" gets nameservice ns1 and the live NameNode ports. "hdfs2" gets two fresh
    // ports that nothing listens on, so its index is registered but never filled.
    Files.write(descriptor.toPath(), String.format("{\"services\": [%s, %s]}",
        hdfs("hdfs", rpc, http, ", \"dfs_federation_namenode_nameservice\": \"ns1\""),
        hdfs("hdfs2", TestPorts.freePort(), TestPorts.freePort(), ""))
        .getBytes(StandardCharsets.UTF_8));
    // As HeadlampServer builds them from its options; none of these calls needs the database.
    HeadlampConfiguration conf = new HeadlampConfiguration(new String[] {"--mgmt-home",
        "stubs/conf/mgmt-home", "-s", tmp.newFolder("scratch").getPath(), "-u", "3600",
        "-scmurl", descriptor.toURI().toString()});
    // The proxy is built from the parsed options the way HeadlampServer builds it; -u 3600 is
    // passed as the update frequency.
    PollingScmProxy proxy = PollingScmProxy.createAndPopulate(conf.getScmUrl(),
        conf.getScmUser(), conf.getScmPassword(), conf.getScmProxyTimeout(),
        conf.getScmProxyPollInterval(), SSLFactory.getHttpConnectionConfigurator(
            conf.getConfig(), conf.getSSLFactoryConfiguration()));
    manager = new HeadlampIndexManager(proxy, HdfsIndexTest.noDatabase(), conf);
    // start() returns before indexing finishes. The loop polls every 200 ms until the index time
    // is nonzero, with a two-minute deadline. The "hdfs/ns1" key combines the service name and the
    // nameservice.
    manager.start();
    long deadline = System.currentTimeMillis() + 120000;
    while (manager.getSearchService("hdfs/ns1").getLastIndexTime().getMillis() == 0) {
      assertTrue("no index built", System.currentTimeMillis() < deadline);
      Thread.sleep(200);
    }

    // As HeadlampServer.serveFileSearch serves it.
    redirector = new HeadlampRequestRedirector(manager);
    // Port 0 lets the OS pick a free port; the real one is read back from the bound socket when
    // the client is opened.
    TServerSocket socket = new TServerSocket(0);
    TThreadPoolServer.Args args = new TThreadPoolServer.Args(socket);
    args.processor(new HeadlampService.Processor<HeadlampService.Iface>(redirector))
        .inputTransportFactory(new TTransportFactory())
        .outputTransportFactory(new TTransportFactory())
        .inputProtocolFactory(new TBinaryProtocol.Factory())
        .outputProtocolFactory(new TBinaryProtocol.Factory());
    server = new TThreadPoolServer(args);
    // serve() blocks for the life of the server, so it runs on its own thread.
    new Thread(server::serve).start();
    client = ThriftClients.open(socket.getServerSocket().getLocalPort());
  }

  @AfterClass
  public static void tearDown() throws Exception {
    // Each step is null-checked because setUp may have failed before creating it.
    if (server != null) {
      server.stop();
    }
    if (manager != null) {
      manager.stop();
    }
    if (dfs != null) {
      dfs.shutdown();
    }
    // HeadlampIndexManager writes it into the working directory.
    new File("hdfs-site.xml").delete();
  }

  @Test
  public void fileSearchStringTerms() throws Exception {
    // bob owns b.log, c.txt, sub and sub/d.txt. UNDER_DATA keeps the match to paths below /data.
    assertEquals(Set.of("/data/b.log", "/data/c.txt", "/data/sub", "/data/sub/d.txt"),
        paths(search(null, false, 0, str(OWNER, "bob", false), UNDER_DATA)));
    // The spaces around the prefix text are expected to be ignored, so this behaves as prefix
    // /data/s.
    assertEquals(Set.of("/data/sub", "/data/sub/d.txt"),
        paths(search(null, false, 0, str(PATH, " /data/s ", true))));
    // A non-prefix PATH term is an exact match, so children of /data are excluded.
    assertEquals(Set.of("/data"), paths(search(null, false, 0, str(PATH, "/data", false))));
    assertEquals(Set.of("/data/a.txt", "/data/c.txt", "/data/sub/d.txt"),
        paths(search(null, false, 0, str(FILENAME, "*.txt", false))));
    // A non-prefix FILENAME "b" is expected to find only b.log.
    assertEquals(Set.of("/data/b.log"), paths(search(null, false, 0, str(FILENAME, "b", false))));
    // Group eng below /data gives a.txt, c.txt, sub and sub/d.txt. The negated owner term then
    // removes alice's a.txt.
    assertEquals(Set.of("/data/c.txt", "/data/sub", "/data/sub/d.txt"), paths(search(null, false,
        0, str(GROUP, "eng", false), str(OWNER, "alice", false).setNegated(true), UNDER_DATA)));
    // Negated terms only: everything else.
    Set<String> rest = paths(search(null, false, 0, str(PATH, "/data", true).setNegated(true)));
    // With only negated terms, the search returns everything outside /data, which includes /quota.
    assertTrue(rest.contains("/quota"));
    assertFalse(rest.stream().anyMatch(p -> p.startsWith("/data")));
  }

  @Test
  public void fileSearchRangesSortAndLimit() throws Exception {
    assertEquals(Set.of("/data/a.txt", "/data/c.txt"),
        paths(search(null, false, 0, range(SIZE, 100L, true, 2000L, false), UNDER_DATA)));
    // Flipping the inclusive ends to (100, 2000] swaps a.txt for b.log.
    assertEquals(Set.of("/data/c.txt", "/data/b.log"),
        paths(search(null, false, 0, range(SIZE, 100L, false, 2000L, true), UNDER_DATA)));
    // With no start and an inclusive end of 100 days ago, only a.txt (modified about 400 days ago)
    // matches. b.log is only 10 days old and the rest are new.
    assertEquals(Set.of("/data/a.txt"),
        paths(search(null, false, 0, range(MTIME, null, true, NOW - 100 * DAY, true))));
    // MODE and REPLICATION are indexed as ints.
    assertEquals(Set.of("/data/sub", "/data/open", "/data/closed"), paths(search(null, false, 0,
        range(MODE, (long) LuceneHelper.DIR_MODE_START, true,
            (long) LuceneHelper.DIR_MODE_END, true), UNDER_DATA)));
    // With no end, the range is replication of 2 or more, which only b.log (3) reaches.
    assertEquals(Set.of("/data/b.log"),
        paths(search(null, false, 0, range(REPLICATION, 2L, true, null, true))));

    // Sort by SIZE descending, limit 2: b.log (2000), then c.txt (500).
    assertEquals(Arrays.asList("/data/b.log", "/data/c.txt"),
        list(search("SIZE", true, 2, UNDER_DATA)));
    // Ascending PATH sort puts /data/c.txt before /data/closed because '.' sorts before 'l'.
    assertEquals(Arrays.asList("/data/a.txt", "/data/b.log", "/data/c.txt"),
        list(search("PATH", false, 3, UNDER_DATA)));
    assertEquals(Arrays.asList("/data/b.log"), list(search("REPLICATION", true, 1, UNDER_DATA)));
    // Seven entries lie below /data, so a limit of 4 truncates the result.
    assertEquals(4, search(null, false, 4, UNDER_DATA).size());
  }

  @Test
  public void multiFileSearchJoinsTermListsWithoutDuplicates() throws Exception {
    // The three term lists match {a.txt}, {b.log} and {a.txt}. The union holds a.txt once, which
    // the size check of 2 confirms, since a Set alone would hide duplicates.
    List<FileSearchResult> found = client.multiFileSearch2(new MultiFileSearchRequest("hdfs",
        Arrays.asList(Arrays.asList(str(OWNER, "alice", false), UNDER_DATA),
            Arrays.asList(range(SIZE, 2000L, true, null, true), UNDER_DATA),
            Arrays.asList(str(PATH, "/data/a.txt", false)))).setNameservice("ns1"))
        .getSearchResults();
    assertEquals(2, found.size());
    assertEquals(Set.of("/data/a.txt", "/data/b.log"), paths(found));
  }

  @Test
  public void filesWithQuotas() throws Exception {
    List<FileSearchResult> ds = quotas(QuotaSearchType.DISKSPACE, "/data");
    // /data/sub has both quotas and /data/open only a diskspace quota. Directories without quotas
    // are left out.
    assertEquals(Set.of("/data/sub", "/data/open"), paths(ds));
    FileSearchResult sub = ds.stream().filter(r -> r.getPath().equals("/data/sub")).findFirst()
        .get();
    assertEquals(10 * GB, sub.getDsQuota());
    assertEquals(100, sub.getNsQuota());
    // /data/open has no namespace quota, so NAMESPACE finds only /data/sub.
    assertEquals(Set.of("/data/sub"), paths(quotas(QuotaSearchType.NAMESPACE, "/data")));
    assertEquals(Set.of("/data/sub", "/data/open"), paths(quotas(QuotaSearchType.ALL, "/data")));
    // Searching under /data/sub finds nothing, so the parent path itself is not counted, only
    // entries below it.
    assertTrue(quotas(QuotaSearchType.ALL, "/data/sub").isEmpty());
    Set<String> all = paths(quotas(QuotaSearchType.DISKSPACE, null));
    // Leaving the parent unset gives the same result as parent "/".
    assertEquals(all, paths(quotas(QuotaSearchType.DISKSPACE, "/")));
    assertTrue(all.containsAll(Set.of("/data/sub", "/data/open")));
    assertFalse(paths(quotas(QuotaSearchType.NAMESPACE, null)).contains("/data/open"));
  }

  @Test
  public void accessSearchByGroupOrOthers() throws Exception {
    // Read and write are both needed: read-only /data and /data/closed do not match.
    assertEquals(Set.of("/data/sub", "/data/open"), access("eng", "/data"));
    // For ops, /data/open matches through its others bits (7); its group bits (5) lack write.
    // /data/closed has group 5 and others 0, so it does not match.
    assertEquals(Set.of("/data/open"), access("ops", "/data"));
    // /data/sub is 0770 owned by group eng, so ops has neither group nor others write access
    // there.
    assertEquals(Set.of(), access("ops", "/data/sub"));
    try {
      access("", "/data");
      fail();
    } catch (HeadlampOperationException e) {
      // The empty group is rejected with this exact message.
      assertEquals("Cannot conduct access rights search for empty group name.", e.getMessage());
    }
  }

  @Test
  public void summariesAndHistogramsFromAggregates() throws Exception {
    SummaryMap map = client.getPerUserGroupPairSummary2(
        new GetSummaryRequest("hdfs").setNameservice("ns1"));
    // The summary map carries the time of the index it came from, which must be set after the
    // build.
    assertTrue(map.getIndexTimestamp() > 0);
    // alice/eng owns /data and a.txt: two entries, 100 bytes, and 100 raw with one replica. These
    // match the asserted 100, 2, 100.
    assertEquals(new Summary(100, 2, 100), map.getSummary().get(new UserGroupPair("alice", "eng")));
    assertEquals(new Summary(2000, 1, 6000), map.getSummary().get(new UserGroupPair("bob", "ops")));
    // carol/ops owns only the two directories /data/open and /data/closed, so it has two entries
    // and no bytes.
    assertEquals(new Summary(0, 2, 0), map.getSummary().get(new UserGroupPair("carol", "ops")));
    TimeHistograms h = client.getTimeHistograms2(
        new GetTimeHistogramsRequest("hdfs").setNameservice("ns1"));
    // Histogram keys are whole days: a.txt shows under 400 for modification and 100 for access,
    // and b.log under 10.
    assertEquals(1, (long) h.getModified().getFiles().get(400));
    assertEquals(100, (long) h.getModified().getBytes().get(400));
    assertEquals(1, (long) h.getModified().getFiles().get(10));
    assertEquals(1, (long) h.getAccess().getFiles().get(100));

    // hdfs2 has an index, but no data yet.
    String notYet = "Aggregate data has not been initialized.";
    // hdfs2 has a registered index that never built, so both aggregate calls fail with this
    // message.
    expect(notYet, () -> client.getPerUserGroupPairSummary2(new GetSummaryRequest("hdfs2")));
    expect(notYet, () -> client.getTimeHistograms2(new GetTimeHistogramsRequest("hdfs2")));
    // Aggregates that fail to load are not reported as available.
    HeadlampServiceImpl unloaded = new HeadlampServiceImpl(HdfsIndexTest.noDatabase());
    try {
      // The scratch/hdfs/ns1/index path follows the -s scratch folder given in setUp. The
      // aggregates directory does not exist, so setData must throw IOException.
      unloaded.setData(new File(tmp.getRoot(), "scratch/hdfs/ns1/index"),
          new File(tmp.getRoot(), "no-aggregates"), false);
      fail();
    } catch (IOException expected) {
      // After a failed load, the instance still reports its aggregates as uninitialized rather
      // than empty.
      expect(notYet, () -> unloaded.getPerUserGroupPairSummary2(null));
    }
  }

  @Test
  public void routingByServiceAndNameservice() throws Exception {
    // hdfs is registered with nameservice ns1, so a request naming only the service cannot find
    // it.
    expect("Could not access index for service 'hdfs'. If High Availability is enabled, "
        + "nameservice must also be specified.", () -> client.fileSearch2(request("hdfs", null)));
    expect("Could not access index for service 'hdfs', nameservice 'ns2'.",
        () -> client.fileSearch2(request("hdfs", "ns2")));
    // hdfs2 has no nameservice, so routing finds its index, which is still empty.
    expect("Index not initialized.", () -> client.fileSearch2(request("hdfs2", null)));

    // These are the calls without the 2 suffix.
    List<Call> deprecated = Arrays.asList(() -> client.fileSearch(List.of()),
        () -> client.multiFileSearch(List.of()), () -> client.setDiskspaceQuota("/data", 1),
        () -> client.setNamespaceQuota("/data", 1), () -> client.getPerUserGroupPairSummary(),
        () -> client.getTimeHistograms());
    for (Call call : deprecated) {
      try {
        call.run();
        fail();
      } catch (TApplicationException e) {
        // The direct call below shows the redirector throws UnsupportedOperationException. Through
        // Thrift the client sees that as a TApplicationException of type INTERNAL_ERROR.
        assertEquals(TApplicationException.INTERNAL_ERROR, e.getType());
      }
    }
    try {
      redirector.setNamespaceQuota("/data", 1);
      fail();
    } catch (UnsupportedOperationException e) {
      assertTrue(e.getMessage().endsWith("Use setNamespaceQuota2 instead."));
    }
  }

  @Test
  public void quotasChangeOnHdfsAndInTheIndex() throws Exception {
    Path quota = new Path("/quota");
    // The same request object is reused; each setValue changes it in place before the next call.
    SetQuotaRequest set = new SetQuotaRequest("hdfs", "/quota", 3 * GB).setNameservice("ns1");
    client.setDiskspaceQuota2(set);
    // An unset quota is reported as -1 both by HDFS and in the index, so setting only the
    // diskspace quota leaves the namespace quota at -1.
    assertQuotas(quota, -1, 3 * GB);
    client.setNamespaceQuota2(set.setValue(40));
    // Setting one kind of quota leaves the other as it was.
    assertQuotas(quota, 40, 3 * GB);
    client.setDiskspaceQuota2(set.setValue(-1));
    // A value of -1 clears the quota.
    assertQuotas(quota, 40, -1);
    client.setNamespaceQuota2(set.setValue(-1));
    assertQuotas(quota, -1, -1);
    // The rewritten document keeps the fields other searches use.
    assertEquals(Set.of("/quota"), access("dev", "/quota"));

    // A directory made after the index build is fetched from HDFS and added.
    fs.mkdirs(new Path("/fresh"));
    // /fresh did not exist when the index was built.
    client.setNamespaceQuota2(new SetQuotaRequest("hdfs", "/fresh", 7).setNameservice("ns1"));
    assertQuotas(new Path("/fresh"), 7, -1);
    // The owner comes from the HDFS status, so the added entry must carry real file metadata, not
    // only quota values.
    assertEquals(fs.getFileStatus(new Path("/fresh")).getOwner(),
        search(null, false, 0, str(PATH, "/fresh", false)).get(0).getOwner());
  }

  /**
   * Checks HDFS and the index agree on both quotas. The exact PATH search must find exactly one
   * indexed entry, so a duplicate from rewriting a document would fail here.
   */
  private static void assertQuotas(Path path, long ns, long ds) throws Exception {
    ContentSummary onHdfs = fs.getContentSummary(path);
    assertEquals(ns, onHdfs.getQuota());
    assertEquals(ds, onHdfs.getSpaceQuota());
    List<FileSearchResult> indexed = search(null, false, 0, str(PATH, path.toString(), false));
    assertEquals(1, indexed.size());
    assertEquals(ns, indexed.get(0).getNsQuota());
    assertEquals(ds, indexed.get(0).getDsQuota());
  }

  /**
   * Unlike Runnable, this lets the lambdas throw checked Thrift and IO exceptions.
   */
  private interface Call {
    void run() throws Exception;
  }

  /**
   * Only HeadlampOperationException counts, and only a message starting with the given text. Any
   * other exception propagates and fails the test.
   */
  private static void expect(String message, Call call) throws Exception {
    try {
      call.run();
      fail("expected: " + message);
    } catch (HeadlampOperationException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
  }

  private static FileSearchRequest request(String hdfsName, String nameservice) {
    // A "/" prefix matches every path, so routing is tested rather than the query terms.
    FileSearchRequest r = new FileSearchRequest(hdfsName, List.of(str(PATH, "/", true)));
    return nameservice == null ? r : r.setNameservice(nameservice);
  }

  /**
   * A null sortBy leaves the server's default order, and reverse is then ignored. A limit of 0
   * means no limit is set on the request.
   */
  private static List<FileSearchResult> search(String sortBy, boolean reverse, int limit,
      QueryTerm... terms) throws Exception {
    FileSearchRequest r = request("hdfs", "ns1").setQueryTermList(Arrays.asList(terms));
    if (sortBy != null) {
      r.setSortBy(sortBy).setSortReverse(reverse);
    }
    return client.fileSearch2(limit == 0 ? r : r.setLimit(limit)).getSearchResults();
  }

  private static List<FileSearchResult> quotas(QuotaSearchType type, String parent)
      throws Exception {
    GetFilesWithQuotasRequest r = new GetFilesWithQuotasRequest("hdfs", type).setNameservice("ns1");
    // A null parent leaves the parent path unset on the request.
    return client.getFilesWithQuotas(parent == null ? r : r.setParentPath(parent));
  }

  private static Set<String> access(String group, String dir) throws Exception {
    return paths(client.accessSearch(new AccessSearchRequest("hdfs", group, dir)
        .setNameservice("ns1")).getSearchResults());
  }

  private static QueryTerm str(FileSearchType type, String text, boolean prefix) {
    return new QueryTerm(type).setQueryText(text).setIsPrefix(prefix);
  }

  /**
   * A null start or end leaves that side of the range open, and its inclusive flag is not set.
   */
  private static QueryTerm range(FileSearchType type, Long start, boolean startInclusive,
      Long end, boolean endInclusive) {
    QueryTerm t = new QueryTerm(type);
    if (start != null) {
      t.setStartOfRange(start).setStartInclusive(startInclusive);
    }
    return end == null ? t : t.setEndOfRange(end).setEndInclusive(endInclusive);
  }

  /**
   * Collecting to a Set drops order and duplicates, so callers that care about either check size
   * or use list instead.
   */
  private static Set<String> paths(Collection<FileSearchResult> results) {
    return results.stream().map(FileSearchResult::getPath).collect(Collectors.toSet());
  }

  /**
   * Keeps the server's order, for the sort assertions.
   */
  private static List<String> list(List<FileSearchResult> results) {
    return results.stream().map(FileSearchResult::getPath).collect(Collectors.toList());
  }

  private static void mkdir(String path, String owner, String group, int mode) throws Exception {
    Path p = new Path(path);
    // Owner and mode are set after mkdirs, so only the last path component gets them. /data/sub
    // relies on /data already existing with its own settings.
    fs.mkdirs(p);
    fs.setOwner(p, owner, group);
    fs.setPermission(p, new FsPermission((short) mode));
  }

  private static void file(String path, int size, String owner, String group, int mode)
      throws Exception {
    Path p = new Path(path);
    // Created with replication 1; the content is zero bytes of the given length.
    try (FSDataOutputStream out = fs.create(p, (short) 1)) {
      out.write(new byte[size]);
    }
    fs.setOwner(p, owner, group);
    fs.setPermission(p, new FsPermission((short) mode));
  }

  /**
   * Builds the JSON for one HDFS service with a single NAMENODE role on localhost. The %1$s name
   * is used for both the service and the role. The more text is spliced into the role config after
   * the image transfer timeout and must begin with a comma when it is not empty.
   */
  private static String hdfs(String name, int rpc, int http, String more) {
    return String.format("{\"name\": \"%1$s\", \"type\": \"HDFS\", \"version\": \"7.1.0\", "
        + "\"clusterId\": 1, \"serviceState\": \"STARTED\", \"config\": "
        + "{\"hdfs_user_to_impersonate\": \"hdfs\", \"hadoop_security_authentication\": "
        + "\"simple\"}, \"roles\": [{\"name\": \"%1$s-NAMENODE-1\", \"type\": \"NAMENODE\", "
        + "\"hostname\": \"localhost\", \"config\": {\"namenode_port\": \"%2$d\", "
        + "\"dfs_http_port\": \"%3$d\", \"dfs_image_transfer_timeout\": \"60000\"%4$s}}]}",
        name, rpc, http, more);
  }

}
