/*
 * Stand-in for the cluster manager's shared constants: the one the daemon reads.
 */
package com.wellerix.cmf;

import org.joda.time.Duration;

public final class Constants {
  /** How long a read of the cluster descriptor may take when scm.server.proxy.timeout is unset. */
  public static final Duration DEFAULT_SCM_PROXY_TIMEOUT = Duration.standardSeconds(30);

  private Constants() {
  }
}
