/*
 * Stand-in for the cluster manager's ContentSummary (com.wellerix.cmf.cdhclient.common.hdfs, the
 * maker's library, not available): a thin wrapper handing on to Hadoop's ContentSummary.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

/**
 * Quotas and counts of a path and everything below it.
 */
public class ContentSummary {
  private final org.apache.hadoop.fs.ContentSummary summary;

  public ContentSummary(org.apache.hadoop.fs.ContentSummary summary) {
    this.summary = summary;
  }

  public long getQuota() {
    return summary.getQuota();
  }

  public long getSpaceQuota() {
    return summary.getSpaceQuota();
  }

  public long getFileCount() {
    return summary.getFileCount();
  }
}
