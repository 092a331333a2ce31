/*
 * Stand-in for the cluster manager's polling descriptor proxy: reads the JSON cluster descriptor
 * (format: stubs/conf/cluster.json and the README) from scm.server.url, a file: or http(s): URL
 * (basic authentication with the user and password for http), and once started re-reads it every
 * poll interval.
 */
package com.wellerix.cmf;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the latest cluster descriptor served by the cluster manager.
 */
public class PollingScmProxy extends PeriodicEnterpriseService {
  /** A broken descriptor is re-read every poll interval, but reported once a minute. */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(
      LoggerFactory.getLogger(PollingScmProxy.class), Duration.standardMinutes(1));
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final URL url;
  private final String user;
  private final String password;
  private final Duration timeout;
  private final HttpConnectionConfigurator httpConnectionConfigurator;
  private volatile ReadOnlyScmDescriptorPlus descriptor;

  private PollingScmProxy(URL url, String user, String password, Duration timeout,
      Duration pollInterval, HttpConnectionConfigurator httpConnectionConfigurator) {
    super(pollInterval, "SCM proxy");
    this.url = url;
    this.user = user;
    this.password = password;
    this.timeout = timeout;
    this.httpConnectionConfigurator = httpConnectionConfigurator;
  }

  /**
   * A proxy holding the descriptor read now from url; an unreadable descriptor fails here.
   */
  public static PollingScmProxy createAndPopulate(String url, String user, String password,
      Duration timeout, Duration pollInterval,
      HttpConnectionConfigurator httpConnectionConfigurator) throws IOException {
    Preconditions.checkArgument(url != null, "No cluster manager URL (scm.server.url) given");
    PollingScmProxy proxy = new PollingScmProxy(new URL(url), user, password, timeout,
        pollInterval, httpConnectionConfigurator);
    proxy.read();
    return proxy;
  }

  /** The descriptor last read. */
  public ReadOnlyScmDescriptorPlus getScmDescriptor() {
    return descriptor;
  }

  /**
   * Re-reads the descriptor; when that fails the last one is kept and the failure reported.
   */
  @Override
  public void run() {
    try {
      read();
    } catch (IOException | RuntimeException e) {
      THROTTLED_LOG.warn("Could not re-read the cluster descriptor from " + url
          + "; keeping the last one", e);
      captureException(e);
    }
  }

  private void read() throws IOException {
    URLConnection conn = url.openConnection();
    if (conn instanceof HttpURLConnection) {
      httpConnectionConfigurator.configure((HttpURLConnection) conn, timeout);
      if (user != null) {
        String credentials = user + ":" + (password == null ? "" : password);
        conn.setRequestProperty("Authorization", "Basic "
            + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
      }
    }
    try (InputStream in = conn.getInputStream()) {
      descriptor = ReadOnlyScmDescriptorPlus.fromJson(MAPPER.readTree(in));
    }
  }
}
