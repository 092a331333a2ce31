/*
 * Stand-in for the cluster manager's OfflineImageVisitor (com.wellerix.cmf.cdhclient.common.hdfs,
 * the maker's library, not available): what CdhHadoopObjectFactory.processImage calls while it
 * walks an fsimage.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;

/**
 * Receives every inode of an fsimage: start, then visit once per inode, then finish.
 */
public interface OfflineImageVisitor {
  void start() throws IOException;

  void visit(FileStatus status) throws IOException;

  /**
   * Called last, also when reading the image failed (errorsOccurred true).
   */
  void finish(boolean errorsOccurred);
}
