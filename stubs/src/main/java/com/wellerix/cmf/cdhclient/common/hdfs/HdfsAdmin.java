/*
 * Stand-in for the cluster manager's HdfsAdmin (com.wellerix.cmf.cdhclient.common.hdfs, the
 * maker's library, not available): a thin wrapper handing on to Hadoop's HdfsAdmin.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;

import org.apache.hadoop.fs.Path;

/**
 * Sets and clears directory quotas; needs an HDFS superuser.
 */
public class HdfsAdmin {
  private final org.apache.hadoop.hdfs.client.HdfsAdmin admin;

  public HdfsAdmin(org.apache.hadoop.hdfs.client.HdfsAdmin admin) {
    this.admin = admin;
  }

  public void setQuota(String path, long quota) throws IOException {
    admin.setQuota(new Path(path), quota);
  }

  public void clearQuota(String path) throws IOException {
    admin.clearQuota(new Path(path));
  }

  public void setSpaceQuota(String path, long quota) throws IOException {
    admin.setSpaceQuota(new Path(path), quota);
  }

  public void clearSpaceQuota(String path) throws IOException {
    admin.clearSpaceQuota(new Path(path));
  }
}
