/*
 * Stand-in for the cluster manager's CdhExecutorFactory (com.wellerix.cmf.cdhclient, the maker's
 * library, not available). It makes CdhExecutors for a CDH version: every version uses the Hadoop
 * client on the classpath, seen through a CDHUrlClassLoader over that version's directory (from
 * --mgmt-home) and the process's configuration directory.
 */
package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;

/**
 * Makes Hadoop client settings and CdhExecutors.
 */
public class CdhExecutorFactory {
  private final Map<CdhVersion, String> cdhDirectories;
  private final Map<CdhVersion, ClassLoader> loaders = Maps.newEnumMap(CdhVersion.class);

  /**
   * @param cdhDirectories the directory of each CDH version served (null when not configured)
   * @param configDirectory not read (the only caller passes null): the Hadoop client
   *          configuration files are taken from the working directory, where
   *          HeadlampIndexManager writes hdfs-site.xml
   * @param parent not read (the only caller passes null): Hadoop is on this class's loader
   */
  public CdhExecutorFactory(Map<CdhVersion, String> cdhDirectories, File configDirectory,
      ClassLoader parent) {
    this.cdhDirectories = Maps.newEnumMap(cdhDirectories);
  }

  /**
   * The Hadoop client settings that depend on security: the authentication method.
   */
  public MapConfiguration createConfig(boolean securityEnabled) {
    Map<String, Object> settings = Maps.newHashMap();
    settings.put("hadoop.security.authentication", securityEnabled ? "kerberos" : "simple");
    return new MapConfiguration(settings);
  }

  /**
   * @param version the CDH version the executor serves
   * @param conf Hadoop client settings for every configuration the executor's factory makes
   * @param extraConf not read (the only caller passes null)
   * @param name not read (the only caller passes null): threads are named after the version
   * @param numThreads the number of threads
   */
  public CdhExecutor createExecutor(CdhVersion version, MapConfiguration conf,
      Map<String, String> extraConf, String name, int numThreads) {
    Map<String, String> settings = Maps.newHashMap();
    for (Map.Entry<String, Object> e : conf.getMap().entrySet()) {
      settings.put(e.getKey(), String.valueOf(e.getValue()));
    }
    CdhContext context = new CdhContext(version, new CdhHadoopObjectFactory(settings));
    return new CdhExecutor(context, getClassLoader(version),
        version.name().toLowerCase() + "-executor", numThreads);
  }

  private synchronized ClassLoader getClassLoader(CdhVersion version) {
    ClassLoader loader = loaders.get(version);
    if (loader == null) {
      String dir = cdhDirectories.get(version);
      if (dir == null) {
        throw new IllegalArgumentException("No directory configured for " + version);
      }
      loader = new CDHUrlClassLoader(new File(dir), new File("."),
          CdhExecutorFactory.class.getClassLoader());
      loaders.put(version, loader);
    }
    return loader;
  }
}
