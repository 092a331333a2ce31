/*
 * Answers HeadlampService calls from in-memory synthetic data so the UI can run without a real
 * index. The constructor builds fixed user and group names and a random membership from a seeded
 * Random. Per-pair summaries and daily disk-usage history are generated on each call. Watched
 * directories live in a multimap keyed by HDFS name and seeded under "DEFAULT", and the three
 * methods touching it are synchronized on the instance. Every other method throws an unchecked
 * RuntimeException.
 */
package com.wellerix.headlamp;

import com.wellerix.headlamp.api.AccessSearchRequest;
import com.wellerix.headlamp.api.AccessSearchResponse;
import com.wellerix.headlamp.api.AddWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.AddWatchedDirectoriesResult;
import com.wellerix.headlamp.api.FileSearchRequest;
import com.wellerix.headlamp.api.FileSearchResponse;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.GetFilesWithQuotasRequest;
import com.wellerix.headlamp.api.GetSummaryRequest;
import com.wellerix.headlamp.api.GetTimeHistogramsRequest;
import com.wellerix.headlamp.api.HeadlampService;
import com.wellerix.headlamp.api.HistoricalDiskUsageEntry;
import com.wellerix.headlamp.api.HistoricalDiskUsageRequest;
import com.wellerix.headlamp.api.HistoricalDiskUsageResult;
import com.wellerix.headlamp.api.HistoricalDiskUsageSnapshot;
import com.wellerix.headlamp.api.ListWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.ListWatchedDirectoriesResult;
import com.wellerix.headlamp.api.MultiFileSearchRequest;
import com.wellerix.headlamp.api.QueryTerm;
import com.wellerix.headlamp.api.RemoveWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.RemoveWatchedDirectoriesResult;
import com.wellerix.headlamp.api.SetQuotaRequest;
import com.wellerix.headlamp.api.Summary;
import com.wellerix.headlamp.api.SummaryMap;
import com.wellerix.headlamp.api.TimeHistograms;
import com.wellerix.headlamp.api.UserGroupPair;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.thrift.TException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;

/**
 * Mock for testing Ui only.
 *
 */
public class MockHeadlampService implements HeadlampService.Iface {

  public static final int NUM_USERS = 10;
  private static final int NUM_GROUPS = 10;
  private static final int MAX_GROUPS_PER_USER = 5;
  /**
   * 1L << 40 bounds each synthetic per-pair byte count below 2^40.
   */
  private static final long MAX_BYTES_PER_USER = 1L << 40;
  private static final int REPLICATION_FACTOR = 3;

  private final List<String> users;
  private final List<String> groups;
  private final Map<String, List<String>> userGroupMap;

  // watched directories per HDFS name
  Multimap<String, String> watchedDirsPerHdfs = HashMultimap.create();

  /**
   * The fixed seed reproduces the same memberships for each new instance. Summary calls keep
   * drawing from the same Random, so each call returns different numbers.
   */
  private final Random random = new Random(1234567890L);

  /**
   * Shared instance returned by getInstance; the public constructor can still create instances
   * with separate state.
   */
  private static final MockHeadlampService INSTANCE = new MockHeadlampService();

  public static HeadlampService.Iface getInstance() {
    return INSTANCE;
  }

  public MockHeadlampService() {
    users = new ArrayList<String>(NUM_USERS);
    for (int i = 0; i < NUM_USERS; ++i) {
      users.add("user_" + i);
    }

    groups = new ArrayList<String>(NUM_GROUPS);
    for (int i = 0; i < NUM_GROUPS; ++i) {
      groups.add("group_" + i);
    }

    userGroupMap = new HashMap<String, List<String>>();
    for (String user : users) {
      // nextInt(5) yields 0 to 4, and 0 is raised to 1, so each user ends up with 1 to 4 groups.
      int numGroupsForUser = random.nextInt(MAX_GROUPS_PER_USER);
      if (numGroupsForUser == 0) {
        numGroupsForUser = 1;
      }
      Set<String> groupsForUser = new HashSet<String>(numGroupsForUser);
      // The set starts with the user's own name as a group, so a user whose count is 1 belongs
      // only to that group.
      groupsForUser.add(user);

      // Repeated picks of a group already present leave the set unchanged, so the loop keeps
      // drawing until the size is reached; for a count of 3, "user_0" might get group_7 and
      // group_2.
      while (groupsForUser.size() < numGroupsForUser) {
        groupsForUser.add(groups.get(random.nextInt(NUM_GROUPS)));
      }

      userGroupMap.put(user, new ArrayList<String>(groupsForUser));
    }

    // HashMultimap.get returns a live view, so addAll through it inserts into the multimap.
    watchedDirsPerHdfs.get("DEFAULT").addAll(ImmutableList.of("/", "/user",
        "/foo"));
  }

  @Override
  public FileSearchResponse fileSearch2(FileSearchRequest request) {
    throw new RuntimeException("Unimplemented");
  }

  @Override
  public List<FileSearchResult> getFilesWithQuotas(GetFilesWithQuotasRequest req) {
    throw new RuntimeException("Unimplemented");
  }

  @Override
  public AccessSearchResponse accessSearch(AccessSearchRequest request) {
    throw new RuntimeException("Unimplemented");
  }

  @Override
  public SummaryMap getPerUserGroupPairSummary2(GetSummaryRequest request) {
    SummaryMap res = new SummaryMap();
    for (String user : users) {
      for (String group : userGroupMap.get(user)) {
        UserGroupPair userGroup = new UserGroupPair(user, group);
        // The remainder lies strictly between -2^40 and 2^40, so abs gives 0 to 2^40 - 1. The file
        // count is bytes over 2^30, so 5·2^30 bytes gives 5 files, and raw bytes are three times
        // the bytes.
        long bytes = Math.abs(random.nextLong() % MAX_BYTES_PER_USER);
        long count = bytes / (1L << 30);
        long rawBytes = bytes * REPLICATION_FACTOR;
        Summary summary = new Summary(bytes, count, rawBytes);
        res.putToSummary(userGroup, summary);
      }
    }
    // Current time in milliseconds.
    res.setIndexTimestamp(new Instant().getMillis());
    return res;
  }

  @Override
  public TimeHistograms getTimeHistograms2(GetTimeHistogramsRequest request) {
    throw new RuntimeException("Unimplemented");
  }

  @Override
  public FileSearchResponse multiFileSearch2(MultiFileSearchRequest request) {
    throw new RuntimeException("Unimplemented");
  }

  @Override
  public void setDiskspaceQuota2(SetQuotaRequest request) {
    throw new RuntimeException("Unimplemented");
  }

  @Override
  public void setNamespaceQuota2(SetQuotaRequest request) {
    throw new RuntimeException("Unimplemented");
  }

  @Override
  public HistoricalDiskUsageResult getHistoricalDiskUsage2(
      HistoricalDiskUsageRequest request) throws TException {
    long startDate = request.getStartDate();
    long endDate = request.getEndDate();
    // Request dates are epoch seconds; Joda needs milliseconds, hence the factor 1000, read in
    // UTC.
    DateTime start = new DateTime(startDate * 1000, DateTimeZone.UTC);
    DateTime end = new DateTime(endDate * 1000, DateTimeZone.UTC);

    HistoricalDiskUsageResult ret = new HistoricalDiskUsageResult();

    int j = 0;
    // One snapshot per day from start, excluding end, so equal dates produce no entries. j numbers
    // the days from 1.
    for (DateTime dt = start; dt.isBefore(end); dt = dt.plusDays(1)) {
      ++j;
      HistoricalDiskUsageSnapshot snap = new HistoricalDiskUsageSnapshot();
      snap.setDate(dt.getMillis() / 1000L);

      for (int i = 0; i < 10; ++i) {
        HistoricalDiskUsageEntry e = new HistoricalDiskUsageEntry();
        // j / 50 is integer division, so the multiplier is 1 for days 1 to 49 and 2 for days 50 to
        // 99. |sin i| is 0 for i = 0, so "user0" is always zero; for i = 1, about 0.84 gives about
        // 16.8M bytes on day 1.
        double coeff = Math.abs(Math.sin(i)) * (1 + (j / 50));
        e.setBytes((long) (20000000 * coeff));
        e.setRawBytes((long) (60000000 * coeff));
        e.setFiles((long) (2000 * coeff));
        // Owner keys are "user0" to "user9", separate from the "user_N" names built in the
        // constructor.
        snap.putToByOwner("user" + i, e);
      }

      ret.addToEntries(snap);
    }

    // Constant index timestamp, unlike the current time used by the other responses.
    ret.setIndexTimestamp(1234);

    return ret;
  }

  @Override
  public synchronized RemoveWatchedDirectoriesResult removeWatchedDirectories(
      RemoveWatchedDirectoriesRequest request) throws TException {
    // Removing through the live view updates the multimap, and an HDFS name left with no
    // directories disappears from it. The result reports success unconditionally.
    watchedDirsPerHdfs.get(request.getHdfsName()).removeAll(
        request.directoriesToRemove);
    return new RemoveWatchedDirectoriesResult(true, null);
  }

  @Override
  public synchronized AddWatchedDirectoriesResult addWatchedDirectories(
      AddWatchedDirectoriesRequest request) throws TException {
    // Set semantics ignore directories already watched; the result always reports success.
    watchedDirsPerHdfs.get(request.getHdfsName()).addAll(
        request.directoriesToAdd);
    return new AddWatchedDirectoriesResult(true, null);
  }

  @Override
  public synchronized ListWatchedDirectoriesResult listWatchedDirectories(
      ListWatchedDirectoriesRequest request) throws TException {
    ListWatchedDirectoriesResult res = new ListWatchedDirectoriesResult();
    res.setHdfsName(request.getHdfsName());
    res.setIndexTimestamp(new Instant().getMillis());
    // Starting from an empty list keeps the field set when the name has no directories, because
    // get returns an empty collection for an unknown name.
    res.setWatchedDirectories(Lists.<FileSearchResult> newArrayList());
    for (String path : watchedDirsPerHdfs.get(request.getHdfsName())) {
      FileSearchResult r = new FileSearchResult();
      r.setPath(path);
      res.addToWatchedDirectories(r);
    }
    return res;
  }

  @Override
  public List<FileSearchResult> fileSearch(List<QueryTerm> queryTermList)
      throws TException {
    throw new RuntimeException("Unimplemented");
  }

  @Override
  public List<FileSearchResult> multiFileSearch(
      List<List<QueryTerm>> queryTermList) throws TException {
    throw new RuntimeException("Unimplemented");
  }

  @Override
  public void setDiskspaceQuota(String path, long value) throws TException {
    throw new RuntimeException("Unimplemented");
  }

  @Override
  public void setNamespaceQuota(String path, long value) throws TException {
    throw new RuntimeException("Unimplemented");
  }

  @Override
  public SummaryMap getPerUserGroupPairSummary() throws TException {
    throw new RuntimeException("Unimplemented");
  }

  @Override
  public TimeHistograms getTimeHistograms() throws TException {
    throw new RuntimeException("Unimplemented");
  }
}
