/*
 * Stand-in server (stubs/): the HDFS cluster that headlampd indexes, a real Hadoop MiniDFSCluster
 * with one NameNode and one DataNode on localhost. User "hdfs" (the descriptor's
 * hdfs_user_to_impersonate) and the account running it are HDFS superusers. Run as a program it
 * also runs Hadoop's SecondaryNameNode, which checkpoints the namespace a few seconds after each
 * change without stopping writes, so fetched fsimages show recent changes.
 */
package com.wellerix.standin;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.SafeModeAction;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.server.namenode.SecondaryNameNode;
import org.apache.hadoop.security.Groups;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the stand-in HDFS cluster: {@code HdfsStandIn <baseDir> [rpcPort=8020] [httpPort=9870]}.
 */
public class HdfsStandIn {
  private static final Logger LOG = LoggerFactory.getLogger(HdfsStandIn.class);
  private static final String SUPERGROUP = "supergroup";
  private static final long CHECKPOINT_INTERVAL_MS = 5000;

  public static void main(String[] args) throws Exception {
    if (args.length < 1 || args.length > 3) {
      System.err.println("Usage: HdfsStandIn <baseDir> [rpcPort=8020] [httpPort=9870]");
      System.exit(2);
    }
    File baseDir = new File(args[0]);
    MiniDFSCluster cluster = start(baseDir,
        args.length > 1 ? Integer.parseInt(args[1]) : 8020,
        args.length > 2 ? Integer.parseInt(args[2]) : 9870);
    Configuration conf = new Configuration(cluster.getConfiguration(0));
    String checkpointDir = new File(baseDir, "secondary").toURI().toString();
    conf.set(DFSConfigKeys.DFS_NAMENODE_CHECKPOINT_DIR_KEY, checkpointDir);
    conf.set(DFSConfigKeys.DFS_NAMENODE_CHECKPOINT_EDITS_DIR_KEY, checkpointDir);
    SecondaryNameNode secondary = new SecondaryNameNode(conf);
    LOG.info("HDFS stand-in running at {}", cluster.getURI());
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      secondary.shutdown();
      cluster.shutdown();
    }));
    long lastCheckpointTxId = -1;
    while (true) {
      Thread.sleep(CHECKPOINT_INTERVAL_MS);
      long txId = cluster.getNamesystem().getFSImage().getLastAppliedOrWrittenTxId();
      if (txId != lastCheckpointTxId) {
        secondary.doCheckpoint();
        lastCheckpointTxId = cluster.getNamesystem().getFSImage().getLastAppliedOrWrittenTxId();
      }
    }
  }

  /**
   * Starts the cluster with its data under baseDir, reusing the data of an earlier run there.
   */
  public static MiniDFSCluster start(File baseDir, int rpcPort, int httpPort)
      throws IOException {
    Configuration conf = new HdfsConfiguration();
    String runner = UserGroupInformation.getCurrentUser().getShortUserName();
    conf.set(DFSConfigKeys.DFS_PERMISSIONS_SUPERUSERGROUP_KEY, SUPERGROUP);
    conf.set("hadoop.user.group.static.mapping.overrides",
        "hdfs=" + SUPERGROUP + ";" + runner + "=" + SUPERGROUP);
    conf.setInt(DFSConfigKeys.DFS_REPLICATION_KEY, 1);
    // The NameNode takes the process-wide group mapping; make it the one with the overrides.
    Groups.getUserToGroupsMappingServiceWithLoadedConfiguration(conf);
    boolean format = !new File(baseDir, "name-0-1/current").isDirectory();
    return new MiniDFSCluster.Builder(conf, baseDir).numDataNodes(1).nameNodePort(rpcPort)
        .nameNodeHttpPort(httpPort).format(format).build();
  }

  /**
   * Writes a new fsimage holding every change so far at once; safe mode is on meanwhile, so
   * writes fail.
   */
  public static void saveNamespace(MiniDFSCluster cluster) throws IOException {
    DistributedFileSystem fs = cluster.getFileSystem();
    fs.setSafeMode(SafeModeAction.ENTER);
    try {
      fs.saveNamespace();
    } finally {
      fs.setSafeMode(SafeModeAction.LEAVE);
    }
  }
}
