/*
 * Stand-in for the cluster manager client's HTTP connection settings: applies a timeout to an
 * HttpURLConnection and, for https, the trust settings SSLFactory built from the configuration.
 */
package com.wellerix.cmf.cdhclient.util;

import java.net.HttpURLConnection;

import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.joda.time.Duration;

public class HttpConnectionConfigurator {
  /** Null leaves https connections with the JVM's default trust. */
  @Nullable
  private final SSLSocketFactory sslSocketFactory;

  public HttpConnectionConfigurator(@Nullable SSLSocketFactory sslSocketFactory) {
    this.sslSocketFactory = sslSocketFactory;
  }

  /**
   * Sets the connect and read timeouts, and the trust settings on an https connection.
   */
  public void configure(HttpURLConnection conn, Duration timeout) {
    conn.setConnectTimeout((int) timeout.getMillis());
    conn.setReadTimeout((int) timeout.getMillis());
    if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
      ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
    }
  }
}
