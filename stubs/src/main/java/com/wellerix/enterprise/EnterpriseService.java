/*
 * Stand-in for the maker's enterprise service base class: a named service with dependencies that
 * start before it (once only), a stop, an HTML state report for the debug page, and the last
 * exception it captured.
 */
package com.wellerix.enterprise;

import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.Instant;

/**
 * A long-running part of a server. start() starts every dependency, then this service.
 */
public abstract class EnterpriseService {
  private final String name;
  private final List<EnterpriseService> dependencies = Lists.newCopyOnWriteArrayList();
  private final AtomicBoolean started = new AtomicBoolean();
  private volatile Throwable lastException;
  private volatile Instant lastExceptionTime;

  protected EnterpriseService(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** Adds a service that start() starts, and stop() stops, together with this one. */
  public void addDependency(EnterpriseService dependency) {
    dependencies.add(dependency);
  }

  List<EnterpriseService> getDependencies() {
    return dependencies;
  }

  /**
   * Starts the dependencies in the order they were added, then this service. A second call, or a
   * call while the first is running, does nothing; a failed start may be retried.
   */
  public void start() throws EnterpriseServiceException {
    if (!started.compareAndSet(false, true)) {
      return;
    }
    try {
      for (EnterpriseService dependency : dependencies) {
        dependency.start();
      }
      startService();
    } catch (EnterpriseServiceException | RuntimeException e) {
      started.set(false);
      throw e;
    }
  }

  /** Stops this service, then its dependencies in reverse order; only a started service stops. */
  public void stop() throws EnterpriseServiceException {
    if (!started.compareAndSet(true, false)) {
      return;
    }
    stopService();
    for (EnterpriseService dependency : Lists.reverse(dependencies)) {
      dependency.stop();
    }
  }

  protected abstract void startService() throws EnterpriseServiceException;

  protected abstract void stopService() throws EnterpriseServiceException;

  /** Writes an HTML fragment describing this service; by default its last exception. */
  public void reportState(PrintWriter writer) {
    reportLastException(writer);
  }

  /** Remembers t as this service's last exception, for reportLastException. */
  public void captureException(Throwable t) {
    lastExceptionTime = Instant.now();
    lastException = t;
  }

  /** Writes the last captured exception, with its time and stack trace, as HTML. */
  public void reportLastException(PrintWriter writer) {
    Throwable t = lastException;
    if (t == null) {
      writer.print("No exception captured.<br/>");
      return;
    }
    StringWriter trace = new StringWriter();
    t.printStackTrace(new PrintWriter(trace));
    writer.print("Last exception at " + lastExceptionTime + ":<pre>"
        + escapeHtml(trace.toString()) + "</pre>");
  }

  static String escapeHtml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
