/*
 * Stand-in for the cluster manager's FileStatus (com.wellerix.cmf.cdhclient.common.hdfs, the
 * maker's library, not available): Hadoop's FileStatus plus the directory quotas, with
 * getSymlink answering null for an entry that is no symlink.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * The status of one file, directory or symlink, with its quotas (-1: none).
 */
public class FileStatus extends org.apache.hadoop.fs.FileStatus {
  private final long nsQuota;
  private final long dsQuota;

  public FileStatus(long length, boolean isDir, int replication, long blockSize,
      long modificationTime, long accessTime, FsPermission permission, String owner,
      String group, Path symlink, Path path, long nsQuota, long dsQuota) {
    super(length, isDir, replication, blockSize, modificationTime, accessTime, permission, owner,
        group, symlink, path);
    this.nsQuota = nsQuota;
    this.dsQuota = dsQuota;
  }

  public long getNsQuota() {
    return nsQuota;
  }

  public long getDsQuota() {
    return dsQuota;
  }

  /**
   * The target of a symlink, or null for any other entry.
   */
  @Override
  public Path getSymlink() throws IOException {
    return isSymlink() ? super.getSymlink() : null;
  }
}
