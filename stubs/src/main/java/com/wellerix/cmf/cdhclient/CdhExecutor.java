/*
 * Stand-in for the cluster manager's CdhExecutor (com.wellerix.cmf.cdhclient, the maker's library,
 * not available): a small pool of daemon threads, each carrying the CdhContext of one CDH version
 * and that version's class loader as its context class loader, so Hadoop configurations made on
 * them find the resources of that loader.
 */
package com.wellerix.cmf.cdhclient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on threads that carry a CdhContext.
 */
public class CdhExecutor {
  private final CdhVersion version;
  private final ExecutorService pool;

  CdhExecutor(final CdhContext context, final ClassLoader classLoader, final String name,
      int numThreads) {
    this.version = context.getVersion();
    final AtomicInteger count = new AtomicInteger();
    this.pool = Executors.newFixedThreadPool(numThreads, new ThreadFactory() {
      @Override
      public Thread newThread(final Runnable r) {
        Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            CdhContext.setCurrentContext(context);
            r.run();
          }
        }, name + "-" + count.incrementAndGet());
        t.setContextClassLoader(classLoader);
        t.setDaemon(true);
        return t;
      }
    });
  }

  public CdhVersion getCdhVersion() {
    return version;
  }

  public Future<?> runTask(Runnable task) {
    return pool.submit(task);
  }

  public <T> Future<T> runTask(Callable<T> task) {
    return pool.submit(task);
  }
}
