/*
 * Checks three things about HeadlampConfiguration: command-line options supply their values, keys
 * with no default are read from the headlamp.conf on the classpath, and bad argument sets are
 * refused with ParseException. A class-wide temporary folder holds two management homes, both
 * built once before any test runs. One home has cdh5, cdh6 and cdh7 subdirectories and is used as
 * the valid --mgmt-home. The other lacks cdh7.
 */
package com.wellerix.headlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.commons.cli.ParseException;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Option parsing of {@link HeadlampConfiguration} over headlamp.conf, and its refusals.
 */
public class HeadlampConfigurationTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static String mgmtHome;

  /**
   * Runs once for the class, so both tests share these folders and the static mgmtHome path.
   */
  @BeforeClass
  public static void makeMgmtHome() throws Exception {
    File home = tmp.newFolder("mgmt");
    // The valid home gets all three subdirectories, so the refusals below come from the other
    // arguments and not from the home itself.
    for (String cdh : new String[] {"cdh5", "cdh6", "cdh7"}) {
      new File(home, cdh).mkdir();
    }
    mgmtHome = home.getPath();
    // The two-argument newFolder creates mgmt-nocdh7/cdh5 and then mgmt-nocdh7/cdh6. This gives a
    // home with no cdh7, which the last bad case expects to be refused.
    tmp.newFolder("mgmt-nocdh7", "cdh5");
    tmp.newFolder("mgmt-nocdh7", "cdh6");
  }

  @Test
  public void optionsOverrideFileAndDefaults() throws Exception {
    HeadlampConfiguration conf = new HeadlampConfiguration(new String[] {
        "-p", "6000", "-s", "/tmp/scratch-x", "-u", "42", "--mgmt-home", mgmtHome,
        "-scmurl", "file:/tmp/cluster.json", "-scmto", "1500", "-cnffile", "my.properties"});
    assertEquals(6000, conf.getServerPort());
    assertEquals("/tmp/scratch-x", conf.getScratchDir());
    assertEquals(42, conf.getUpdateFrequencySeconds());
    assertEquals("file:/tmp/cluster.json", conf.getScmUrl());
    // The -scmto value is in milliseconds here: 1500 comes back as a Duration of 1500 ms.
    assertEquals(1500, conf.getScmProxyTimeout().getMillis());
    assertEquals("my.properties", conf.getDatabaseConfigFile());
    // From headlamp.conf on the classpath: keys without a default.
    assertEquals(64, conf.getLuceneRamBufferSizeMb());
    assertEquals(2, conf.getIndexWriterNumThreads());
    // Defaults.
    assertEquals(8083, conf.getDebugPort());
    assertEquals(HeadlampConfiguration.Constants.DEFAULT_SCM_PROXY_POLL_INTERVAL_MS,
        conf.getScmProxyPollInterval().getMillis());
    // No arguments at all: an empty configuration, defaults only.
    assertEquals(5678, new HeadlampConfiguration(null).getServerPort());
  }

  @Test
  public void badOptionsAreRefused() {
    String missing = new File(mgmtHome, "absent").getPath();
    // In order, the cases are: no --mgmt-home at all; port 70000, above the TCP maximum of 65535;
    // a stray positional argument; an unknown option; an empty home; a home that does not exist;
    // and a home without cdh7.
    String[][] bad = {
        {"-p", "6000"},
        {"--mgmt-home", mgmtHome, "-p", "70000"},
        {"--mgmt-home", mgmtHome, "extra"},
        {"--mgmt-home", mgmtHome, "--no-such-option"},
        {"--mgmt-home", ""},
        {"--mgmt-home", missing},
        {"--mgmt-home", new File(tmp.getRoot(), "mgmt-nocdh7").getPath()},
    };
    for (String[] args : bad) {
      try {
        new HeadlampConfiguration(args);
        // This line is reached only when the constructor accepts the arguments. The message joins
        // them with spaces to show which case got through.
        fail("accepted " + String.join(" ", args));
      } catch (ParseException expected) {
        // refused as it should be
      }
    }
  }
}
