/*
 * Stand-in for the maker's periodic enterprise service: once started, runs run() every period on
 * a daemon thread until stopped.
 */
package com.wellerix.enterprise;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service whose work is run() every period, the first time one period after start. A failing
 * run() is logged and captured, and the next period runs again.
 */
public abstract class PeriodicEnterpriseService extends EnterpriseService
    implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(PeriodicEnterpriseService.class);

  protected final Duration period;
  private ScheduledExecutorService executor;

  protected PeriodicEnterpriseService(Duration period, String name) {
    super(name);
    this.period = period;
  }

  @Override
  protected synchronized void startService() {
    executor = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, getName());
      t.setDaemon(true);
      return t;
    });
    executor.scheduleWithFixedDelay(() -> {
      try {
        run();
      } catch (Throwable t) {
        LOG.error(getName() + " failed", t);
        captureException(t);
      }
    }, period.getMillis(), period.getMillis(), TimeUnit.MILLISECONDS);
  }

  @Override
  protected synchronized void stopService() {
    executor.shutdownNow();
  }
}
