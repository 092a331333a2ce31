/*
 * Stand-in for the cluster manager's DFSAdmin (com.wellerix.cmf.cdhclient.common.hdfs, the maker's
 * library, not available): fetches the latest fsimage of a NameNode, as Hadoop's
 * "hdfs dfsadmin -fetchImage" does, but into a chosen file.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.HAUtil;
import org.apache.hadoop.hdfs.server.namenode.LatestImageDownload;

/**
 * Administration of the NameNode (or active NameNode of the nameservice) that a configuration's
 * fs.defaultFS names.
 */
public class DFSAdmin {
  private final Configuration conf;

  public DFSAdmin(Configuration conf) {
    this.conf = conf;
  }

  /**
   * Writes the NameNode's most recently saved fsimage to localFile.
   */
  public void fetchImage(String localFile) throws IOException {
    URL infoServer;
    try (FileSystem fs = FileSystem.newInstance(conf)) {
      infoServer = DFSUtil.getInfoServer(HAUtil.getAddressOfActive(fs), conf,
          DFSUtil.getHttpClientScheme(conf)).toURL();
    }
    LatestImageDownload.download(infoServer, new File(localFile), conf);
  }
}
