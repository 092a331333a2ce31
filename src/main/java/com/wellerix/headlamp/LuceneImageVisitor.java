/*
 * Builds a Lucene index of a file system image and, alongside it, keeps in memory totals per
 * directory, summaries per owner and group, and histograms of file ages. The caller must call
 * start before any visit and finish exactly once at the end. Each visit adds one document through
 * the concurrent writer and walks the shared directories map from the entry's parent up to the
 * root, adding file counts and sizes to every ancestor. finish closes that writer, reopens the
 * index to rewrite each directory's document with its totals, writes the aggregates to a Thrift
 * file, and then runs the optional HBase space publisher over the same directories map.
 */
package com.wellerix.headlamp;

import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageVisitor;
import com.wellerix.headlamp.api.AggregateData;
import com.wellerix.headlamp.api.FileSearchType;
import com.wellerix.headlamp.api.Summary;
import com.wellerix.headlamp.api.SummaryMap;
import com.wellerix.headlamp.api.TimeHistogram;
import com.wellerix.headlamp.api.TimeHistograms;
import com.wellerix.headlamp.api.UserGroupPair;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.joda.time.MutableDateTime;
import org.joda.time.ReadWritableInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The LuceneImageVisitor class writes an FsImage to lucene
 * index file. The file can be queried to get data that
 * describes the space/directory usage in a hdfs cluster.
 *
 */
public class LuceneImageVisitor implements OfflineImageVisitor {
  /**
   * The log.
   */
  private static final Logger LOG = LoggerFactory.getLogger(LuceneImageVisitor.class);

  /**
   * Date/time format as seen in lsr.
   */
  private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

  /**
   * The maximum number of days is the maximum time window of usage data
   * that headlamp can distinguish nicely
   */
  private static final int TWO_YEARS_DAYS = 730;

  /**
   * HDFS root path, or "/".
   */
  private static final String ROOT_PATH = "/";

  /**
   * start sets this writer and visit writes through it, so visit before start has no writer to
   * use; finish closes it and sets it back to null.
   */
  private ConcurrentIndexWriter iWriter = null; // null until started.

  /**
   * A separate index writer to update directory information.  This is
   * kept as a separate writer to reduce how much memory the
   * ConcurrentIndexWriter is taking up.
   */
  private IndexWriter updateDirWriter = null;

  /**
   * The path to the index data.
   */
  private final String indexFilePath;

  /**
   * The index writer num threads.
   */
  private final int indexWriterNumThreads;

  /**
   * The index writer max queue size.
   */
  private final int indexWriterMaxQueueSize;

  /**
   * The lucene ram buffer size.
   */
  private final int luceneRamBufferSize;

  /**
   * The lucene merge factor.
   */
  private final int luceneMergeFactor;

  /**
   * Whether lucene optimization is enabled.
   */
  private final boolean isLuceneOptimizeEnabled;

  /**
   * Publish hbase space.
   */
  private final boolean publishHbaseSpace;

  /**
   * The hooks config.
   */
  private final PostIndexBuildHooksConfig hooksConfig;

  /**
   * Paths -> directory summaries.
   */
  @VisibleForTesting
  public final Map<String, DirectoryInfo> directories = Maps.newHashMap();

  // Histogram information
  /**
   * The accessFiles.
   */
  private final Long[] accessFiles = new Long[TWO_YEARS_DAYS];

  /**
   * The modifiedFiles.
   */
  private final Long[] modifiedFiles = new Long[TWO_YEARS_DAYS];

  /**
   * The accessBytes.
   */
  private final Long[] accessBytes = new Long[TWO_YEARS_DAYS];

  /**
   * The modifiedBytes.
   */
  private final Long[] modifiedBytes = new Long[TWO_YEARS_DAYS];

  /**
   * The aggregates in thrift format.
   */
  private AggregateData aggregates = new AggregateData();

  /**
   * The time at which indexing started.
   */
  private long indexStartTime = System.currentTimeMillis();

  /**
   * The aggregatesFile.
   */
  private File aggregatesFile;

  /**
   * The modification time.
   */
  private long modificationTime;

  /**
   * Instantiates a new lucene image visitor.
   *
   * @param filename the file name
   * @param aggregatesFile the aggregates
   * @param indexWriterNumThreads the number of threads that index writers will use
   * @param indexWriterMaxQueueSize the max queue size on the index writes
   * @param luceneRamBufferSize the lucene ram buffer size
   * @param luceneMergeFactor the lucene merge factor
   * @param isLuceneOptimizeEnabled is lucene optimization enabled after index is generated
   * @param publishHbaseSpace Should Hbase space usage be published or not
   * @param hooksConfig Configuration parameters necessary for running hooks
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public LuceneImageVisitor(String filename, File aggregatesFile,
    int indexWriterNumThreads, int indexWriterMaxQueueSize,
    int luceneRamBufferSize, int luceneMergeFactor,
    boolean isLuceneOptimizeEnabled, boolean publishHbaseSpace,
    PostIndexBuildHooksConfig hooksConfig) throws IOException {
    // Delegates with printToScreen set to false.
    this(filename, aggregatesFile, indexWriterNumThreads,
      indexWriterMaxQueueSize, luceneRamBufferSize, luceneMergeFactor,
      isLuceneOptimizeEnabled, publishHbaseSpace, hooksConfig, false);
  }

  /**
   * Instantiates a new lucene image visitor.
   *
   * @param filename the file name
   * @param aggregatesFile the aggregates
   * @param indexWriterNumThreads the number of threads that index writers will use
   * @param indexWriterMaxQueueSize the max queue size on the index writes
   * @param luceneRamBufferSize the lucene ram buffer size
   * @param luceneMergeFactor the lucene merge factor
   * @param isLuceneOptimizeEnabled is lucene optimization enabled after index is generated
   * @param publishHbaseSpace Should Hbase space usage be published or not
   * @param hooksConfig Configuration parameters necessary for running hooks
   * @param printToScreen the print to screen
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public LuceneImageVisitor(String filename, File aggregatesFile,
    int indexWriterNumThreads, int indexWriterMaxQueueSize,
    int luceneRamBufferSize, int luceneMergeFactor,
    boolean isLuceneOptimizeEnabled, boolean publishHbaseSpace,
    PostIndexBuildHooksConfig hooksConfig, boolean printToScreen)
      throws IOException {
    this.indexWriterNumThreads = indexWriterNumThreads;
    this.indexWriterMaxQueueSize = indexWriterMaxQueueSize;
    this.luceneRamBufferSize = luceneRamBufferSize;
    this.luceneMergeFactor = luceneMergeFactor;
    this.isLuceneOptimizeEnabled = isLuceneOptimizeEnabled;
    this.indexFilePath = filename;
    this.publishHbaseSpace = publishHbaseSpace;
    this.hooksConfig = hooksConfig;
    this.aggregatesFile = aggregatesFile;
    // The summary map is created here because visit reads and fills it without any null check.
    this.aggregates.perUserGroupPair = new SummaryMap();
    this.aggregates.perUserGroupPair.setSummary(
      new HashMap<UserGroupPair, Summary>());

    this.aggregates.timeHistograms = new TimeHistograms();
    this.aggregates.timeHistograms.access = new TimeHistogram();
    // Arrays.asList returns a list backed by the array, so the later in-place increments in visit
    // show up in the histograms that close serializes.
    this.aggregates.timeHistograms.access.setBytes(Arrays.asList(accessBytes));
    this.aggregates.timeHistograms.access.setFiles(Arrays.asList(accessFiles));
    this.aggregates.timeHistograms.modified = new TimeHistogram();
    this.aggregates.timeHistograms.modified.setBytes(Arrays.asList(modifiedBytes));
    this.aggregates.timeHistograms.modified.setFiles(Arrays.asList(modifiedFiles));

    // Initialize arrays to 0
    Arrays.fill(accessBytes, 0L);
    // The Long arrays start out holding nulls, and an unboxed += on a null element would throw, so
    // these fills must run before the first visit.
    Arrays.fill(accessFiles, 0L);
    Arrays.fill(modifiedBytes, 0L);
    Arrays.fill(modifiedFiles, 0L);
  }

  /**
   * Gets the parent path given a path.
   *
   * @param path the path
   * @return the parent path
   */
  private String getParent(String path) {
    // Return null if at root, so we can stop iterating.
    if (path.equals(ROOT_PATH)) {
      // A null return ends the recursion in getOrCreateParentDirInfo and the upward walk in visit.
      return null;
    }

    return new IndexedPath(path).getParent();
  }

  /**
   * Creates a DirectoryInfo object for every directory (e.g. not files)
   * in the current FileStatus. Links children with parents.
   *
   * @param path the path
   * @return DirectoryInfo
   */
  @VisibleForTesting
  public DirectoryInfo getOrCreateParentDirInfo(String path) {
    // Null is the signal from getParent that the root has been passed, so the chain of parents
    // stops here.
    if (path == null) {
      return null;
    }

    // Get the current parent
    DirectoryInfo parentInfo = directories.get(path);
    // Each path is created only once, so a directory stays attached to a single parent's children
    // list no matter how many entries name it.
    if (parentInfo != null) {
      return parentInfo;
    }

    // else make this directory
    parentInfo = new DirectoryInfo();
    parentInfo.path = path;
    parentInfo.children = new ArrayList<DirectoryInfo>();
    // Recurses upward before this node is stored, so visiting "/a/b" when the map is empty creates
    // "/a/b", then its parent and so on up to "/", and each one gets linked into its parent's
    // children.
    parentInfo.parent = getOrCreateParentDirInfo(getParent(path));

    // set the parents
    if (parentInfo.parent != null) {
      parentInfo.parent.children.add(parentInfo);
    }

    // update stats and paths
    directories.put(path, parentInfo);

    return parentInfo;
  }

  /**
   * Add data to the parentDirInfo of path.
   *
   * @param path the path
   * @param rawSize the raw size
   */
  @VisibleForTesting
  public void setParentDirInfo(String path, long rawSize) {
    // So that we make sure the directory exists
    DirectoryInfo dirInfo = getOrCreateParentDirInfo(path);
    // This replaces rawSize rather than adding to it, so any total already gathered by visit for
    // this path is overwritten.
    dirInfo.rawSize = rawSize;
  }

  /**
   * How many days difference between index starting and passed in
   * timestamp.
   *
   * @param indexStart the index start
   * @param timestamp the access or modification time
   * @return the int
   */
  private int daysDiff(long indexStart, long timestamp) {
    // find the difference in days
    long diff = indexStart - timestamp;
    // TimeUnit.convert truncates, so a gap of 36 hours counts as day 1 and a gap of 23 hours
    // counts as day 0.
    int diff_days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

    // bound the diff between 0 and 2 years
    if (diff_days < 0) {
      // A timestamp later than indexStartTime gives a negative gap and is counted as day 0.
      diff_days = 0;
    } else if (diff_days >= TWO_YEARS_DAYS) {
      // Anything 730 days old or older lands in the last bucket, 729, so the histogram index never
      // goes past the end of the array.
      diff_days = TWO_YEARS_DAYS - 1;
    }

    return diff_days;
  }

  /**
   * Start indexing.
   *
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public void start() throws IOException {
    LOG.info("Starting index build");
    // Opens the index directory on disk at indexFilePath; visit needs the writer this produces.
    iWriter = LuceneHelper.createIndexWriter(
      FSDirectory.open(new File(indexFilePath)), true,
      this.indexWriterNumThreads, this.indexWriterMaxQueueSize,
      this.luceneRamBufferSize, this.luceneMergeFactor);
  }

  /**
   * Visit.
   *
   * @param status the status
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public void visit(FileStatus status)
    throws IOException {

    // Fill object to add to Lucene DB
    IndexedFile indexed = new IndexedFile();
    // The path is taken from the URI, so only the path part of a full file system URI is indexed.
    indexed.setNamePathAndParent(
        status.getPath().toUri().getPath());
    indexed.setOwner(status.getOwner());
    indexed.setGroup(status.getGroup());
    indexed.setMode(status.getPermission().toShort(), status.isDir());

    indexed.setModTime(status.getModificationTime());
    // This call does nothing at all, because updateHighestSeenTimestamp has an empty body.
    updateHighestSeenTimestamp(status.getModificationTime());

    indexed.setAccessTime(status.getAccessTime());
    updateHighestSeenTimestamp(status.getAccessTime());

    indexed.setSize(status.getLen());
    indexed.setReplication(status.getReplication());

    // For directories, we store the quotas:
    if (status.isDir()) {
      indexed.setDsQuota(status.getDsQuota());
      indexed.setNsQuota(status.getNsQuota());
    }
    // Only regular files count as one file here; directories and symlinks leave the file count
    // unset.
    if(!status.isDir() && status.getSymlink() == null) {
      indexed.setFileCount(1L);
    }

    // A replication of 0 is treated as 1, so a 100-byte file gives 300 at replication 3 and 100 at
    // replication 0.
    long rawSize = status.getLen()
      * Math.max(status.getReplication(), 1);
    indexed.setRawSize(rawSize);
    String path = indexed.getPath();

    // build Lineage and aggregates for directory
    if(indexed.isDir()) {
      // A directory lists itself in its own lineage, so a search by lineage for a directory also
      // matches the directory itself.
      indexed.addToLineage(path);
    }

    String parentPath = indexed.getParent();
    // Makes sure the whole chain of ancestors exists in the directories map before the walk below.
    DirectoryInfo parentInfo =
      getOrCreateParentDirInfo(parentPath);

    // Update each parent directory with a reference to each
    // path -> parent as we load files [path = directory]
    do {
      // Every ancestor up to the root is added to the lineage, so for "/a/f" the loop adds "/a"
      // and then "/".
      indexed.addToLineage(parentInfo.path);

      // Update the entry for file counting.
      // If we are at root, don't update anything
      if (!path.equals(ROOT_PATH)) {
        // Each entry other than the root adds 1 to every ancestor, whether it is a file or a
        // directory. With "/a" holding only "/a/f", "/a" ends with 1 and "/" ends with 2.
        parentInfo.fileCount++;
      }

      // Skip if we have dir
      if (!indexed.isDir()) {
        // Only non-directory entries add bytes, so a directory's sizes are the sums of the files
        // below it and are never counted twice through its subdirectories.
        parentInfo.rawSize += indexed.getRawSize();
        parentInfo.size += indexed.getSize();
      }

      // move up
      parentInfo = parentInfo.parent;
    } while (parentInfo != null);

    // add entry to index
    Document doc =  indexed.getNewDocument();
    // The document carries only the values for this entry; the directory totals are written into
    // it later, in updateDirectoryAggregate.
    iWriter.addDocument(doc);

    // Aggregates
    UserGroupPair key = new UserGroupPair(indexed.getOwner(), indexed.getGroup());
    // Every entry, directories included, adds to the count of its owner/group pair; a directory
    // adds 0 bytes, as its own length is 0.
    Summary s = this.aggregates.perUserGroupPair.summary.get(key);
    if (s == null) {
      s = new Summary();
      this.aggregates.perUserGroupPair.summary.put(key, s);
    }
    s.bytes += indexed.getSize();
    ++s.count;
    s.rawBytes  += indexed.getRawSize();

    // The access histogram counts only regular files, while the modification histogram below
    // counts every entry, directories included.
    if (!status.isDir() && status.getSymlink() == null) {
      // Histogram
      int access_diff = daysDiff(this.indexStartTime, status.getAccessTime());
      this.accessFiles[access_diff] += 1;
      this.accessBytes[access_diff] += status.getLen();
    }

    int mod_diff = daysDiff(this.indexStartTime, status.getModificationTime());
    this.modifiedFiles[mod_diff] += 1;
    this.modifiedBytes[mod_diff] += status.getLen();
  }

  /**
   * Not applicable when we're not parsing edit logs.
   */
  public void setLastTransactionId(long lastTxId) {}

  /**
   * Finish indexing.
   *
   * @param errorsOccurred the errors occurred
   */
  public void finish(boolean errorsOccurred) {
    try {
      // close the index
      if (iWriter != null) {
        // close to ensure that things shutdown correctly
        // can't optimize due to thread mismatch error
        iWriter.close();
        // The concurrent writer has to be closed first so that its documents are on disk when the
        // searcher below opens the index.
        iWriter = null;
      }

      // now update directory aggregate info, unless there
      // was an initial error
      if (!errorsOccurred) {
        LOG.debug("Persisting directory aggregates for {} directories",
          this.directories.size());
        // The searcher sees the index as it stood after the first writer closed; the updates that
        // follow go through a separate writer.
        IndexSearcher iSearcher = new IndexSearcher(
          FSDirectory.open(new File(indexFilePath)));
        try {
          updateDirectoryAggregate(iSearcher);
        } finally {
          // The searcher is closed in finally even if a directory update fails; that failure still
          // reaches the catch below.
          iSearcher.close();
        }
      }

      // If errors occurred, updateDirWriter was never created, so close returns at once and no
      // aggregates file is written.
      close();

      if (!errorsOccurred) {
        // Hooks run only after the index and the aggregates file have been written successfully.
        executePostIndexBuildHooks();
      }
    } catch (IOException ioe) {
      // IOExceptions are logged and not thrown further, so the caller cannot tell that finish
      // failed.
      LOG.error("Error closing Lucene index.", ioe);
    }
  }

  /**
   * Update the root paths with aggregate data.
   *
   * @param iSearcher the lucene search object
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private void updateDirectoryAggregate(IndexSearcher iSearcher)
      throws IOException {
    // This stage may use quite a bit of memory,
    // we close ram writers as we no longer need them
    // to free some space.
    updateDirWriter = LuceneHelper.createSingleThreadedIndexWriter(
      FSDirectory.open(new File(indexFilePath)),
      false,
      luceneRamBufferSize, luceneMergeFactor);

    // Goes through every directory that visit gathered and writes its totals into that directory's
    // own document.
    for (Map.Entry<String, DirectoryInfo> entry : directories.entrySet()) {
      // Find this parent entry
      Term term = new Term(
        LuceneHelper.getFileSearchType(FileSearchType.PATH),
        entry.getKey());
      // Looks up the directory's document by exact match on its path field and keeps only the
      // first hit.
      ScoreDoc[] scoreDocs =
        iSearcher.search(new TermQuery(term), 1).scoreDocs;

      // We should have one entry. Can't do anything if we really
      // don't, but we should at least skip this to not break
      // other paths.
      if (scoreDocs.length < 1) {
        // A directory that was only created as an ancestor, and never visited itself, has no
        // document and is skipped here.
        LOG.error("Directory info for " + entry.getKey() + " exists,"
          + " but Lucene document could not be found");
        continue;
      }

      // The FILECOUNT update below pre-increments fileCount, so the stored count includes the
      // directory itself, and the map that the HBase publisher receives keeps this incremented
      // value.
      Document doc = iSearcher.doc(scoreDocs[0].doc);

      // Update fields
      LuceneHelper.updateNumericFieldInDocument(doc,
        LuceneHelper.getFileSearchType(FileSearchType.FILECOUNT),
        ++entry.getValue().fileCount);
      LuceneHelper.updateNumericFieldInDocument(doc,
        LuceneHelper.getFileSearchType(FileSearchType.RAW_SIZE),
        entry.getValue().rawSize);
      LuceneHelper.updateNumericFieldInDocument(doc,
        LuceneHelper.getFileSearchType(FileSearchType.SIZE),
        entry.getValue().size);

      // Update indexed
      LuceneHelper.reIndexNumericFieldsInDocument(doc);
      // updateDocument removes the documents that match the path term and adds the changed copy,
      // so each directory keeps a single document.
      updateDirWriter.updateDocument(term, doc);
    }
  }

  /**
   * Save off aggregate data and exit.
   *
   * @throws IOException Signals that an I/O exception has occurred.
   */
  void close() throws IOException {
    // updateDirWriter exists only when updateDirectoryAggregate ran, so this guard also skips
    // writing the aggregates after a failed build.
    if (updateDirWriter == null)
      return;

    try {
      // If enabled, optimize directory index.
      if (isLuceneOptimizeEnabled) {
        updateDirWriter.optimize();
      }
    } finally {
      // The writer is closed and cleared even if optimize throws, but that exception then skips
      // the aggregates write below.
      updateDirWriter.close();
      updateDirWriter = null;
    }
    // Now store our metadata
    ThriftFileHelper.write(this.aggregatesFile, this.aggregates);
    // The logged length is read back from the file just written.
    LOG.info(String.format("Wrote '%s' (%d bytes)",
      aggregatesFile, this.aggregatesFile.length()));
  }

  /**
   * Execute post index build hooks.
   */
  @VisibleForTesting
  public void executePostIndexBuildHooks() {
    // Any exception from a hook is caught and logged, so a failed publish never undoes or fails an
    // index that was built successfully.
    try {
      if (publishHbaseSpace) {
        // The publisher gets the live directories map, including the counts that
        // updateDirectoryAggregate incremented.
        HeadlampHbaseSpaceUsagePublisher hbasePublisher =
          new HeadlampHbaseSpaceUsagePublisher(this.directories,
            this.hooksConfig.getHbaseServiceToRootDirMap(),
            this.hooksConfig.getIndexTimestamp(),
            this.hooksConfig.getSmonAddress());
        LOG.info("Starting publishing HBase metrics");
        hbasePublisher.publishMetrics();
        LOG.info("Finished publishing HBase metrics");
      }
    } catch (Exception ex) {
      LOG.error("Error executing post index build hook:", ex);
    }
  }

  /**
   * We aren't persisting the timestamp anymore.
   *
   * @param timestamp the new highest seen timestamp
   */
  private void updateHighestSeenTimestamp(long timestamp) {}


  /**
   * Parses the date to epoch time.
   *
   * @param value the mod time from FileStatus
   * @return the time (ms)
   */
  @VisibleForTesting
  long parseDate(String value) {
    ReadWritableInstant instant = new MutableDateTime();
    // Joda's parseInto returns a negative position when parsing fails; in that case the method
    // logs and returns 0 instead of throwing.
    if ((dateFormat.parseInto(instant, value, 0)) < 0) {
      LOG.error("Error parsing mod time {}", value);
      return 0;
    }

    // The instant is a fresh MutableDateTime in the default time zone, so the parsed value is read
    // in that zone.
    return instant.getMillis();
  }
}
