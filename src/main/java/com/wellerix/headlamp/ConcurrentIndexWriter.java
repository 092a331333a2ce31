/*
 * Spreads Lucene document adds and updates across a fixed pool of threads that share one
 * IndexWriter. Each add or update call wraps its arguments in a Job and submits it. When the
 * bounded queue is full, the calling thread runs the job itself, which slows producers down. close
 * drains the pool, closes the writer, and then throws an IOException recorded by any job.
 */
package com.wellerix.headlamp;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentIndexWriter {
  private static final Logger LOG = LoggerFactory
      .getLogger(ConcurrentIndexWriter.class);
  private final ExecutorService threadPool;

  private class Job implements Runnable {
    final Document doc;
    final Analyzer analyzer;
    /**
     * Null means add. Non-null means update, which replaces documents matching this term.
     */
    final Term term;

    public Job(Document doc, Term term, Analyzer analyzer) {
      this.doc = doc;
      this.analyzer = analyzer;
      this.term = term;
    }

    @Override
    public void run() {
      try {
        if (term != null) {
          indexWriter.updateDocument(term, doc, analyzer);
        } else {
          indexWriter.addDocument(doc, analyzer);
        }
      } catch (IOException e) {
        // Kept for close() to throw: thrown here, on a pool thread, it would reach no caller.
        failure = e;
      }
    }
  }

  private final Analyzer analyzer;
  protected final IndexWriter indexWriter;
  /**
   * volatile so that close sees a value written by a pool thread. Only the last IOException is
   * kept. A runtime exception from a job is not recorded here.
   */
  private volatile IOException failure;

  public ConcurrentIndexWriter(Directory dir, Analyzer analyzer, boolean create,
      int numThreads, int maxQueueSize, int luceneRamBufferSize,
      int luceneMergeFactor, IndexWriter.MaxFieldLength maxFieldLength)
      throws CorruptIndexException, IOException {
    this.analyzer = analyzer;
    indexWriter = new IndexWriter(dir, analyzer, create,
        IndexWriter.MaxFieldLength.UNLIMITED);
    indexWriter.setRAMBufferSizeMB(luceneRamBufferSize);
    indexWriter.setMergeFactor(luceneMergeFactor);
    // Lucene's internal diagnostics go to standard error.
    indexWriter.setInfoStream(System.err);

    // Core and maximum sizes are both numThreads, so the pool never grows. Example: with 4 threads
    // and a queue of 100, if no job has finished, the 105th job runs on the caller.
    threadPool = new ThreadPoolExecutor(numThreads, numThreads, 0,
        TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(maxQueueSize, false),
        new ThreadFactoryBuilder().setDaemon(true)
            .setNameFormat("Headlamp-IndexWriterThread-%d").build(),
        new ThreadPoolExecutor.CallerRunsPolicy());
  }

  public void addDocument(Document doc) {
    // Uses the analyzer given at construction.
    threadPool.execute(new Job(doc, null, analyzer));
  }

  public void addDocument(Document doc, Analyzer analyzer) {
    threadPool.execute(new Job(doc, null, analyzer));
  }

  public void updateDocument(Term term, Document doc) {
    threadPool.execute(new Job(doc, term, analyzer));
  }

  public void updateDocument(Term term, Document doc, Analyzer analyzer) {
    threadPool.execute(new Job(doc, term, analyzer));
  }

  /**
   * Queued jobs must drain before the writer closes. Closing first would make the pending adds
   * fail. Throws the failure of an add or update, if one failed.
   */
  public void close() throws CorruptIndexException, IOException {
    finish();
    indexWriter.close();
    if (failure != null) {
      throw failure;
    }
  }

  private void finish() {
    // After this, add and update calls are silently dropped: CallerRunsPolicy discards tasks once
    // the pool is shut down.
    threadPool.shutdown();

    // Wait until all jobs have stopped.
    try {
      // The timeout is effectively unbounded. The loop only covers awaitTermination returning
      // false.
      while (!threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS)) {
      }
    } catch (InterruptedException ie) {
      // Restores the interrupt status, cancels queued jobs and throws, so close never reaches
      // indexWriter.close or the failure check.
      Thread.currentThread().interrupt();
      LOG.warn("IndexWriter thread pool termination was interrupted. "
          + "Attempting to shut down all jobs.");
      threadPool.shutdownNow();
      throw new RuntimeException(ie);
    }
  }
}
