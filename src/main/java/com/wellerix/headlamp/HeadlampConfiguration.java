/*
 * Merges two properties files and the parsed command line into one configuration object, then
 * serves typed settings from it, each with a fallback default. The constructor parses the
 * arguments against the shared static option set and rejects leftover positional arguments. It
 * loads both files, treating a file that fails to load as empty, and then writes each recognized
 * option into the merged configuration. The mgmt-home option is resolved into three validated jar
 * directories, and those paths feed the CdhExecutorFactory built at the end of construction. With
 * null arguments an empty in-memory map replaces all of this, so every defaulted getter returns
 * its default and all three paths are null.
 */
package com.wellerix.headlamp;

import com.wellerix.cmf.cdhclient.CdhExecutorFactory;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader;
import com.wellerix.enterprise.config.EnterpriseServiceConfig;
import com.wellerix.enterprise.ssl.SSLFactory;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.joda.time.Duration;

/**
 * HeadlampConfiguration is a wrapper around command line options and configuration files (either
 * file or process in-memory)
 */
public class HeadlampConfiguration implements EnterpriseServiceConfig {

  /**
   * Static and filled once in the static block, so every instance parses its arguments against the
   * same option set.
   */
  private static final Options COMMANDLINE_OPTIONS = new Options();

  // Prefer the getters of this class over reading the configuration directly.
  private final Configuration conf;
  /**
   * Built only once, at the end of the constructor; later setConfig calls on the CDH path keys do
   * not reach it.
   */
  private final CdhExecutorFactory executorFactory;

  /**
   * Upper bound checked by parsePort; it is the largest unsigned 16-bit value.
   */
  private static final int USHRT_MAX = 65535;

  /**
   * Constants class to hold all the configuration names and defaults, or any configuration-related
   * constants.
   */
  public static class Constants {
    public static final String HEADLAMP_KERBEROS_KEYTAB_FILE =
        "cloudera.headlamp.kerberos.keytab.file";
    /**
     * Returned by getSecurityResourceName; it is a resource name, not a configuration key.
     */
    public static final String HEADLAMP_SECURITY_RESOURCE_FILE = "headlamp-security.conf";

    public static final String SERVER_PORT = "server.port";
    public static final int SERVER_PORT_DEFAULT = 5678;

    public static final String SCRATCH_DIR = "scratch.dir";
    public static final String SCRATCH_DIR_DEFAULT = "/tmp/headlamp-scratch";

    public static final String UPDATE_FREQUENCY_SECONDS = "update.frequency.seconds";
    /**
     * Read by getUpdateFrequencySeconds; the command-line update option stores an Integer under
     * the same key.
     */
    public static final int UPDATE_FREQUENCY_SECONDS_DEFAULT = 300; // 5 minutes

    /**
     * Both file names are handed to PropertiesConfiguration as given; if loading fails,
     * getConfiguration substitutes an empty configuration.
     */
    public static final String CONFIG_FILE_LOCATION_DEFAULT = "headlamp.conf";
    public static final String CM_AUTH_CONFIG_FILE_LOCATION_DEFAULT = "headlamp-cm-auth.conf";

    public static final String DEBUG_SERVER_INTERFACE = "debug.server.interface";
    public static final String DEBUG_SERVER_INTERFACE_DEFAULT = "localhost";

    public static final String DEBUG_SERVER_PORT = "debug.server.port";
    public static final int DEBUG_SERVER_PORT_DEFAULT = 8083;

    public static final String DB_CONFIG_DIR = "db.config.dir";
    public static final String DB_CONFIG_DIR_DEFAULT = "/etc/cmf/";

    public static final String DB_CONFIG_FILE = "db.config.filename";
    public static final String DB_CONFIG_FILE_DEFAULT = "db.properties";

    /**
     * The three keys below are written only by buildAndValidateCDHPath, as absolute paths, and
     * read back in the constructor.
     */
    public static final String CDH5_DIRECTORY = "cdh5.jars.dir";
    public static final String CDH6_DIRECTORY = "cdh6.jars.dir";
    public static final String CDH7_DIRECTORY = "cdh7.jars.dir";

    public static final String CONF_SCM_URL = "scm.server.url";
    public static final String CONF_SCM_USER = "scm.server.user";
    public static final String CONF_SCM_PASSWORD = "scm.server.password";
    /**
     * Read with getLong and wrapped in a Duration, so the value is in milliseconds even though the
     * command line stores it as a string.
     */
    public static final String CONF_SCM_PROXY_TIMEOUT = "scm.server.proxy.timeout";
    public static final String CONF_SCM_PROXY_POLL_INTERVAL = "scm.server.proxy.poll.interval";
    public static final long DEFAULT_SCM_PROXY_POLL_INTERVAL_MS = 1000;

    public static final String CONF_REPORTSMANAGER_METRICS_PUBLISH_INTERVAL =
        "headlamp.metrics.publish.interval";
    /**
     * Equals 60000 ms.
     */
    public static final long DEFAULT_REPORTSMANAGER_METRICS_PUBLISH_INTERVAL_MS =
        Duration.standardMinutes(1).getMillis();

    // Takes an integer value in msec. Need to use a different variable for configuring
    // dfs.datanode.socket.write.timeout
    public static final String CONF_HDFS_CLIENT_SOCKET_TIMEOUT_MS =
        "headlamp.hdfs.client.socket.timeout.ms";
    // Default to 3 secs
    public static final int DEFAULT_HDFS_CLIENT_SOCKET_TIMEOUT_MS = 3000;

    /**
     * Has no default of its own; getHdfsClientSocketWriteTimeoutMs falls back to
     * DEFAULT_HDFS_CLIENT_SOCKET_TIMEOUT_MS (3000).
     */
    public static final String CONF_HDFS_CLIENT_SOCKET_WRITE_TIMEOUT_MS =
        "headlamp.hdfs.client.socket.write.timeout.ms";

    public static final String CONF_HDFS_CLIENT_MAX_RETRIES_NUM =
        "headlamp.hdfs.client.max.retries.num";
    public static final int DEFAULT_HDFS_CLIENT_MAX_RETRIES_NUM = 1;

    // Whether or not to optimize the Lucene index
    private static final String LUCENE_ENABLE_OPTIMIZE = "lucene.enable.optimize";
    /**
     * Private, but still readable by the outer class because Java gives enclosing classes access
     * to nested private members.
     */
    private static final boolean LUCENE_ENABLE_OPTIMIZE_DEFAULT = false;

    // Whether or not publish HBASE space in Headlamp
    private static final String PUBLISH_HBASE_SPACE = "publish.hbase.space";
    private static final boolean PUBLISH_HBASE_SPACE_DEFAULT = true;

    // Whether or not quotas are re-applied while indexing
    private static final String INDEX_ENABLE_QUOTA_REAPPLY = "index.enable.quota.reapply";
    private static final boolean INDEX_ENABLE_QUOTA_REAPPLY_DEFAULT = true;
  }

  /**
   * Only the short name of each option is compared in processCommandLineOptions, so short names
   * must stay unique across the set.
   */
  static Option portOpt = new Option("p", "port", true, "port to use for headlampd");
  static Option scratchDirectoryOpt =
      new Option("s", "scratch", true, "directory for headlamp to store internal files");
  static Option updateOpt =
      new Option("u", "update", true,
          "frequency (in seconds) with which to fetch/index the fsimage");
  static Option scmUrlOpt = new Option("scmurl", "scm-url", true, "url of the scm server");
  static Option scmUserOpt =
      new Option("scmuser", "scm-user", true, "username to connect to scm server with");
  static Option scmPasswdOpt =
      new Option("scmpw", "scm-passwd", true,
          "password for the user to connect to scm server with");
  static Option scmProxyTimeoutOpt =
      new Option("scmto", "scm-proxy-timeout", true, "timeout for accessing the scm proxy");
  static Option scmProxyPollIntervalOpt = new Option("scminterval", "scm-proxy-poll-interval",
      true, "poll interval for the scm proxy");
  static Option dbConfDirOpt =
      new Option("cnfdir", "db-conf-dir", true,
          "directory where the database configuration resides");
  static Option dbConfFileOpt =
      new Option("cnffile", "db-conf-file", true, "name of the database configuration file");
  /**
   * Assigned in the static block rather than inline because it is built with OptionBuilder so it
   * can be marked as required.
   */
  static Option mgmtHomeOpt;

  static {
    // OptionBuilder holds static builder state until create() is called, which also resets it, so
    // these calls must stay together and immediately precede create.
    OptionBuilder.withLongOpt("mgmt-home");
    // Because the option is required, parse throws a ParseException whenever mgmt-home is absent.
    OptionBuilder.isRequired(true);
    OptionBuilder.hasArg(true);
    OptionBuilder.withType(String.class);
    OptionBuilder.withDescription("CMF home directory");
    mgmtHomeOpt = OptionBuilder.create("mgmt");

    COMMANDLINE_OPTIONS.addOption(portOpt);
    COMMANDLINE_OPTIONS.addOption(scratchDirectoryOpt);
    COMMANDLINE_OPTIONS.addOption(updateOpt);
    COMMANDLINE_OPTIONS.addOption(dbConfDirOpt);
    COMMANDLINE_OPTIONS.addOption(dbConfFileOpt);
    COMMANDLINE_OPTIONS.addOption(mgmtHomeOpt);
    COMMANDLINE_OPTIONS.addOption(scmUrlOpt);
    COMMANDLINE_OPTIONS.addOption(scmUserOpt);
    COMMANDLINE_OPTIONS.addOption(scmPasswdOpt);
    COMMANDLINE_OPTIONS.addOption(scmProxyTimeoutOpt);
    COMMANDLINE_OPTIONS.addOption(scmProxyPollIntervalOpt);
  }

  /**
   * Adds the command line option arguments onto the configuration. Any config passed on the
   * commandline will trump the file.
   */
  private void processCommandLineOptions(CommandLine cmd) throws ParseException {

    // Visits each option present on the command line and writes its value into conf under the
    // matching key; options that are not matched here are ignored.
    for (Option opt : cmd.getOptions()) {
      if (opt.getOpt().equals(portOpt.getOpt())) {
        // parsePort enforces the port range, but a non-numeric value escapes as a
        // NumberFormatException rather than a ParseException.
        conf.setProperty(Constants.SERVER_PORT, parsePort(opt));
      } else if (opt.getOpt().equals(scratchDirectoryOpt.getOpt())) {
        conf.setProperty(Constants.SCRATCH_DIR, opt.getValue());
      } else if (opt.getOpt().equals(updateOpt.getOpt())) {
        // Stored as an Integer; a non-numeric value throws NumberFormatException from
        // Integer.valueOf.
        conf.setProperty(Constants.UPDATE_FREQUENCY_SECONDS, Integer.valueOf(opt.getValue()));
      } else if (opt.getOpt().equals(dbConfDirOpt.getOpt())) {
        conf.setProperty(Constants.DB_CONFIG_DIR, opt.getValue());
      } else if (opt.getOpt().equals(dbConfFileOpt.getOpt())) {
        conf.setProperty(Constants.DB_CONFIG_FILE, opt.getValue());
      } else if (opt.getOpt().equals(scmUrlOpt.getOpt())) {
        conf.setProperty(Constants.CONF_SCM_URL, opt.getValue());
      } else if (opt.getOpt().equals(scmUserOpt.getOpt())) {
        conf.setProperty(Constants.CONF_SCM_USER, opt.getValue());
      } else if (opt.getOpt().equals(scmPasswdOpt.getOpt())) {
        conf.setProperty(Constants.CONF_SCM_PASSWORD, opt.getValue());
      } else if (opt.getOpt().equals(scmProxyTimeoutOpt.getOpt())) {
        // Stored as a raw string; getScmProxyTimeout converts it with getLong when it is read.
        conf.setProperty(Constants.CONF_SCM_PROXY_TIMEOUT, opt.getValue());
      } else if (opt.getOpt().equals(scmProxyPollIntervalOpt.getOpt())) {
        conf.setProperty(Constants.CONF_SCM_PROXY_POLL_INTERVAL, opt.getValue());
      } else if (opt.getOpt().equals(mgmtHomeOpt.getOpt())) {
        // One mgmt-home value yields three keys, and all three directories must exist and be
        // readable, or a ParseException aborts construction.
        buildAndValidateCDHPath(CDHUrlClassLoader.getCdh5Directory(), opt.getValue(),
            Constants.CDH5_DIRECTORY);
        buildAndValidateCDHPath(CDHUrlClassLoader.getCdh6Directory(), opt.getValue(),
            Constants.CDH6_DIRECTORY);
        buildAndValidateCDHPath(CDHUrlClassLoader.getCdh7Directory(), opt.getValue(),
            Constants.CDH7_DIRECTORY);
      }
    }
  }

  /**
   * Resolves cdhDirectory relative to mgmtHome, requires the result to be a readable directory,
   * and records its absolute path under confKey; for example, home /opt/x with directory sub gives
   * /opt/x/sub.
   */
  private void buildAndValidateCDHPath(String cdhDirectory, String mgmtHome, String confKey)
      throws ParseException {
    // Rejected up front because new File("", child) would resolve child against a system-dependent
    // default directory instead of failing.
    if (mgmtHome.isEmpty()) {
      throw new ParseException("Invalid empty CMF home directory option");
    }

    File cdhVerPath = new File(mgmtHome, cdhDirectory);

    // A path that is missing, is a plain file, or cannot be read all fail this single test.
    if (!(cdhVerPath.isDirectory() && cdhVerPath.canRead())) {
      throw new ParseException(String.format("Directory %s does not contain a readable %s directory",
          mgmtHome, cdhDirectory));
    }

    conf.setProperty(confKey, cdhVerPath.getAbsolutePath());
  }

  /**
   * Parses the port from command line
   */
  private static int parsePort(Option opt) throws ParseException {
    // For example, "8080" returns 8080, "70000" and "-1" fail the range test below, and "abc"
    // throws NumberFormatException here.
    int port = Integer.parseInt(opt.getValue());

    if (port >= 0 && port <= USHRT_MAX) {
      return port;
    }

    throw new ParseException("Port number must be a number in [0, " + USHRT_MAX + "]");
  }

  /**
   * A null args array skips both the files and the parsing, whereas an empty array still loads the
   * files and still fails on the missing required mgmt-home option.
   */
  public HeadlampConfiguration(String[] args) throws ParseException {
    if (args != null) {
      CommandLineParser parser = new PosixParser();
      CommandLine cmd = parser.parse(COMMANDLINE_OPTIONS, args);

      // Any positional argument left over after option parsing is an error, not something to
      // ignore.
      if (!cmd.getArgList().isEmpty()) {
        throw new ParseException("Unexpected extra arguments: " + cmd.getArgList());
      }
      // The commandline-declared options get precedence over the file loaded opts
      CombinedConfiguration cc = new CombinedConfiguration();
      // Both files are merged, and the command-line values are written afterwards by
      // processCommandLineOptions.
      cc.addConfiguration(getConfiguration(Constants.CONFIG_FILE_LOCATION_DEFAULT));
      cc.addConfiguration(getConfiguration(Constants.CM_AUTH_CONFIG_FILE_LOCATION_DEFAULT));
      conf = cc;
      processCommandLineOptions(cmd);
    } else {
      // An empty in-memory map, so no file is read and every key is unset.
      conf = new MapConfiguration(Maps.newHashMap());
    }

    // An EnumMap keeps the null paths of the null-args path.
    Map<CdhVersion, String> cdhPaths = Maps.newEnumMap(CdhVersion.class);
    // getString returns null for an absent key, which is what the null-args path always yields.
    cdhPaths.put(CdhVersion.CDH5, conf.getString(Constants.CDH5_DIRECTORY));
    cdhPaths.put(CdhVersion.CDH6, conf.getString(Constants.CDH6_DIRECTORY));
    cdhPaths.put(CdhVersion.CDH7, conf.getString(Constants.CDH7_DIRECTORY));

    // Only the path map is supplied here; the other two constructor arguments are null.
    executorFactory = new CdhExecutorFactory(cdhPaths, null, null);
  }

  /**
   * Swallows ConfigurationException, so a missing or unreadable file counts as an empty
   * configuration instead of an error.
   */
  private PropertiesConfiguration getConfiguration(String configFile) {
    try {
      return new PropertiesConfiguration(configFile);
    } catch (ConfigurationException e) {
      return new PropertiesConfiguration();
    }
  }

  /**
   * The defaulted getters below read the live conf on each call, so values set through setConfig
   * take effect immediately; a value that cannot be converted to the requested type throws a
   * ConversionException.
   */
  public int getServerPort() {
    return conf.getInt(Constants.SERVER_PORT, Constants.SERVER_PORT_DEFAULT);
  }

  public String getScratchDir() {
    return conf.getString(Constants.SCRATCH_DIR, Constants.SCRATCH_DIR_DEFAULT);
  }

  public int getUpdateFrequencySeconds() {
    return conf.getInt(Constants.UPDATE_FREQUENCY_SECONDS,
        Constants.UPDATE_FREQUENCY_SECONDS_DEFAULT);
  }

  public String getDebugInterface() {
    return conf.getString(Constants.DEBUG_SERVER_INTERFACE,
        Constants.DEBUG_SERVER_INTERFACE_DEFAULT);
  }

  public int getDebugPort() {
    return conf.getInt(Constants.DEBUG_SERVER_PORT, Constants.DEBUG_SERVER_PORT_DEFAULT);
  }

  public String getDatabaseConfigDirectory() {
    return conf.getString(Constants.DB_CONFIG_DIR, Constants.DB_CONFIG_DIR_DEFAULT);
  }

  public String getDatabaseConfigFile() {
    return conf.getString(Constants.DB_CONFIG_FILE, Constants.DB_CONFIG_FILE_DEFAULT);
  }

  public String getScmUrl() {
    // Returns null when unset; the three SCM getters have no default.
    return conf.getString(Constants.CONF_SCM_URL, null);
  }

  public String getScmUser() {
    return conf.getString(Constants.CONF_SCM_USER, null);
  }

  public String getScmPassword() {
    return conf.getString(Constants.CONF_SCM_PASSWORD, null);
  }

  public Duration getScmProxyTimeout() {
    // Milliseconds; the default comes from a different Constants class in com.wellerix.cmf, not
    // from the nested one here.
    return new Duration(conf.getLong(Constants.CONF_SCM_PROXY_TIMEOUT,
        com.wellerix.cmf.Constants.DEFAULT_SCM_PROXY_TIMEOUT.getMillis()));
  }

  public Duration getHeadlampMetricsPublishInterval() {
    return new Duration(conf.getLong(Constants.CONF_REPORTSMANAGER_METRICS_PUBLISH_INTERVAL,
        Constants.DEFAULT_REPORTSMANAGER_METRICS_PUBLISH_INTERVAL_MS));
  }

  public Duration getScmProxyPollInterval() {
    return new Duration(conf.getLong(Constants.CONF_SCM_PROXY_POLL_INTERVAL,
        Constants.DEFAULT_SCM_PROXY_POLL_INTERVAL_MS));
  }

  /**
   * Writes straight into the shared conf, so every getter sees the change, except executorFactory,
   * which has already been built.
   */
  public void setConfig(String config, Object value) {
    conf.setProperty(config, value);
  }

  ///
  /// Enterprise Service Config Methods
  ///

  @Override
  public String getEnterpriseServiceKeytabFileKey() {
    return Constants.HEADLAMP_KERBEROS_KEYTAB_FILE;
  }

  @Override
  public String getEnterpriseServicePrincipalKey() {
    // An inline literal, unlike the keytab key, which lives in Constants.
    return "cloudera.headlamp.kerberos.principal";
  }

  @Override
  public String getSecurityResourceName() {
    return Constants.HEADLAMP_SECURITY_RESOURCE_FILE;
  }

  @Override
  public boolean getSecurityEnabled() {
    // Returns true regardless of anything in conf.
    return true;
  }

  public int getHdfsClientSocketTimeoutMs() {
    return conf.getInt(Constants.CONF_HDFS_CLIENT_SOCKET_TIMEOUT_MS,
        Constants.DEFAULT_HDFS_CLIENT_SOCKET_TIMEOUT_MS);
  }

  public int getHdfsClientSocketWriteTimeoutMs() {
    // Falls back to the default constant, not to any configured socket timeout, so setting only
    // the read timeout leaves this at 3000.
    return conf.getInt(Constants.CONF_HDFS_CLIENT_SOCKET_WRITE_TIMEOUT_MS,
        Constants.DEFAULT_HDFS_CLIENT_SOCKET_TIMEOUT_MS);
  }

  public int getHdfsClientMaxRetriesNum() {
    return conf.getInt(Constants.CONF_HDFS_CLIENT_MAX_RETRIES_NUM,
        Constants.DEFAULT_HDFS_CLIENT_MAX_RETRIES_NUM);
  }

  public ImmutableMap<String, String> getHdfsClientTimeouts() {
    // Renames the three internal settings to HDFS client property names with string values; with
    // no overrides the map is "3000", "3000", "1".
    return ImmutableMap.of("dfs.socket.timeout",
        Integer.toString(getHdfsClientSocketTimeoutMs()), "dfs.datanode.socket.write.timeout",
        Integer.toString(getHdfsClientSocketWriteTimeoutMs()),
        "ipc.client.connect.max.retries",
        Integer.toString(getHdfsClientMaxRetriesNum()));
  }

  public int getLuceneRamBufferSizeMb() {
    // Has no default: getInt without a default throws NoSuchElementException when the key is
    // absent, and the same holds for the other undefaulted getters below.
    return conf.getInt("lucene.max.buffer.size.mb");
  }

  public int getLuceneMergeFactor() {
    return conf.getInt("lucene.merge.factor");
  }

  public boolean isLuceneOptimizeEnabled() {
    return conf.getBoolean(Constants.LUCENE_ENABLE_OPTIMIZE,
        Constants.LUCENE_ENABLE_OPTIMIZE_DEFAULT);
  }

  public int getIndexWriterNumThreads() {
    return conf.getInt("index.writer.num.threads");
  }

  public int getIndexWriterMaxQueueSize() {
    return conf.getInt("index.writer.max.queue.size");
  }

  public boolean getIndexEnableQuotaReapply() {
    return conf.getBoolean(Constants.INDEX_ENABLE_QUOTA_REAPPLY,
        Constants.INDEX_ENABLE_QUOTA_REAPPLY_DEFAULT);
  }

  /**
   * The factory built in the constructor from the validated CDH directories.
   */
  public CdhExecutorFactory getExecutorFactory() {
    return executorFactory;
  }

  public boolean getPublishHbaseSpace() {
    return conf.getBoolean(Constants.PUBLISH_HBASE_SPACE,
        Constants.PUBLISH_HBASE_SPACE_DEFAULT);
  }

  public MapConfiguration getSSLFactoryConfiguration() {
    // Derived from the same merged conf, so it reflects command-line and setConfig values.
    return SSLFactory.getSSLFactoryConfiguration(conf);
  }

  /**
   * Returns the mutable underlying configuration, so writes through it bypass the getters'
   * defaults and affect every getter.
   */
  public Configuration getConfig() {
    return conf;
  }
}
