/*
 * Keeps one search index for each running HDFS service, or for each nameservice within one, and
 * refreshes them from a background thread. startService first creates or updates indexes with
 * initializeIndexes. It then starts a daemon thread that loops through reindexIndexes,
 * updateDatabase and a sleep of the configured number of seconds until stopService sets
 * shouldStop. Each pass reads the cluster descriptor from the proxy, groups the NameNodes of
 * running HDFS services by nameservice, and rewrites a local hdfs-site.xml when the largest
 * fsimage transfer timeout changes. getOrCreateIndex then either creates and registers an index
 * under its identifier or updates the existing one. The headlampIndexes map is shared by that
 * thread and by callers such as getSearchService and getHdfsServiceMetrics, which turns each
 * index's fsimage and index timestamps into elapsed-seconds metrics.
 */
package com.wellerix.headlamp;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.descriptors.ConfigUtilities;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.JmxUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.config.NameNodeConfigs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;
import javax.persistence.EntityManagerFactory;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class builds and maintains Headlamp indexes for all the running HDFS
 * instances in the cluster.
 */
public class HeadlampIndexManager extends EnterpriseService {
  private static final Logger LOG =
      LoggerFactory.getLogger(HeadlampIndexManager.class);
  /**
   * Errors and warnings that can recur on every pass go through this logger, which wraps LOG with
   * a 30-minute duration: a missing SMON address, failed initialization, services without
   * NameNodes, duplicate HBase root directories and metric failures.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * Looked up by name in the current MetricSchema; its value is the whole seconds between the
   * index's fsimage timestamp and the time of the metrics call.
   */
  public static final String CM_TIME_SINCE_LAST_FSIMAGE_FETCH =
      "cm_time_since_last_fsimage_fetch";

  /**
   * Same as the fetch metric, but measured from the index's last-modified time.
   */
  public static final String CM_TIME_SINCE_LAST_FSIMAGE_INDEX =
      "cm_time_since_last_fsimage_index";

  /**
   * Static, so one value is shared by every manager in the JVM; it holds the timeout last written
   * to hdfs-site.xml. The computed maximum is never -1, so the first check always attempts a
   * write.
   */
  private static long currentDfsImageTimeoutMs = -1;

  /**
   * Set to false in startService before the thread starts and to true in stopService; the loop
   * checks it once per pass, so a pass already under way runs to its end.
   */
  private boolean shouldStop;
  /**
   * Non-null while the loop runs; startService uses it to refuse a second start, and stopService
   * interrupts it and then clears it.
   */
  private Thread indexManagerThread;

  /* A map of HDFS services (or NameServices) to indexes. */
  @VisibleForTesting
  protected final ConcurrentMap<String, HeadlampIndex> headlampIndexes =
      Maps.newConcurrentMap();

  /**
   * Each pass and each metrics call fetches the descriptor anew, so added, removed or reconfigured
   * services are seen on the next call.
   */
  private final PollingScmProxy proxy;
  private final EntityManagerFactory emf;
  /**
   * emf and conf are handed to every new HeadlampIndex; conf also supplies the loop interval and
   * the scratch directory shown in reportState.
   */
  private final HeadlampConfiguration conf;

  /**
   * Only stores its dependencies; no index exists until startService runs initializeIndexes.
   */
  public HeadlampIndexManager(PollingScmProxy proxy, EntityManagerFactory emf,
      HeadlampConfiguration conf) {
    super(HeadlampIndexManager.class.getName());
    this.proxy = proxy;
    this.emf = emf;
    this.conf = conf;
  }

  /**
   * True only when hadoop_security_authentication equals "kerberos"; the literal is the receiver
   * of equals, so a null config value gives false rather than an exception.
   */
  private boolean serviceIsSecured(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service) {
    return "kerberos".equals(
        cluster.getConfigForService(
            service.getName(), service.getServiceType(),
            service.getServiceVersion(), "hadoop_security_authentication"));
  }

  /**
   * Return the {@link HeadlampServiceImpl} that can search the index for
   * an HDFS service (either a NameService or standalone HDFS).
   *
   * @param hdfsName Either the HDFS service name, or a nameservice.
   *
   * @return A HeadlampServiceImpl, or null if an index doesn't exist.
   */
  public HeadlampServiceImpl getSearchService(String hdfsName) {
    // Holds the same monitor as getOrCreateIndex and stopService, so a lookup waits while an index
    // is being created or shut down.
    synchronized (headlampIndexes) {
      HeadlampIndex index = headlampIndexes.get(hdfsName);
      if (index != null) {
        return index.getSearchService();
      }
    }
    return null;
  }

  /**
   * Returns or creates the {@link HeadlampIndex} for an HDFS service.
   *
   * @param scm The SCM Descriptor
   * @param service The current HDFS service descriptor.
   * @param nameServiceKey The nameservice name, or the HDFS service name if
   *          the NameNodes belong to no nameservice.
   * @param nameNodes List of name nodes for the namespace
   *
   * @return the {@link HeadlampIndex}
   * @throws Exception on any error creating index
   */
  private HeadlampIndex getOrCreateIndex(
      ReadOnlyScmDescriptorPlus scm, ReadOnlyServiceDescriptor service,
      String nameServiceKey, List<ReadOnlyRoleDescriptor> nameNodes)
      throws Exception {
    HeadlampIndex index;
    // The whole config read and the check-then-put run under the map lock, so two callers cannot
    // both create and register an index for the same key. Config is re-read on every call, so
    // existing indexes receive current settings.
    synchronized (headlampIndexes) {
      LOG.info("Initializing index for {}", service.getName());
      boolean securityEnabled = serviceIsSecured(scm, service);
      String superuser = scm.getConfigForService(
          service.getName(), service.getServiceType(),
          service.getServiceVersion(), "hdfs_user_to_impersonate");

      // Get nameNode configs
      List<NameNodeConfigs> nameNodeDetails = Lists.newArrayList();
      // One NameNodeConfigs per NameNode of the group, in list order; an HA pair, for example,
      // gives two entries.
      for (ReadOnlyRoleDescriptor nameNode : nameNodes) {
        nameNodeDetails.add(scm.getNameNodeConfigs(service, nameNode));
      }
      CdhVersion version;
      // Only major versions 5, 6 and 7 are accepted. A 4.x service, for example, throws here
      // before any index is created or changed, and the calling loop catches the error for that
      // service.
      if (5 == service.getServiceVersion().major()) {
        version = CdhVersion.CDH5;
      } else if (6 == service.getServiceVersion().major()) {
        version = CdhVersion.CDH6;
      } else if (7 == service.getServiceVersion().major()) {
        version = CdhVersion.CDH7;
      } else {
        throw new UnsupportedOperationException("Unsupported CDH version " +
            service.getServiceVersion().major());
      }
      String hdfsName = service.getName();
      String nameService = null;
      // A key equal to the service name means getNameNodeGroups found no nameservice and fell back
      // to the service name, so nameService stays null. For example, service hdfs1 with key ns1
      // gives hdfsName hdfs1 and nameService ns1.
      if (!hdfsName.equals(nameServiceKey)) {
        nameService = nameServiceKey;
      }
      // getIndex derives the same key, so metric lookups find the indexes stored here.
      String mapKey = HeadlampIndex.getIndexIdentifier(hdfsName, nameService);
      InetSocketAddress smonAddress = ConfigUtilities.getSMONAddress(scm);
      // A missing SMON address is only logged; the null still goes into the hooks config.
      if (smonAddress == null) {
        THROTTLED_LOG.error("Could not get SMON address from descriptor.");
      }
      // Only HBase services whose cluster id matches this HDFS service's cluster id are included.
      Map<String, String> hbaseServiceToRootDirMap =
          getHbaseServiceToRootDirectoryMap(scm, service.getClusterId());
      PostIndexBuildHooksConfig hooksConfig =
          new PostIndexBuildHooksConfig(hbaseServiceToRootDirMap, smonAddress);
      IndexRuntimeConfig indexConfig = new IndexRuntimeConfig(securityEnabled,
          superuser, nameNodeDetails, hooksConfig);
      // For a new key, the index is created, stored and registered as an MXBean named from
      // NAME_FORMAT and the key. For a known key, the existing index and its state are kept, and
      // only the runtime config is replaced.
      index = headlampIndexes.get(mapKey);
      if (index == null) {
        index = new HeadlampIndex(emf, hdfsName, nameService, indexConfig,
            version, conf);
        headlampIndexes.put(mapKey, index);
        JmxUtil.register(index, String.format(HeadlampIndexMXBean.NAME_FORMAT,
            mapKey));
      } else {
        index.updateConfiguration(indexConfig);
      }
    }
    return index;
  }

  /**
   * Initializes an index for each running HDFS, in HA or non-HA mode.
   *
   * If an index cannot be initialized, it will be ignored. In that case,
   * it will be initialized at a later iteration of the main loop.
   */
  @VisibleForTesting
  void initializeIndexes() {
    LOG.info("Initializing Headlamp indexes...");

    ReadOnlyScmDescriptorPlus cluster = proxy.getScmDescriptor();
    Map<ReadOnlyServiceDescriptor, Map<String,
        List<ReadOnlyRoleDescriptor>>> nameNodeGroups =
        getNameNodeGroups(cluster);

    // Lookup fsimage transfer timeout and update hdfs-site.xml with this
    // value if it has changed. This is done to be robust if user changes the
    // dfs image transfer timeout after HeadlampIndexManager is started.
    checkDfsImageTimeoutUpdateHdfsSite(cluster, nameNodeGroups);
    // The try wraps the whole nameservice loop, so one failure skips the remaining nameservices of
    // that service but not other services. The throwable is logged and passed to captureException,
    // and the next reindex pass tries again through getOrCreateIndex.
    for (Entry<ReadOnlyServiceDescriptor, Map<String,
        List<ReadOnlyRoleDescriptor>>> e: nameNodeGroups.entrySet()) {
      try {
        for (Entry<String, List<ReadOnlyRoleDescriptor>> nnsForNameservice :
            e.getValue().entrySet()) {
          getOrCreateIndex(cluster, e.getKey(), nnsForNameservice.getKey(),
              nnsForNameservice.getValue());
        }
      } catch (Throwable ex) {
        THROTTLED_LOG.error(
            "Index initialization failed for service " + e.getKey().getName(),
            ex);
        captureException(ex);
      }
    }
    LOG.info("Finished initializing Headlamp indexes");
  }

  /**
   * Periodically iterates all known HDFS services and rebuilds their index.
   */
  private void reindexIndexes() {
    LOG.info("Re-indexing all HDFS services...");
    ReadOnlyScmDescriptorPlus cluster = proxy.getScmDescriptor();
    Map<ReadOnlyServiceDescriptor, Map<String,
        List<ReadOnlyRoleDescriptor>>> nameNodeGroups =
        getNameNodeGroups(cluster);

    // Lookup fsimage transfer timeout and update hdfs-site.xml with this
    // value if it has changed. This is done to be robust if user changes the
    // dfs image transfer timeout after Headlamp is started.
    checkDfsImageTimeoutUpdateHdfsSite(cluster, nameNodeGroups);

    for (Entry<ReadOnlyServiceDescriptor, Map<String,
        List<ReadOnlyRoleDescriptor>>> e : nameNodeGroups.entrySet()) {
      for (Entry<String, List<ReadOnlyRoleDescriptor>> nnsForNameservice :
          e.getValue().entrySet()) {
        // Here the try sits inside the nameservice loop, so one failing nameservice does not stop
        // the others of the same service. Catching Throwable keeps the loop thread alive.
        try {
          // getOrCreateIndex runs before every rebuild, so config changes reach the index before
          // it is reindexed, and services that appeared since startup get an index here.
          HeadlampIndex index = getOrCreateIndex(cluster, e.getKey(),
              nnsForNameservice.getKey(), nnsForNameservice.getValue());
          LOG.info("Re-indexing HDFS service {}", e.getKey().getName());
          index.reindex(conf.getUpdateFrequencySeconds());
        } catch (Throwable ex) {
          LOG.error("Index build failed for service " + e.getKey().getName(),
              ex);
          captureException(ex);
        }
      }
    }
    LOG.info("Finished indexing HDFS services");
  }

  /**
   * Compares the largest fsimage transfer timeout of all NameNodes with the
   * last known one and rewrites Headlamp's hdfs-site.xml if the value has
   * changed, so fsimages are not partially downloaded.
   */
  private void checkDfsImageTimeoutUpdateHdfsSite(
      ReadOnlyScmDescriptorPlus cluster,
      Map<ReadOnlyServiceDescriptor,
          Map<String,
              List<ReadOnlyRoleDescriptor>>> nnGroups) {

    // -1 means no NameNode reported a timeout, and any reported value above it replaces it. For
    // example, NameNodes reporting 60000 and 120000 give 120000.
    long maxDfsImageTimeoutMs = -1;
    // Find max fsimage transfer timeout so we don't partially download
    // fsimages.
    for (Entry<ReadOnlyServiceDescriptor, Map<String,
        List<ReadOnlyRoleDescriptor>>> e : nnGroups.entrySet()) {
      for (Entry<String, List<ReadOnlyRoleDescriptor>> nnsForNameservice :
          e.getValue().entrySet()) {
        for (ReadOnlyRoleDescriptor nameNode : nnsForNameservice.getValue()) {
          NameNodeConfigs nnConfigs =
              cluster.getNameNodeConfigs(e.getKey(), nameNode);
          if (nnConfigs.getDfsImageTimeoutMs() > maxDfsImageTimeoutMs) {
            maxDfsImageTimeoutMs = nnConfigs.getDfsImageTimeoutMs();
          }
        }
      }
    }
    // Also reached when no HDFS service has a NameNode, because the loops then read nothing.
    if (maxDfsImageTimeoutMs == -1) {
      LOG.warn("Could not lookup dfs image timeout from CM. Using 10 minutes as default");
      maxDfsImageTimeoutMs = 600000L;
    }
    // The file is rewritten only when the value differs from the one last written. For example,
    // with 600000 recorded and a new maximum of 900000, the file is rewritten and 900000 is
    // recorded.
    if (currentDfsImageTimeoutMs != maxDfsImageTimeoutMs) {
      try {
        LOG.info("Updating fsimage transfer hdfs-site.xml with new timeout");
        writeHdfsSiteForTransferFsImage(maxDfsImageTimeoutMs);
      } catch (IOException e) {
        LOG.error("Error writing hdfs-site.xml for transferring fsimage", e);
        // do not set currentDfsImageTimeoutMs so next polling interval
        // will try again.
        return;
      }
      // Recorded only after a successful write, so a failed write is retried on the next pass.
      currentDfsImageTimeoutMs = maxDfsImageTimeoutMs;
    }
  }

  @VisibleForTesting
  void writeHdfsSiteForTransferFsImage(long dfsImageTimeoutMs)
      throws IOException {
    // Relative paths resolve against the process working directory. The XML is written to a
    // temporary name first and renamed to hdfs-site.xml only after it has been fully written and
    // closed.
    File tempHdfsSite = new File("tmp-hdfs-site.xml");
    // Removes a leftover temporary file from an earlier failed attempt before writing.
    if (tempHdfsSite.exists()) {
      FileUtils.forceDelete(tempHdfsSite);
    }
    try (Writer out = new OutputStreamWriter(new FileOutputStream(tempHdfsSite), "UTF-8")) {
      XMLWriter writer = new XMLWriter(out);
      writer.write(createDocument(dfsImageTimeoutMs));
      // Closed before the rename, so the buffered XML is flushed into the file first.
      writer.close();
      // renameTo returns false instead of throwing; the caller then keeps the old timeout and
      // retries on the next poll.
      if (!tempHdfsSite.renameTo(new File("hdfs-site.xml"))) {
        throw new IOException("Unable to rename " + tempHdfsSite + " to hdfs-site.xml");
      }
    } catch (IOException e) {
      // Logged here and thrown on, so the caller does not record the new timeout.
      LOG.error("Unable to create hdfs-site.xml for transferring fsimage", e);
      throw e;
    } finally {
      // This runs on success too, but after a successful rename the temporary file is gone, so in
      // practice it only cleans up after a failure.
      if (tempHdfsSite.exists()) {
        FileUtils.forceDelete(tempHdfsSite);
      }
    }
  }

  /**
   * Builds a Hadoop-style configuration with a single property. For example, 600000 gives a
   * property named dfs.image.transfer.timeout with the value 600000 inside a configuration root.
   */
  private Document createDocument(long dfsImageTimeoutMs) {
    Document document = DocumentHelper.createDocument();
    Element root = document.addElement("configuration");
    Element property = root.addElement("property");
    property.addElement("name").addText("dfs.image.transfer.timeout");
    property.addElement("value").addText(Long.toString(dfsImageTimeoutMs));
    return document;
  }

  /**
   * Returns name node groups of running HDFS services.
   *
   * @param cluster The SCM Descriptor
   *
   * @return Map from service to its name nodes, grouped by nameservice.
   */
  @VisibleForTesting
  protected Map<ReadOnlyServiceDescriptor, Map<String, List<ReadOnlyRoleDescriptor>>>
  getNameNodeGroups(ReadOnlyScmDescriptorPlus cluster) {
    // Throws NullPointerException if the proxy returned no descriptor.
    Preconditions.checkNotNull(cluster);
    Map<ReadOnlyServiceDescriptor, Map<String, List<ReadOnlyRoleDescriptor>>>
        nameNodeGroups = Maps.newHashMap();
    for (ReadOnlyServiceDescriptor service : cluster
        .getRunningServicesByTypeAndVersion("HDFS", 0L)) {
      List<ReadOnlyRoleDescriptor> nameNodes =
          Lists.newArrayList(ReadOnlyScmDescriptorPlus.getRolesByType(
              service, "NAMENODE"));
      // A service without NameNode roles is logged and left out of the result, so no index is
      // created for it.
      if (nameNodes.isEmpty()) {
        THROTTLED_LOG.warn("Failed to find a NameNode in " + service.getName());
        continue;
      }

      // Group name nodes by name service membership
      Map<String, List<ReadOnlyRoleDescriptor> > nnsByNameservice =
          Maps.newHashMap();
      for (ReadOnlyRoleDescriptor nameNode : nameNodes) {
        // A NameNode without a nameservice setting is grouped under the service's own name. For
        // example, in service hdfs1, nn1 and nn2 in ns1 plus nn3 with no setting give {ns1: [nn1,
        // nn2], hdfs1: [nn3]}.
        String nameService = cluster.getConfigForRole(
            nameNode.getName(), service.getServiceType(),
            nameNode.getRoleType(), service.getServiceVersion(),
            "dfs_federation_namenode_nameservice");
        String key = (nameService == null ) ? service.getName(): nameService;
        List<ReadOnlyRoleDescriptor> nnsForNameservice =
            nnsByNameservice.get(key);
        if (nnsForNameservice == null) {
          nnsForNameservice = Lists.newArrayList();
          nnsForNameservice.add(nameNode);
          nnsByNameservice.put(key, nnsForNameservice);
        } else {
          nnsForNameservice.add(nameNode);
        }
      }
      nameNodeGroups.put(service, nnsByNameservice);
    }
    return nameNodeGroups;
  }

  /**
   * Returns null for a null descriptor; otherwise returns a possibly empty map from HBase service
   * name to its hdfs_rootdir. Objects.equal matches two null cluster ids as equal.
   */
  Map<String, String> getHbaseServiceToRootDirectoryMap(
      ReadOnlyScmDescriptorPlus scm, Long hdfsServiceClusterID) {
    if (scm == null) {
      return null;
    }
    Set<String> seenRootDirs = new HashSet<String>();
    Map<String, String> hbaseToRootDir = Maps.newHashMap();
    for (ReadOnlyServiceDescriptor hbase : scm
        .getRunningServicesByTypeAndVersion("HBASE", 0L)) {
      if (!Objects.equal(hbase.getClusterId(), hdfsServiceClusterID)) {
        continue;
      }
      String rootDir = scm.getConfigForService(
          hbase.getName(), hbase.getServiceType(),
          hbase.getServiceVersion(), "hdfs_rootdir");
      // The first service seen with a root directory keeps it, and a later one with the same
      // directory is logged and left out, so iteration order decides which one wins. A null root
      // directory is tracked the same way.
      if (seenRootDirs.add(rootDir)) {
        hbaseToRootDir.put(hbase.getName(), rootDir);
      } else {
        THROTTLED_LOG.warn("Cannot use root directory " + rootDir +
                " for service " + hbase.getName() + " since it is already " +
                "associated with another HBase service on the same cluster.");
      }
    }
    return hbaseToRootDir;
  }

  /**
   * Returns a new list, so later changes to the map do not alter it.
   */
  public List<HeadlampIndex> getAllHeadlampIndexes() {
    return Lists.newArrayList(headlampIndexes.values());
  }

  /**
   * Writes an HTML paragraph, with the output of reportLastException placed after the interval and
   * the scratch directory.
   */
  public void reportState(PrintWriter writer) {
    writer.print("<p>");
    writer.print("Updating indexes every " + conf.getUpdateFrequencySeconds()
        + " seconds");
    writer.print("<br/>");
    writer.print("Location of indexes: " + conf.getScratchDir());
    writer.print("<br/>");
    reportLastException(writer);
    writer.print("</p>");
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    // A second call while the thread exists logs an error and returns without starting another
    // thread.
    if (this.indexManagerThread != null) {
      LOG.error("Poller is already running");
      return;
    }

    // Runs on the caller's thread before the loop starts, so indexes that initialize successfully
    // are available through getSearchService once startService returns.
    initializeIndexes();
    indexManagerThread = new Thread() {
      @Override
      public void run() {
        while (!shouldStop) {
          // An exception from a pass is passed to captureException, and the loop goes on to sleep,
          // so one bad pass does not end the thread.
          try {
            reindexIndexes();
            updateDatabase();
          } catch (Exception ex) {
            captureException(ex);
          }
          try {
            LOG.debug("Sleeping for " + conf.getUpdateFrequencySeconds()
                + " seconds");
            // Converts seconds to milliseconds. An interrupt from stopService ends the sleep
            // early, and the loop then checks shouldStop again.
            Thread.sleep(conf.getUpdateFrequencySeconds() * 1000);
          } catch (InterruptedException ex) {
            LOG.error("Interrupted while sleeping");
          } catch (Exception ex) {
            captureException(ex);
          }
        }
      }
    };
    // As a daemon thread, it does not keep the JVM running on its own.
    indexManagerThread.setDaemon(true);
    indexManagerThread.setName("HDFSIndexBuilder");
    this.shouldStop = false;
    indexManagerThread.start();
  }

  private void updateDatabase() {
    // An exception from one index stops the remaining indexes for this pass and is caught by the
    // loop's handler.
    for (HeadlampIndex index : headlampIndexes.values()) {
      index.getSearchService()
          .updateDiskUsageReportDatabase(index.getServiceName());
    }
  }

  @Override
  public void stopService() throws EnterpriseServiceException {
    // Set first so the loop exits at its next check. Each search service is then shut down under
    // the map lock, with each failure logged so the rest still shut down, and finally the sleeping
    // thread is interrupted.
    this.shouldStop = true;
    synchronized (headlampIndexes) {
      for (HeadlampIndex index : headlampIndexes.values()) {
        try {
          index.getSearchService().shutdown();
        } catch (Exception e) {
          LOG.error("Exception while shutting down HeadlampIndexManager", e);
        }
      }
    }
    indexManagerThread.interrupt();
    indexManagerThread = null;
  }

  /**
   * @return Metrics of all current indexes, keyed by HDFS service or
   *         nameservice name.
   */
  public Map<String, Map<MetricInfo, Double>> getHdfsServiceMetrics() {
    Map<String, Map<MetricInfo, Double>> ret = Maps.newHashMap();

    ReadOnlyScmDescriptorPlus cluster = proxy.getScmDescriptor();
    Map<ReadOnlyServiceDescriptor, Map<String, List<ReadOnlyRoleDescriptor>>>
        nameNodeGroups = getNameNodeGroups(cluster);

    for (Entry<ReadOnlyServiceDescriptor, Map<String,
        List<ReadOnlyRoleDescriptor>>> e : nameNodeGroups.entrySet()) {
      ReadOnlyServiceDescriptor service = e.getKey();
      for (String nameserviceName : e.getValue().keySet()) {
        try {
          // A plain HDFS service keeps its own name, while a nameservice key comes from
          // constructNameServiceTSIDName. Result keys are therefore built separately from the
          // index identifier.
          String serviceNameForMetrics = service.getName().equals(
              nameserviceName) ?
              service.getName() :
              ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(
                  service.getName(), nameserviceName);
          // The index can be null before one has been created; getIndexMetrics then returns an
          // empty map, and the service is left out of the result.
          HeadlampIndex index = getIndex(service, nameserviceName);
          Map<MetricInfo, Double> indexMetrics = getIndexMetrics(index);
          if (!indexMetrics.isEmpty()) {
            ret.put(serviceNameForMetrics, indexMetrics);
          }
        } catch (Exception ex) {
          // A failure is logged for that nameservice only, and collection continues with the rest.
          THROTTLED_LOG.warn("Failed to collect metrics for service " +
              service.getName(), ex);
        }
      }
    }
    return ret;
  }

  /**
   * @param index The {@link HeadlampIndex}.
   *
   * @return The metrics of a single index.
   */
  private Map<MetricInfo, Double> getIndexMetrics(
      @Nullable HeadlampIndex index) {
    Map<MetricInfo, Double> ret = Maps.newHashMap();
    // Both metrics share one now, so they are measured from the same instant.
    Instant now = Instant.now();
    if ( null != index ) {
      generateOffsetMetric(
          now, index.fsimageLastModified(), CM_TIME_SINCE_LAST_FSIMAGE_FETCH,
          HeadlampIndex.getIndexIdentifier(index.getServiceName(),
              index.getNameService()), ret);
      generateOffsetMetric(
          now, index.indexLastModified(), CM_TIME_SINCE_LAST_FSIMAGE_INDEX,
          HeadlampIndex.getIndexIdentifier(index.getServiceName(),
              index.getNameService()), ret);
    }
    return ret;
  }

  /**
   * Adds the whole seconds from the timestamp to now. For example, a timestamp 90,500 ms before
   * now gives 90, because getStandardSeconds drops the fraction.
   */
  private void generateOffsetMetric(final Instant now, final long from,
      final String metricName, final String logKey,
      final Map<MetricInfo, Double> metrics) {
    Preconditions.checkNotNull(now);
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(logKey);
    Preconditions.checkNotNull(metrics);

    final Duration duration = new Duration(from, now.getMillis());
    final double offset = duration.getStandardSeconds();

    // A timestamp of 0 is treated as never having happened, so no metric is added.
    if (0L == from) {
      return;
    }


    // A timestamp later than now is logged and skipped instead of producing a negative age.
    if (duration.getMillis() < 0) {
      THROTTLED_LOG.warn(
          "Metric " + metricName + " timestamp for " +
              logKey + " is in the future: " + now.toString() + ", " +
              new Instant(from).toString()
      );
      return;
    }

    generateOffsetMetric(metricName, offset, metrics);
  }

  private void generateOffsetMetric(final String metricName,
      final double value, final Map<MetricInfo, Double> metrics) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(metrics);

    // The MetricInfo is looked up in the schema that is current at call time.
    MetricSchema schema = MetricSchema.getCurrentSchema();
    MetricInfo mInfo = schema.getMetricInfoByName(metricName);
    metrics.put(mInfo, value);
  }

  /**
   * Builds the same key as getOrCreateIndex but only reads: it creates nothing and takes no lock,
   * relying on the concurrent map instead.
   */
  private HeadlampIndex getIndex(final ReadOnlyServiceDescriptor service,
      final String nameserviceKey) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(nameserviceKey);

    String hdfsName = service.getName();
    String nameService = null;
    if (!hdfsName.equals(nameserviceKey)) {
      nameService = nameserviceKey;
    }
    String mapKey = HeadlampIndex.getIndexIdentifier(hdfsName, nameService);
    return headlampIndexes.get(mapKey);
  }
}
