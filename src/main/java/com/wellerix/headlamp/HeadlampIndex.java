/*
 * Manages the on-disk index for one HDFS service, or one name service within it, and keeps its
 * search service pointed at the current files. Each run of reindex downloads a new fsimage into a
 * temporary file and builds the index and aggregates into temporary paths. Only if both steps
 * succeed does loadNewSearchIndex shut the search service down, move each temporary file over its
 * live counterpart and restart the service on the live files. Statistics for the run in progress
 * go into one object, which is copied into the published JMX snapshot when the run ends, whether
 * it succeeded or not.
 */
package com.wellerix.headlamp;

import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.headlamp.api.HeadlampOperationException;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.io.FileUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to store properties and information relevant to a single active
 * HDFS service.
 */
public class HeadlampIndex implements HeadlampIndexMXBean {

  private static final Logger LOG = LoggerFactory.getLogger(HeadlampIndex.class);

  // Constants for paths
  private static final String FSIMAGE_FILE = "fsimage";
  /**
   * Each live file has a ".tmp" sibling in the same directory; fetching and building write only to
   * the sibling, and replaceFile later moves it over the live name.
   */
  private static final String FSIMAGE_TMP_FILE = FSIMAGE_FILE + ".tmp";
  private static final String INDEX_DIR = "index";
  private static final String INDEX_TMP_DIR = INDEX_DIR + ".tmp";
  private static final String AGGREGATES_FILE = "aggregates";
  private static final String AGGREGATES_TMP_FILE = AGGREGATES_FILE + ".tmp";

  private final String serviceName;

  private final String nameService;

  /**
   * The context key of this index. This is the key for looking up this index's
   * cdh metadata from the cdh context.
   */
  private final String contextKey;

  private final HeadlampConfiguration conf;

  /**
   * Not final because updateConfiguration may turn security off, though never on.
   */
  private boolean securityEnabled;

  private final HeadlampServiceImpl searchService;

  private final NameNodeAccessor accessor;

  private final AbstractIndexBuilder indexBuilder;

  private final FSImageFetcher fsImageFetcher;


  private final CdhExecutor executor;

  private File fsImage, tempFsImage;
  private File index, tempIndex;
  private File aggregates, tempAggregates;

  /**
   * Volatile because JMX readers may call getIndexStats from another thread; the field is only
   * ever swapped for a fresh copy, never mutated in place.
   */
  private volatile HeadlampIndexStats globalIndexStats;

  /**
   * Mutated field by field during a run and replaced with a new object at the start of each run
   * that is not skipped.
   */
  private HeadlampIndexStats localIndexStats;

  public HeadlampIndex(EntityManagerFactory emf, String hdfsName,
      String nameService, IndexRuntimeConfig indexConfig,
      CdhVersion version, HeadlampConfiguration conf) throws Exception {
    this.serviceName = hdfsName;
    this.nameService = nameService;
    this.contextKey = getIndexIdentifier(hdfsName, nameService);
    this.securityEnabled = indexConfig.isSecurityEnabled();

    this.conf = conf;

    // Must run before the builder and fetcher are created, because both are handed the temporary
    // file paths set here.
    initializeIndexFiles(conf.getScratchDir(), null);

    MapConfiguration hadoopConf =
        conf.getExecutorFactory().createConfig(securityEnabled);
    executor = conf.getExecutorFactory().createExecutor(version, hadoopConf, null, null,
        2);

    this.accessor = new NameNodeAccessor(hdfsName, nameService, indexConfig,
        executor, conf);

    this.indexBuilder =
        new IndexBuilderCDH(hadoopConf, tempFsImage, tempIndex,
          tempAggregates, executor,
          conf.getIndexWriterNumThreads(),
          conf.getIndexWriterMaxQueueSize(),
          conf.getLuceneRamBufferSizeMb(),
          conf.getLuceneMergeFactor(),
          conf.isLuceneOptimizeEnabled(),
          conf.getPublishHbaseSpace(),
          indexConfig.getPostIndexBuildHooksConfig());

    this.fsImageFetcher = new FSImageFetcher(hdfsName, nameService,
        indexConfig, conf.getSecurityResourceName(), tempFsImage, executor);

    searchService = new HeadlampServiceImpl(emf, accessor);
    searchService.setHeadlampIndex(this);

    // Reuses an index from an earlier process when both the index directory and the aggregates
    // file are already in place.
    if (isIndexInitialized()) {
      loadNewSearchIndex(conf.getIndexEnableQuotaReapply(),
          /*
           * No need to replace the old files because the HeadlampIndex instance is
           * being created and there is no search service currently running that
           * might need to reference these old files.
           */
          false);
    }

    // These are assigned after any initial load, so a run started before this point would find no
    // stats objects.
    this.globalIndexStats   = new HeadlampIndexStats();
    this.localIndexStats    = new HeadlampIndexStats();
  }

  /**
   * Initialize File objects for all index files.
   *
   * @param workingDir the base working directory
   * @param tempFsImage the temporary location to store this service's fsimage
   * download to before indexing, or null if the default should be used
   */
  private void initializeIndexFiles(String workingDir, File tempFsImage) {
    // The identifier may contain a slash, so "hdfs1" with name service "ns1" gives
    // "<scratch>/hdfs1/ns1", a nested directory that mkdirs creates in full.
    String hdfsWorkingDir =
        workingDir + "/" + getIndexIdentifier(serviceName, nameService);
    File dir = new File(hdfsWorkingDir);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    if (tempFsImage == null) {
      this.tempFsImage = new File(hdfsWorkingDir, FSIMAGE_TMP_FILE);
    } else {
      this.tempFsImage = tempFsImage;
    }

    fsImage = new File(hdfsWorkingDir, FSIMAGE_FILE);
    index = new File(hdfsWorkingDir, INDEX_DIR);
    tempIndex = new File(hdfsWorkingDir, INDEX_TMP_DIR);
    aggregates = new File(hdfsWorkingDir, AGGREGATES_FILE);
    tempAggregates = new File(hdfsWorkingDir, AGGREGATES_TMP_FILE);
  }

  long fsimageLastModified() {
    return fsImage.lastModified();
  }

  boolean isIndexInitialized() {
    return index.exists() && aggregates.exists();
  }

  long indexLastModified() {
    return index.lastModified();
  }

  /**
   * Download a new fsimage file.
   */
  void fetchFsImage() throws Exception {
    LOG.info("Fetching fsimage from " + contextKey);
    LOG.info("Writing fsimage to " + tempFsImage.getAbsolutePath());
    Instant start = new Instant();
    // The finally block records stats on both paths; a failed fetch reports an image size of 0
    // rather than the size of a partial file.
    boolean fetchFailed = false;
    try {
      fsImageFetcher.fetchImage();
    } catch (Exception e) {
      LOG.error("Failed to fetch new FS image ", e);
      fetchFailed = true;
      throw e;
    } finally {
      Instant end = new Instant();
      Duration fetchDuration = new Duration(start, end);
      if (fetchFailed) {
        localIndexStats.setLastImageSize(0);
      } else {
        localIndexStats.setLastImageSize(tempFsImage.length());
      }
      localIndexStats.setLastDownloadTimeMillis(end.getMillis());
      localIndexStats.setLastDownloadDurationMillis(fetchDuration.getMillis());
    }
    LOG.debug("Downloaded file " + tempFsImage.getAbsolutePath());

    // An equal size only gets logged; the new image is still used.
    LOG.debug("Current FS image size: " + fsImage.length());
    LOG.debug("New FS image size: " + tempFsImage.length());
    if (tempFsImage.length() == fsImage.length()) {
      LOG.info("FS image file length is same as last fetch.");
    }
  }

  void loadNewSearchIndex(boolean mergeExistingQuotas,
      boolean replaceOldFiles) throws IOException, HeadlampOperationException {
    try {
      // With replaceOldFiles false, nothing is shut down or moved and the service is just
      // (re)started on the live files.
      if (replaceOldFiles) {
        LOG.info("Temporarily shutting down search service");
        searchService.shutdown();

        LOG.info("Swapping index and FS image files");
        // The three swaps run in sequence; if one throws, the ones before it stay swapped, and the
        // finally still restarts the service on whatever files are live.
        replaceFile("FS Image", fsImage, tempFsImage);
        replaceFile("Index", index, tempIndex);
        replaceFile("Aggregate Summary", aggregates, tempAggregates);
      }
    } finally {
      try {
        LOG.info("Starting up search service");
        // Always reads the live paths, never the temporary ones, so this call only sees new data
        // after the swaps above.
        searchService.setData(index, aggregates, mergeExistingQuotas);
        searchService.setLastIndexTime(new Instant(fsImage.lastModified()));
      } catch (IOException e) {
        LOG.error("Error starting search service", e);
        throw e;
      }
    }
  }

  private void replaceFile(String name, File oldFile, File newFile)
      throws IOException {
    // Deleting first lets the move succeed, since the commons-io move methods will not overwrite
    // an existing destination.
    if (oldFile.exists()) {
      LOG.info(String.format("Deleting old %s (%s)", name, oldFile));
      FileUtils.forceDelete(oldFile);
    }
    LOG.info(String.format("Moving new %s in place.", name));
    // The index is a directory and needs moveDirectory; the fsimage and aggregates are plain
    // files.
    if (newFile.isDirectory()) {
      FileUtils.moveDirectory(newFile, oldFile);
    } else {
      FileUtils.moveFile(newFile, oldFile);
    }
  }

  /**
   * Build the HDFS Headlamp index
   */
  @VisibleForTesting
  protected void buildIndex() throws Throwable {
    LOG.info("Building index in " + tempIndex.getAbsolutePath() + " based on " +
        tempFsImage.getAbsolutePath());

    Instant start = new Instant();
    try {
      indexBuilder.buildIndex();
    } catch(Throwable e) {
      // Clean up "index.tmp", which a builder that failed early never made
      FileUtils.deleteQuietly(tempIndex);
      Instant end = new Instant();
      Duration indexDuration = new Duration(start, end);
      localIndexStats.setLastIndexTimeMillis(end.getMillis());
      localIndexStats.setLastIndexDurationMillis(indexDuration.getMillis());
      LOG.error("Failed to build index", e);
      throw e;
    }

    Instant end = new Instant();
    Duration indexDuration = new Duration(start, end);
    localIndexStats.setLastIndexTimeMillis(end.getMillis());
    localIndexStats.setLastIndexDurationMillis(indexDuration.getMillis());
  }

  public HeadlampServiceImpl getSearchService() {
    return searchService;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getNameService() {
    return nameService;
  }

  /**
   * Recover the index from the latest fsimage dump
   */
  void reindex(long updateFrequency) throws Throwable {
    long lastMod = fsimageLastModified();
    LOG.debug("FS image last fetched: " + lastMod);
    long currentTime = System.currentTimeMillis();
    // updateFrequency is in seconds. With 3600, an fsimage modified 30 minutes ago passes "lastMod
    // > now - 3,600,000" and the run is skipped. A missing fsimage has lastModified 0, so it never
    // causes a skip.
    if (isIndexInitialized()
         && lastMod > currentTime - updateFrequency * 1000L) {
      LOG.info("Index was updated recently. Skipping reindexing...");
      return;
    }

    localIndexStats = new HeadlampIndexStats();

    // If the fetch or build throws, the exception propagates past this block, so
    // loadNewSearchIndex is never reached and the old live files keep serving.
    try {
      fetchFsImage();
      buildIndex();
    } finally {
      // Update the all encompassing statistics in all cases
      globalIndexStats = new HeadlampIndexStats(localIndexStats);
    }

    // The swap happens only after a successful fetch and build, so a failed run leaves the live
    // files untouched.
    loadNewSearchIndex(conf.getIndexEnableQuotaReapply(),
        /*
         * There is a search service currently running that might need to
         * reference these old files so we MUST replace the old files.
         */
        true);
  }

  public void updateConfiguration(IndexRuntimeConfig indexConfig) {
    // The check happens before the fetcher and accessor are updated, so a rejected change leaves
    // all three unchanged.
    boolean securityEnabled = indexConfig.isSecurityEnabled();
    if (securityEnabled != this.securityEnabled) {
      if (securityEnabled) {
        String msg = "The Reports Manager must be restarted before it can "
            + "index a newly-secured service";
        LOG.error(msg);
        throw new RuntimeException(msg);
      }
      this.securityEnabled = securityEnabled;
    }
    fsImageFetcher.updateConfiguration(indexConfig);
    accessor.updateConfiguration(indexConfig);
  }

  public static String getIndexIdentifier(String hdfsName, String nameService) {
    // A null name service yields just the service name, e.g. "hdfs1"; otherwise "hdfs1/ns1". The
    // same string names the working directory and the JMX index.
    return hdfsName + ((nameService == null)  ? "" : "/" + nameService);
  }

  // JMX interface.

  @Override
  public String getIndexName() {
    return getIndexIdentifier(serviceName, nameService);
  }

  @Override
  public HeadlampIndexStats getIndexStats() {
    // Returns the snapshot from the last completed run, never the stats of a run still in
    // progress.
    return this.globalIndexStats;
  }
}
