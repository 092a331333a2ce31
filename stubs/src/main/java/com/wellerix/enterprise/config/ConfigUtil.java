/*
 * Stand-in for the maker's configuration helper: loads a Hadoop-format configuration resource from
 * the classpath into a commons-configuration MapConfiguration.
 */
package com.wellerix.enterprise.config;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.hadoop.conf.Configuration;

/**
 * Configuration loading.
 */
public final class ConfigUtil {
  private ConfigUtil() {
  }

  /**
   * The properties of the Hadoop configuration file (XML) resource on the classpath.
   */
  public static MapConfiguration loadConfig(String resource) throws FileNotFoundException {
    URL url = Thread.currentThread().getContextClassLoader().getResource(resource);
    if (url == null) {
      throw new FileNotFoundException("No resource " + resource + " on the classpath");
    }
    Configuration hadoopConf = new Configuration(false);
    hadoopConf.addResource(url);
    Map<String, Object> map = new HashMap<String, Object>();
    for (Map.Entry<String, String> e : hadoopConf) {
      map.put(e.getKey(), e.getValue());
    }
    return new MapConfiguration(map);
  }
}
