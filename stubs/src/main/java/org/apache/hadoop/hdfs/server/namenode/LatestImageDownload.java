/*
 * Part of the stand-ins in stubs/ (not a Hadoop class): downloads a NameNode's latest fsimage into
 * a chosen file through Hadoop's TransferFsImage. It sits in Hadoop's package to set the image
 * transfer timeout from the caller's configuration on every download, as TransferFsImage would
 * otherwise keep the first value it read for the life of the process.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;

/**
 * Fetches the latest fsimage over the NameNode's image servlet.
 */
public final class LatestImageDownload {
  private LatestImageDownload() {
  }

  /**
   * @param infoServer the NameNode's HTTP server, e.g. http://localhost:9870
   * @param target the file to write, replaced if it exists
   * @param conf gives dfs.image.transfer.timeout (hdfs-site.xml)
   */
  public static void download(URL infoServer, File target, Configuration conf)
      throws IOException {
    TransferFsImage.timeout = conf.getInt(DFSConfigKeys.DFS_IMAGE_TRANSFER_TIMEOUT_KEY,
        DFSConfigKeys.DFS_IMAGE_TRANSFER_TIMEOUT_DEFAULT);
    TransferFsImage.doGetUrl(new URL(infoServer, "/imagetransfer?getimage=1&txid=latest"),
        Collections.singletonList(target), null, false);
  }
}
