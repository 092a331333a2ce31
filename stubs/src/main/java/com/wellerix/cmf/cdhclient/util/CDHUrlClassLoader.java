/*
 * Stand-in for the cluster manager's CDHUrlClassLoader (com.wellerix.cmf.cdhclient.util, the
 * maker's library, not available): the names of the per-version directories under --mgmt-home,
 * and a class loader that adds the process's configuration directory and a version's directory
 * as resource roots. Classes, Hadoop's included, come from the parent first, so every version
 * uses the Hadoop client on the classpath.
 */
package com.wellerix.cmf.cdhclient.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A URLClassLoader over one CDH version's directory and the configuration directory.
 */
public class CDHUrlClassLoader extends URLClassLoader {

  public CDHUrlClassLoader(File cdhDirectory, File configDirectory, ClassLoader parent) {
    super(new URL[] {toUrl(configDirectory), toUrl(cdhDirectory)}, parent);
  }

  private static URL toUrl(File dir) {
    try {
      return dir.getAbsoluteFile().toPath().normalize().toUri().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(dir.toString(), e);
    }
  }

  public static String getCdh5Directory() {
    return "cdh5";
  }

  public static String getCdh6Directory() {
    return "cdh6";
  }

  public static String getCdh7Directory() {
    return "cdh7";
  }
}
