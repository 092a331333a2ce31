package com.wellerix.headlamp;

import java.util.List;

/**
 * Represents a namespace entity on HDFS, and contains information required to
 * index the entity into Lucene. Most importantly each node here stores the data
 * required to index the complete path of an entity into Lucene.
 */
class DirectoryInfo {
  /**
   * Sizes are in bytes; rawSize includes replication.
   */
  long rawSize = 0L;
  long size = 0L;
  long fileCount = 0L; // Number of files under the directory
  String path;
  DirectoryInfo parent;
  /**
   * parent and children link the nodes into a tree, so a full path can be built by walking up the
   * parents.
   */
  List<DirectoryInfo> children;
  long atime = 0L; // In milliseconds
}
