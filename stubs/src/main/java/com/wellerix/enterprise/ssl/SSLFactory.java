/*
 * Stand-in for the maker's SSL helper: picks the client trust settings out of the daemon's
 * configuration (the Hadoop names ssl.client.truststore.location/.password/.type) and builds the
 * HttpConnectionConfigurator that applies them to https connections.
 */
package com.wellerix.enterprise.ssl;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;

public final class SSLFactory {
  private static final String PREFIX = "ssl.client";
  private static final String TRUSTSTORE_LOCATION = PREFIX + ".truststore.location";
  private static final String TRUSTSTORE_PASSWORD = PREFIX + ".truststore.password";
  private static final String TRUSTSTORE_TYPE = PREFIX + ".truststore.type";

  private SSLFactory() {
  }

  /** The ssl.client.* settings of conf. */
  public static MapConfiguration getSSLFactoryConfiguration(Configuration conf) {
    Map<String, Object> ssl = new HashMap<String, Object>();
    for (Iterator<String> it = conf.getKeys(PREFIX); it.hasNext(); ) {
      String key = it.next();
      ssl.put(key, conf.getProperty(key));
    }
    return new MapConfiguration(ssl);
  }

  /**
   * A configurator trusting the certificates of the configured trust store, or the JVM's default
   * trust when sslConf names none. conf is not read by the stand-in.
   */
  public static HttpConnectionConfigurator getHttpConnectionConfigurator(Configuration conf,
      Configuration sslConf) throws Exception {
    String location = sslConf.getString(TRUSTSTORE_LOCATION, null);
    if (location == null) {
      return new HttpConnectionConfigurator(null);
    }
    KeyStore trustStore =
        KeyStore.getInstance(sslConf.getString(TRUSTSTORE_TYPE, KeyStore.getDefaultType()));
    String password = sslConf.getString(TRUSTSTORE_PASSWORD, null);
    try (InputStream in = new FileInputStream(location)) {
      trustStore.load(in, password == null ? null : password.toCharArray());
    }
    TrustManagerFactory tmf =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trustStore);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, tmf.getTrustManagers(), null);
    return new HttpConnectionConfigurator(context.getSocketFactory());
  }
}
