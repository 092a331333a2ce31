/*
 * Runs HDFS operations against a NameNode: reading file status for indexing, setting or clearing
 * quotas, and looking up a user's groups. Each public method is synchronized, wraps its work in a
 * task, hands it to the inherited executor, and blocks on the Future, so one call at a time holds
 * the lock for the whole remote operation. Client configuration is rebuilt on every call from
 * nameNodeDetails, which updateConfiguration may replace between calls. Quota changes and group
 * lookups run as the superuser through doAs, while file lookups use a file system client built
 * with the configured timeouts.
 */
package com.wellerix.headlamp;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.common.hdfs.ContentSummary;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.HdfsAdmin;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.config.NameNodeConfigBuilder;
import com.wellerix.enterprise.config.NameNodeConfigs;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The NameNodeAccessor class is reponsible for fetching file statuses from a
 * NameNode.
 *
 */
public class NameNodeAccessor extends AbstractSecurityAwareHeadlampExecutor {
  private static final Logger LOG = LoggerFactory.getLogger(NameNodeAccessor.class);
  /**
   * Built with a 30-minute duration; only getFileForIndexing failures go through it, and the other
   * failures log through LOG directly.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG,
    Duration.standardMinutes(30));

  /**
   * The nameNodeDetails. These are all configs needed to create a config for a name node.
   */
  protected List<NameNodeConfigs> nameNodeDetails;

  /**
   * Timeout arguments to be passed to DistributedFileSystem client
   */
  private final ImmutableMap<String, String> timeoutConfigs;

  /**
   * Instantiates a new name node accessor.
   *
   * @param hdfsName the hdfs name
   * @param nameServiceInstanceName the name service instance name
   * @param indexRuntimeConfig the index runtime configuration
   * @param executor the CdhExecutor for switching context and running tasks
   * @param headlampConfig the headlamp configuration so we can get the security resource name
   */
  public NameNodeAccessor(String hdfsName, String nameServiceInstanceName,
    IndexRuntimeConfig indexRuntimeConfig, CdhExecutor executor,
    HeadlampConfiguration headlampConfig) {
    super(hdfsName, nameServiceInstanceName, indexRuntimeConfig.isSecurityEnabled(),
      indexRuntimeConfig.getSuperuser(), headlampConfig.getSecurityResourceName(),
      executor);
    // Every client configuration built below reads the first entry of this list, so it must not be
    // empty or List.get throws.
    this.nameNodeDetails = indexRuntimeConfig.getNameNodeDetails();
    // These timeouts are added only to the file system client in createDfsClient, not to the
    // configuration for HdfsAdmin or for group lookup.
    this.timeoutConfigs = headlampConfig.getHdfsClientTimeouts();
  }

  /**
   * Update configuration.
   *
   * @param indexConf the index configuration
   */
  public synchronized void updateConfiguration(IndexRuntimeConfig indexConf) {
    // Because this is synchronized like the task methods, which hold the lock until their Future
    // finishes, new details never replace the old ones in the middle of a call made through those
    // methods.
    super.updateSecurityConfig(indexConf.isSecurityEnabled(),
      indexConf.getSuperuser());
    // The timeout settings read in the constructor are not refreshed here.
    this.nameNodeDetails = indexConf.getNameNodeDetails();
  }

  /**
   * Update quotas.
   *
   * @param path the path
   * @param nsQuota the ns quota
   * @param dsQuota the ds quota
   * @throws Exception the exception
   */
  public synchronized void setQuotas(final String path,
      final long nsQuota, final long dsQuota) throws Exception {
    // Runnable cannot throw checked exceptions, so any failure is wrapped; the caller then sees an
    // ExecutionException whose cause is this RuntimeException.
    Runnable task = new Runnable() {
      @Override
      public void run() {
        try {
          setQuotasImpl(path, nsQuota, dsQuota);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };

    Future<?> future = executor.runTask(task);
    try {
      // Blocks the caller, while it holds the monitor, until the executor has finished the quota
      // change.
      future.get(); // wait for task to complete
    } catch (ExecutionException e) {
      LOG.error("Failed to set quota on {} for directory {}: {}",
        HeadlampIndex.getIndexIdentifier(hdfsName, nameService),
        path, e.getMessage());
      // The original ExecutionException is thrown again after logging, so callers get the failure
      // and not just a log line.
      throw e;
    }
  }

  /**
   * Directly set quotas (not in separate thread)
   *
   * @param path the path
   * @param nsQuota the ns quota
   * @param dsQuota the ds quota
   * @throws Exception the exception
   */
  private void setQuotasImpl(final String path,
      final long nsQuota, final long dsQuota) throws Exception {
    // The version comes from the current thread's CdhContext when the task runs on the executor.
    CdhVersion version = CdhContext.getCurrentContext().getVersion();
    // CDH4 to CDH7 are handled; any other version ends in IllegalStateException and no quota is
    // touched.
    switch (version) {
      case CDH4:
      case CDH5:
      case CDH6:
      case CDH7:
        PrivilegedExceptionAction<Void> task =
          new PrivilegedExceptionAction<Void>() {
          @Override
          public Void run() throws Exception {
            // A new admin client is built for each quota change.
            HdfsAdmin hdfsAdmin = createHdfsAdmin();
            // -1 clears the quota, Long.MAX_VALUE leaves it unchanged
            if (nsQuota == -1L) {
              hdfsAdmin.clearQuota(path);
            } else if (nsQuota != Long.MAX_VALUE) {
              hdfsAdmin.setQuota(path, nsQuota);
            }

            // The space quota is handled apart from the name quota, so for example nsQuota =
            // Long.MAX_VALUE with dsQuota = -1 clears only the space quota.
            if (dsQuota == -1L) {
              hdfsAdmin.clearSpaceQuota(path);
            } else if (dsQuota != Long.MAX_VALUE) {
              hdfsAdmin.setSpaceQuota(path, dsQuota);
            }
            return null;
          }
        };
        // The admin calls run as the superuser given to the parent class.
        getSuperUser().doAs(task);
        break; // leave
      default:
        throw new IllegalStateException("Unsupported CDH version: " + version);
    }
  }

  /**
   * Creates the hdfs admin.
   *
   * @return the hdfs admin
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws URISyntaxException the uRI syntax exception
   */
  private HdfsAdmin createHdfsAdmin()
      throws IOException, URISyntaxException {
    // The principal is taken from the first name node only, even when nameNodeDetails lists more
    // than one.
    ImmutableMap<String, String> conf =
        NameNodeConfigBuilder.getConfig(securityEnabled,
          nameNodeDetails.get(0).getServerPrincipal(), nameService, nameNodeDetails);

    String fsDefaultName = conf.get("fs.defaultFS");
    // A malformed fs.defaultFS value throws URISyntaxException, and setQuotas then reports it as a
    // failure.
    URI uri = new URI(fsDefaultName);

    return CdhContext.getCurrentContext().getHadoopFactory().getHdfsAdmin(uri, conf);
  }

  /**
   * Creates the distributed file system.
   *
   * @return the distributed file system
   */
  private DistributedFileSystem createDfsClient()
      throws IOException, URISyntaxException {

    ImmutableMap.Builder<String, String> builder = NameNodeConfigBuilder.getConfigBuilder(securityEnabled,
      nameNodeDetails.get(0).getServerPrincipal(), nameService, nameNodeDetails);
    // Guava's ImmutableMap.Builder.build throws on duplicate keys, so the timeout keys must not
    // repeat any key that the base configuration already sets.
    builder.putAll(timeoutConfigs);

    ImmutableMap<String, String> conf = builder.build();

    return CdhContext.getCurrentContext().getHadoopFactory().getDistributedFileSystem(conf);
  }

  /**
   * Get an IndexedFile for the given path.
   *
   * @param path the path
   * @return the file status
   * @throws Exception the exception
   */
  public synchronized IndexedFile getFileForIndexing(final String path) throws Exception {

    Callable<IndexedFile> task = new Callable<IndexedFile>() {
      @Override
      public IndexedFile call() throws Exception {
        return getFileForIndexingImpl(path);
      }
    };

    Future<IndexedFile> future = executor.runTask(task);
    try {
      // Waits for the lookup while holding the monitor; a failure on the executor comes back
      // wrapped in ExecutionException.
      return future.get(); // wait for task to complete
    } catch (ExecutionException e) {
      // Uses the throttled logger so that repeated lookup failures are not each logged in full.
      THROTTLING_LOGGER.error("Failed to get file info on {} for file {}: {}",
        HeadlampIndex.getIndexIdentifier(hdfsName, nameService),
        path, e.getMessage());
      throw e;
    }
  }

  /**
   * Get an IndexedFile for the given path.
   *
   * @param path the path
   * @return the IndexedFile
   * @throws Exception the exception
   */
  private IndexedFile getFileForIndexingImpl(String path) throws Exception {
    IndexedFile iFile = new IndexedFile();

    // A new client is created for every lookup and closed in finally, even when a status call
    // throws.
    DistributedFileSystem dfs = createDfsClient();
    try {
      // Quotas and the file count come from the content summary, and everything else comes from
      // the file status.
      ContentSummary contentSummary = dfs.getContentSummary(path);
      FileStatus stat = dfs.getFileStatus(path);

      iFile.setAccessTime(stat.getAccessTime());
      iFile.setDsQuota(contentSummary.getSpaceQuota());
      iFile.setNsQuota(contentSummary.getQuota());
      iFile.setOwner(stat.getOwner());
      iFile.setGroup(stat.getGroup());
      iFile.setMode(stat.getPermission().toShort(), stat.isDir());
      iFile.setModTime(stat.getModificationTime());
      iFile.setNamePathAndParent(stat.getPath().toUri().getPath());
      iFile.setSize(stat.getLen());
      // No floor is set on replication here, so a replication of 0 gives a raw size of 0, whereas
      // visit in LuceneImageVisitor treats it as 1.
      iFile.setRawSize(stat.getLen() * stat.getReplication());
      iFile.setReplication(stat.getReplication());
      // For a directory this is the content summary's file count for everything beneath the path,
      // not the 1 that visit sets for a single file.
      iFile.setFileCount(contentSummary.getFileCount());
    } finally {
      dfs.close();
    }

    return iFile;
  }

  /**
   * Returns the list of group IDs for the given user ID.
   *
   * @param userId the ID of the user to lookup
   * @return the group IDs
   * @throws Exception the exception
   */
  public synchronized String[] getGroups(final String userId) throws Exception {

    Callable<String[]> task = new Callable<String[]>() {
      @Override
      public String[] call() throws Exception {
        return getGroupsImpl(userId);
      }
    };

    Future<String[]> future = executor.runTask(task);
    try {
      return future.get(); // wait for task to complete
    } catch (ExecutionException e) {
      // Only the user ID is logged; the cause goes to the caller in the rethrown exception.
      LOG.error("Failed to get groups for user {}", userId);
      throw e;
    }
  }

  /**
   * Returns the list of group IDs for the given user ID.
   *
   * @param userId the ID of the user to lookup
   * @return the group IDs
   * @throws Exception the exception
   */
  private String[] getGroupsImpl(final String userId) throws Exception {
    // The factory is read from the context of the executor thread before doAs, and the
    // configuration is built inside the privileged action.
    final CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();
    return getSuperUser().doAs(new PrivilegedExceptionAction<String[]>() {
      @Override
      public String[] run() throws IOException {
        ImmutableMap<String, String> conf = NameNodeConfigBuilder.getConfig(
          securityEnabled, nameNodeDetails.get(0).getServerPrincipal(),
          nameService, nameNodeDetails);
        // The group lookup runs as the superuser and returns the groups for userId as an array.
        return factory.getUgmProtocol(conf).getGroupsForUser(userId);
      }
    });
  }
}
