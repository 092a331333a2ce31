/*
 * Periodically samples disk usage from every Headlamp index and stores it as history rows. Each
 * pass of run calls work, which gives each index its own EntityManager and transaction. It writes
 * one row per user-group pair in the aggregate summary and one per watched directory, all stamped
 * with one instant, then commits. A failure is logged and the thread sleeps for the interval
 * before trying again, so the loop never exits.
 */
package com.wellerix.headlamp;

import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.GetSummaryRequest;
import com.wellerix.headlamp.api.HeadlampOperationException;
import com.wellerix.headlamp.api.Summary;
import com.wellerix.headlamp.api.UserGroupPair;
import com.wellerix.headlamp.model.BeancounterUserGroupHistory;
import com.wellerix.headlamp.model.BeancounterWatchedDirectory;
import com.wellerix.headlamp.model.BeancounterWatchedDirectoryHistory;
import com.google.common.annotations.VisibleForTesting;

import java.util.Date;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.thrift.TException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeancounterDiskUsagePersistenceThread extends Thread {

private static final Logger LOG = LoggerFactory
  .getLogger(BeancounterDiskUsagePersistenceThread.class);
  private static final ThrottlingLogger THROTTLED_LOG =
    new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private final HeadlampIndexManager indexManager;
  private final EntityManagerFactory entityManagerFactory;
  /**
   * The pause taken after every pass, whether the pass succeeded or failed.
   */
  private final Duration sleepInterval;

  public BeancounterDiskUsagePersistenceThread(EntityManagerFactory emf,
      HeadlampIndexManager indexManager, Duration sleepInterval) {
    this.setName(BeancounterDiskUsagePersistenceThread.class.getSimpleName());
    this.indexManager = indexManager;
    this.entityManagerFactory = emf;
    this.sleepInterval = sleepInterval;
  }

  @Override
  public void run() {
    // Any Throwable, including Errors, is logged and the loop goes on. An interrupt during sleep
    // is cleared and ignored, so interrupting does not stop this thread.
    while (true) {
      try {
        work();
      } catch (Throwable t) {
        LOG.error("Encountered exception", t);
      } finally {
        try {
          Thread.sleep(sleepInterval.getMillis());
        } catch (InterruptedException e) {
          // Clear the interrupt status and keep going.
          Thread.interrupted();
        }
      }
    }
  }

  /**
   *
   * This method calls our HeadlampService to get fine-grained disk usage data
   * from the multiple HDFS instances. The UserGroup information and individual
   * Watched Directory information contain space usage information. This
   * information is persisted into the Beancounter database.
   *
   */

  private void work() throws TException, HeadlampOperationException {
    for (HeadlampIndex index: indexManager.getAllHeadlampIndexes()) {
      HeadlampServiceImpl headlampService = index.getSearchService();

      // A failure rolls back only this index's rows. The exception also ends work, so later
      // indexes are skipped until the next pass.
      EntityManager em = entityManagerFactory.createEntityManager();
      try {
        // A single timestamp is shared by every row for this index, so they form one sample.
        Instant instant = new Instant();
        em.getTransaction().begin();
        // getPerUserGroupPairSummary2 gets a null request here, and it is called twice: once to
        // check for data and once to read it.
        GetSummaryRequest unused = null;
        if (!headlampService.isAggregateDataAvailable() ||
            headlampService.getPerUserGroupPairSummary2(unused) == null) {
          THROTTLED_LOG.warn("Could not access User-Group Aggregate data for " +
            index.getServiceName() + ". The index may not be getting built properly");
          // continue still runs the finally block, which rolls back the begun transaction and
          // closes the EntityManager.
          continue;
        }
        Map<UserGroupPair, Summary> summaries =
            headlampService.getPerUserGroupPairSummary2(unused).getSummary();
        String serviceName = index.getServiceName();

        int userGroupCount = persistUserGroupSummaries(serviceName, instant, em, summaries);
        int watchedDirCount = persistWatchedDirectories(serviceName, instant, em,
          headlampService);

        em.getTransaction().commit();

        LOG.debug("Persisted {} user-group and {} watched directory " +
            "histories for " + index.getServiceName() + ".", userGroupCount, watchedDirCount);
      } finally {
        // A rollback happens only if commit was not reached, for example after an exception or the
        // continue above.
        if (em.getTransaction() != null && em.getTransaction().isActive()) {
          em.getTransaction().rollback();
        }
        em.close();
      }
    }
  }

  @VisibleForTesting
  int persistWatchedDirectories(String serviceName, Instant instant,
      EntityManager em, HeadlampServiceImpl headlampService) {
    // Map keys are not used. Only the watched directory and the search result in each value are
    // read.
    Map<String, HeadlampServiceImpl.WatchedDirAndSearchResult> res =
        headlampService.searchForWatchedDirectories(em, serviceName, null);

    int count = 0;
    for (Map.Entry<String, HeadlampServiceImpl.WatchedDirAndSearchResult> e :
        res.entrySet()) {
      BeancounterWatchedDirectoryHistory bwdh =
        new BeancounterWatchedDirectoryHistory();
      bwdh.setSampleDate(instant);
      BeancounterWatchedDirectory wd = e.getValue().watchedDirectory;

      FileSearchResult fsr = e.getValue().result;
      // The presence of a raw size decides whether size data was found. Without it, zero sizes and
      // an empty user and group are stored, and atime is left unset.
      if (fsr.isSetRawSize()) {
        bwdh.setWatchedDirectoryId(wd.getId());
        bwdh.setAtime(new Date(fsr.getAtime()));
        bwdh.setBytes(fsr.getSize());
        bwdh.setRawBytes(fsr.getRawSize());
        bwdh.setUser(fsr.getOwner());
        bwdh.setGroup(fsr.getGroup());
        bwdh.setFileCount(fsr.getFileCount());
      } else {
        // No size data for this path
        bwdh.setWatchedDirectoryId(wd.getId());
        bwdh.setBytes(0);
        bwdh.setRawBytes(0);
        bwdh.setUser("");
        bwdh.setGroup("");
        bwdh.setFileCount(0);
      }
      em.persist(bwdh);
      count++;
    }

    return count;
  }

  @VisibleForTesting
  int persistUserGroupSummaries(String serviceName, Instant instant,
      EntityManager em, Map<UserGroupPair, Summary> summaries) {
    int count = 0;
    for (Map.Entry<UserGroupPair, Summary> e : summaries.entrySet()) {
      UserGroupPair ugp = e.getKey();
      Summary summary = e.getValue();

      BeancounterUserGroupHistory bugh = new BeancounterUserGroupHistory();
      bugh.setHdfsName(serviceName);

      bugh.setSampleDate(instant);
      bugh.setUser(ugp.getUser());
      bugh.setGroup(ugp.getGroup());
      bugh.setBytes(summary.getBytes());
      bugh.setFileCount(summary.getCount());
      bugh.setRawBytes(summary.getRawBytes());

      em.persist(bugh);
      count++;
    }
    return count;
  }
}
