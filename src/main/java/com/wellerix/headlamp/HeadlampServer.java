/*
 * Entry point and lifecycle for the Headlamp daemon. main reads HeadlampConfiguration, constructs
 * the server, optionally attaches a debug server and starts it. The constructor prepares the
 * scratch directory, configures Hibernate, upgrades the database schema (exiting the process on
 * failure), checks the classpath, starts the SCM polling proxy, and wires a HeadlampIndexManager
 * and a HeadlampRequestRedirector over it. startService starts the index manager, launches the
 * beancounter persistence thread, then blocks serving Thrift binary requests on the configured
 * port.
 */
package com.wellerix.headlamp;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.enterprise.CommonMain;
import com.wellerix.enterprise.DebugServer;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.enterprise.dbutil.SchemaVersionInfo;
import com.wellerix.enterprise.ssl.SSLFactory;
import com.wellerix.headlamp.api.HeadlampService;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the HDFS index and serves up requests related to it.
 * Is only used as a daemon.
 *
 */
public class HeadlampServer extends EnterpriseService {
  /**
   * Settings that will be seen by the front-end.
   */
  private final int serverPort;
  /**
   * This field, serverPort and updateFrequency are copied from the configuration and shown by
   * reportState.
   */
  private final String scratchDirectory;
  private final int updateFrequency;
  private final String dbConfigDir;
  private final String dbConfigFile;
  // The name of the configuration variable that specifies the location
  // of the database schema files for this role.
  private static final String SCHEMA_DIR = "headlamp.schema.dir";
  // The name of the schema version tables used for upgrades.
  private static final String SCHEMA_VERSION_TABLE1 = "RMAN_SCHEMA_VERSION";
  private static final String SCHEMA_VERSION_TABLE2 = "RESMANAGER_SCHEMA_VERSION";
  // The name of this Headlamp server.
  private static final String SERVICE_NAME = "headlamp";

  /**
   * Static, so every HeadlampServer in the JVM shares one CommonMain.
   */
  private static final CommonMain commonMain = new CommonMain();

  private final HeadlampIndexManager indexManager;
  private final HeadlampRequestRedirector searchService;

  public HeadlampServer(HeadlampConfiguration headlampConf) throws Exception {
    super("Headlamp Server");
    this.serverPort = headlampConf.getServerPort();
    this.scratchDirectory = headlampConf.getScratchDir();
    this.updateFrequency = headlampConf.getUpdateFrequencySeconds();
    this.dbConfigDir = headlampConf.getDatabaseConfigDirectory();
    this.dbConfigFile = headlampConf.getDatabaseConfigFile();

    File scratchDir = new File(scratchDirectory);
    // Created once at construction when absent.
    if (!scratchDir.exists()) {
      scratchDir.mkdir();
    }

    commonMain.disableEhCacheAutoupdate();
    // Sets up Hibernate using the database configuration in dbConfigDir.
    this.emf = commonMain.setupHibernate(
        SERVICE_NAME,
        "com.wellerix.headlamp", null, dbConfigDir, dbConfigFile,
        ImmutableMap.of("hibernate.connection.isolation",
            String.valueOf(Connection.TRANSACTION_READ_COMMITTED)));

    // Ensure the database schema is at the latest version.
    try {
      // Probing the database type can throw PersistenceException, which the outer catch turns into
      // a process exit.
      DbType dbType = DbType.getDatabaseType(emf);
      // Databases whose handler does not support schema versions skip the upgrade entirely.
      if (dbType.getDbHandler().supportsSchemaVersions()) {
        try {
          // Schema versions 0 and 1 are tracked in the older version
          // table, later versions in the newer one.
          SchemaVersionInfo tableInfo = SchemaVersionInfo.builder()
              .add(Range.closed(0, 1), SCHEMA_VERSION_TABLE2)
              .add(Range.greaterThan(1), SCHEMA_VERSION_TABLE1).build();

          // Upgrade schema to the latest version
          DbUtil.upgradeSchema(emf, tableInfo, SCHEMA_DIR, SERVICE_NAME);
        } catch (Exception ex) {
          LOG.error("Unable to upgrade schema to latest version.", ex);
          // Exits with status 1, so the constructor never returns with an un-upgraded schema.
          System.exit(1);
        }
      }
    } catch (PersistenceException e) {
      LOG.error("Unable to access schema version in database", e);
      System.exit(1);
    }

    // Throws RuntimeException when the probe class is found, which aborts construction.
    validateClasspath();

    // Derived from the configuration's SSL settings and used for the proxy's HTTP connections.
    HttpConnectionConfigurator httpConnectionConfigurator = SSLFactory
        .getHttpConnectionConfigurator(headlampConf.getConfig(),
            headlampConf.getSSLFactoryConfiguration());

    // 1. Proxy to the new Service Descriptors API
    PollingScmProxy proxy = PollingScmProxy.createAndPopulate(
        headlampConf.getScmUrl(),
        headlampConf.getScmUser(),
        headlampConf.getScmPassword(),
        headlampConf.getScmProxyTimeout(),
        headlampConf.getScmProxyPollInterval(),
        httpConnectionConfigurator);
    // Started here in the constructor, before the index manager that reads its descriptor is
    // created.
    proxy.start();

    // 2. Build search service and indexer
    this.indexManager = new HeadlampIndexManager(proxy, emf, headlampConf);
    // Registers the index manager with this server's EnterpriseService base class; startService
    // also starts it explicitly.
    addDependency(indexManager);
    // 3. Forward this role's metrics and the per-HDFS index ages to SMON
    addDependency(new HeadlampMetricsForwarder(proxy, indexManager,
        headlampConf.getHeadlampMetricsPublishInterval(), "Headlamp Metrics Forwarder"));
    // This redirector is the Thrift handler that serveFileSearch installs.
    this.searchService = new HeadlampRequestRedirector(indexManager);
  }

  /**
   * Static, so it is initialized when the class loads, before the constructor uses it.
   */
  private static final Logger LOG = LoggerFactory.getLogger(HeadlampServer.class);
  // Whether or not we should start the thread that periodically persists
  // beancounter disk usage data.
  private final boolean startPersistenceThread = true;

  /**
   * Assigned exactly once in the constructor by setupHibernate and later handed to the index
   * manager and the persistence thread.
   */
  private final EntityManagerFactory emf;


  /**
   * Verifies that no hadoop-core classes are on the java classpath.
   */
  private void validateClasspath() {
    try {
      LOG.debug("Making sure that hadoop-core is not already in the classpath...");
      // Loading this class succeeds only when it is on the classpath, which leads straight to the
      // exception below.
      Class.forName("org.apache.hadoop.mapred.JobClient");

      LOG.error("hadoop-core is already in the classpath.");
      throw new RuntimeException("Found unexpected hadoop jars in classpath");
    } catch (ClassNotFoundException ex) {
      // This is what we want.
    }
  }

  /**
   * Serves up search requests for files in HDFS. Blocks while serving.
   *
   * @param port The port to listen on.
   */
  private static void serveFileSearch(HeadlampRequestRedirector searchService,
    int port) throws TTransportException, IOException {
    LOG.info("Starting headlampd at port " + port);
    // Binds the listening socket on the given port; a port already in use fails here with
    // TTransportException.
    TServerTransport serverTransport = new TServerSocket(port);
    TThreadPoolServer.Args args = new TThreadPoolServer.Args(serverTransport);
    // Both directions use plain transports and the binary protocol, so clients must speak
    // TBinaryProtocol.
    args.processor(new HeadlampService.Processor<HeadlampService.Iface>(searchService))
      .inputTransportFactory(new TTransportFactory())
      .outputTransportFactory(new TTransportFactory())
      .inputProtocolFactory(new TBinaryProtocol.Factory())
      .outputProtocolFactory(new TBinaryProtocol.Factory());
    // Creates a multi-threaded server.
    TServer server = new TThreadPoolServer(args);
    // Blocks until the server is stopped, so startService does not return while requests are
    // served.
    server.serve();
  }

  /**
   * Launches the Headlamp server.
   */
  public static void main(String[] args) throws Exception {
    List<String> jvmArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
    LOG.info("Starting Headlamp. JVM Args: {}, Args: {}, Version: {}",
        jvmArguments, args, VersionData.getLongVersion());

    HeadlampConfiguration headlampConf = new HeadlampConfiguration(args);
    HeadlampServer server = new HeadlampServer(headlampConf);
    // A debug port of -1 disables the debug server.
    if (headlampConf.getDebugPort() != -1) {
      server.addDependency(new DebugServer(
          headlampConf.getDebugInterface(),
          headlampConf.getDebugPort(),
          true,
          server,
          "Headlamp Debug Server"));
    } else {
      LOG.info("Debug Server Disabled");
    }
    // Start leads to startService, which blocks in the Thrift server.
    server.start();
  }

  @Override
  public void reportState(PrintWriter writer) {
    writer.print("<p>");
    writer.print("Headlamp FileSearch running on port: " + serverPort);
    writer.print("<br/>");
    writer.print("Scratch directory is: " + scratchDirectory);
    writer.print("<br/>");
    writer.print("Updating every " + updateFrequency + " seconds");
    writer.print("<br/>");
    writer.print("</p>");
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    // Index manager start runs initializeIndexes synchronously before launching its loop thread.
    indexManager.start();
    try {
      // Waits one second before the persistence thread and the Thrift server start; an interrupt
      // only logs and continues.
      Thread.sleep(1000L);
    } catch (InterruptedException e) {
      LOG.warn("Unexpectedly interrupted while waiting for indexer to load", e);
    }

    // Always true, because the flag is a final field initialized to true.
    if (startPersistenceThread) {
      // Periodically persists HDFS beancounter disk usage data.
      new BeancounterDiskUsagePersistenceThread(
          emf, indexManager, Duration.standardSeconds(updateFrequency)).start();
    }
    try {
      serveFileSearch(searchService, serverPort);
    } catch (TTransportException ex) {
      // Both failures are wrapped so that startService only throws EnterpriseServiceException.
      throw new EnterpriseServiceException(ex);
    } catch (IOException ex) {
      throw new EnterpriseServiceException(ex);
    }
  }

  @Override
  public void stopService() throws EnterpriseServiceException {
    // no-op
  }
}
