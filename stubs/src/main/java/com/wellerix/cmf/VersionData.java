/*
 * Stand-in for the cluster manager's build information: reports the version of this build of
 * headlampd, as Maven records it in the packaged jar.
 */
package com.wellerix.cmf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class VersionData {
  private static final String POM_PROPERTIES =
      "/META-INF/maven/com.wellerix.headlamp/headlampd/pom.properties";

  private VersionData() {
  }

  /**
   * "headlampd <version>" from the jar's pom.properties; "headlampd (unpackaged build)" when run
   * from classes that were never packaged.
   */
  public static String getLongVersion() {
    try (InputStream in = VersionData.class.getResourceAsStream(POM_PROPERTIES)) {
      if (in == null) {
        return "headlampd (unpackaged build)";
      }
      Properties p = new Properties();
      p.load(in);
      return "headlampd " + p.getProperty("version");
    } catch (IOException e) {
      throw new IllegalStateException("Unreadable " + POM_PROPERTIES, e);
    }
  }
}
