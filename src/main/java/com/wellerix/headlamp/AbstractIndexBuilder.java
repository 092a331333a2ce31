/*
 * Runs a subclass's index build on the CDH executor and blocks until it finishes, while holding
 * the temp file locations and the Lucene writer tuning values that subclasses read. buildIndex
 * wraps buildIndexImpl in a Runnable, so a failure in the build comes back through the future as
 * an ExecutionException, which is logged and rethrown.
 */
package com.wellerix.headlamp;

import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.enterprise.ThrottlingLogger;

import java.io.File;
import java.util.concurrent.ExecutionException;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractIndexBuilder extends AbstractVersionAwareHeadlampExecutor {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractIndexBuilder.class);
  /**
   * Build failures are logged through this logger with a 30-minute throttling window.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));


  protected final File tempFsImage;
  protected final File tempIndex;
  protected final File tempAggregates;
  protected final int indexWriterNumThreads;
  protected final int indexWriterMaxQueueSize;
  protected final int luceneRamBufferSize;
  protected final int luceneMergeFactor;
  protected final boolean isLuceneOptimizeEnabled;
  protected final boolean publishHbaseSpace;
  protected final PostIndexBuildHooksConfig hooksConfig;

  public AbstractIndexBuilder(File tempFsImage, File tempIndex, File tempAggregates,
      CdhExecutor executor, int indexWriterNumThreads,
      int indexWriterMaxQueueSize, int luceneRamBufferSize,
      int luceneMergeFactor, boolean isLuceneOptimizeEnabled,
      boolean publishHbaseSpace, PostIndexBuildHooksConfig hooksConfig) {
    super(executor);
    this.tempFsImage = tempFsImage;
    this.tempIndex = tempIndex;
    this.tempAggregates = tempAggregates;
    this.indexWriterNumThreads = indexWriterNumThreads;
    this.indexWriterMaxQueueSize = indexWriterMaxQueueSize;
    this.luceneRamBufferSize = luceneRamBufferSize;
    this.luceneMergeFactor = luceneMergeFactor;
    this.isLuceneOptimizeEnabled = isLuceneOptimizeEnabled;
    this.publishHbaseSpace = publishHbaseSpace;
    this.hooksConfig = hooksConfig;
  }

  /**
   * An unchecked exception from buildIndexImpl is wrapped in a RuntimeException, and get() turns
   * it into an ExecutionException. That exception is logged with the FSImage path and rethrown
   * unchanged. An interrupt while waiting surfaces as InterruptedException and is not logged.
   */
  public void buildIndex() throws Exception {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        try {
          buildIndexImpl();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
    try {
      executor.runTask(task).get();
    } catch (ExecutionException e) {
      THROTTLING_LOGGER.error("Failed to build index from FSImage at " + tempFsImage, e);
      throw e;
    }
  }

  /**
   * Runs on an executor thread, not the caller's thread. It may read the protected fields, all of
   * which the constructor sets.
   */
  protected abstract void buildIndexImpl();
}
