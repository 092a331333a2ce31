/*
 * Stand-in for the cluster manager's CdhContext (com.wellerix.cmf.cdhclient, the maker's library,
 * not available): what a CdhExecutor thread knows about the CDH version it serves.
 */
package com.wellerix.cmf.cdhclient;

/**
 * The CDH version and Hadoop object factory of the current CdhExecutor thread.
 */
public class CdhContext {
  private static final ThreadLocal<CdhContext> CURRENT = new ThreadLocal<CdhContext>();

  private final CdhVersion version;
  private final CdhHadoopObjectFactory hadoopFactory;

  CdhContext(CdhVersion version, CdhHadoopObjectFactory hadoopFactory) {
    this.version = version;
    this.hadoopFactory = hadoopFactory;
  }

  /**
   * The context of the calling thread; only CdhExecutor threads have one.
   *
   * @throws IllegalStateException when called from any other thread
   */
  public static CdhContext getCurrentContext() {
    CdhContext context = CURRENT.get();
    if (context == null) {
      throw new IllegalStateException("No CDH context: " + Thread.currentThread().getName()
          + " is not a CdhExecutor thread");
    }
    return context;
  }

  static void setCurrentContext(CdhContext context) {
    CURRENT.set(context);
  }

  public CdhVersion getVersion() {
    return version;
  }

  public CdhHadoopObjectFactory getHadoopFactory() {
    return hadoopFactory;
  }
}
