/*
 * Base class that holds the CDH executor on which subclasses run their Hadoop work.
 */
package com.wellerix.headlamp;

import com.wellerix.cmf.cdhclient.CdhExecutor;

public abstract class AbstractVersionAwareHeadlampExecutor {
  protected final CdhExecutor executor;

  public AbstractVersionAwareHeadlampExecutor(CdhExecutor executor) {
    this.executor = executor;
  }
}
