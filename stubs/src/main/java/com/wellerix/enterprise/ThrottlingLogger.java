/*
 * Stand-in for the maker's throttling logger: an slf4j Logger wrapping another that lets each
 * message through at most once per period.
 */
package com.wellerix.enterprise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;

/**
 * Passes a message (told apart by level and message text) to the wrapped logger only when the same
 * message has not passed within the last period; repeats inside the period are dropped.
 */
public class ThrottlingLogger extends LegacyAbstractLogger {
  private final Logger delegate;
  private final long periodMs;
  private final Map<String, Long> lastPassed = new ConcurrentHashMap<String, Long>();

  public ThrottlingLogger(Logger delegate, Duration period) {
    this.delegate = delegate;
    this.periodMs = period.getMillis();
    this.name = delegate.getName();
  }

  @Override
  protected void handleNormalizedLoggingCall(Level level, Marker marker, String pattern,
      Object[] args, Throwable cause) {
    long now = System.currentTimeMillis();
    boolean[] pass = new boolean[1];
    lastPassed.compute(level + " " + pattern, (key, last) -> {
      pass[0] = last == null || now - last >= periodMs;
      return pass[0] ? now : last;
    });
    if (pass[0]) {
      if (args == null) {
        delegate.atLevel(level).setCause(cause).log(pattern);
      } else {
        delegate.atLevel(level).setCause(cause).log(pattern, args);
      }
    }
  }

  @Override
  protected String getFullyQualifiedCallerName() {
    return null;
  }

  @Override
  public boolean isTraceEnabled() {
    return delegate.isTraceEnabled();
  }

  @Override
  public boolean isDebugEnabled() {
    return delegate.isDebugEnabled();
  }

  @Override
  public boolean isInfoEnabled() {
    return delegate.isInfoEnabled();
  }

  @Override
  public boolean isWarnEnabled() {
    return delegate.isWarnEnabled();
  }

  @Override
  public boolean isErrorEnabled() {
    return delegate.isErrorEnabled();
  }
}
