/*
 * Stand-in for the cluster manager's DistributedFileSystem (com.wellerix.cmf.cdhclient.common.hdfs,
 * the maker's library, not available): a thin wrapper handing on to Hadoop's
 * DistributedFileSystem.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.Closeable;
import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.QuotaUsage;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;

/**
 * An HDFS client; close it after use.
 */
public class DistributedFileSystem implements Closeable {
  private final org.apache.hadoop.hdfs.DistributedFileSystem dfs;

  public DistributedFileSystem(org.apache.hadoop.hdfs.DistributedFileSystem dfs) {
    this.dfs = dfs;
  }

  public ContentSummary getContentSummary(String path) throws IOException {
    return new ContentSummary(dfs.getContentSummary(new Path(path)));
  }

  /**
   * The status of a path; a directory's quotas come from the NameNode too, a file has none.
   */
  public FileStatus getFileStatus(String path) throws IOException {
    org.apache.hadoop.fs.FileStatus s = dfs.getFileStatus(new Path(path));
    QuotaUsage quota = s.isDirectory() ? dfs.getQuotaUsage(s.getPath()) : null;
    return new FileStatus(s.getLen(), s.isDirectory(), s.getReplication(), s.getBlockSize(),
        s.getModificationTime(), s.getAccessTime(), s.getPermission(), s.getOwner(), s.getGroup(),
        s.isSymlink() ? s.getSymlink() : null, s.getPath(),
        quota == null ? HdfsConstants.QUOTA_RESET : quota.getQuota(),
        quota == null ? HdfsConstants.QUOTA_RESET : quota.getSpaceQuota());
  }

  @Override
  public void close() throws IOException {
    dfs.close();
  }
}
