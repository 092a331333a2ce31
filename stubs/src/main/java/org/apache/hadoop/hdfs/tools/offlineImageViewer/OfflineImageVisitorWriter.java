/*
 * Part of the stand-ins in stubs/ (not a Hadoop class): the offline image viewer behind
 * CdhHadoopObjectFactory.processImage. It extends Hadoop's package-private PBImageTextWriter,
 * which reads a protobuf fsimage and resolves each inode's parent path, and hands every inode on
 * to an OfflineImageVisitor as a FileStatus instead of printing a line.
 */
package org.apache.hadoop.hdfs.tools.offlineImageViewer;

import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageVisitor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.INodeSection.INode;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.INodeSection.INodeDirectory;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.INodeSection.INodeFile;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.INodeSection.INodeSymlink;

/**
 * Walks an fsimage (run visit(imageFile)), calling the visitor once per inode outside snapshots.
 * Times are in ms; directories have replication 0 and their quotas, files and symlinks -1 quotas.
 */
public class OfflineImageVisitorWriter extends PBImageTextWriter {
  private final OfflineImageVisitor visitor;

  public OfflineImageVisitorWriter(OfflineImageVisitor visitor) throws IOException {
    // No text output; "" keeps the namespace map in memory.
    super(new PrintStream(OutputStream.nullOutputStream()), "\t", "");
    this.visitor = visitor;
  }

  @Override
  protected String getEntry(String parent, INode inode) {
    String name = inode.getName().toStringUtf8();
    Path path = new Path(parent.isEmpty() ? "/" : parent, name.isEmpty() ? "/" : name);
    long noQuota = HdfsConstants.QUOTA_RESET;
    FileStatus status;
    PermissionStatus p;
    switch (inode.getType()) {
    case FILE:
      INodeFile f = inode.getFile();
      p = getPermission(f.getPermission());
      status = new FileStatus(FSImageLoader.getFileSize(f), false, f.getReplication(),
          f.getPreferredBlockSize(), f.getModificationTime(), f.getAccessTime(),
          p.getPermission(), p.getUserName(), p.getGroupName(), null, path, noQuota, noQuota);
      break;
    case DIRECTORY:
      INodeDirectory d = inode.getDirectory();
      p = getPermission(d.getPermission());
      status = new FileStatus(0, true, 0, 0, d.getModificationTime(), 0, p.getPermission(),
          p.getUserName(), p.getGroupName(), null, path, d.getNsQuota(), d.getDsQuota());
      break;
    case SYMLINK:
      INodeSymlink s = inode.getSymlink();
      p = getPermission(s.getPermission());
      status = new FileStatus(0, false, 0, 0, s.getModificationTime(), s.getAccessTime(),
          p.getPermission(), p.getUserName(), p.getGroupName(),
          new Path(s.getTarget().toStringUtf8()), path, noQuota, noQuota);
      break;
    default:
      throw new IllegalStateException("Unknown inode type " + inode.getType() + " at " + path);
    }
    try {
      visitor.visit(status);
    } catch (IOException e) {
      // PBImageTextWriter would skip an inode whose getEntry failed; this stops the walk instead.
      throw new UncheckedIOException(e);
    }
    return "";
  }

  @Override
  protected String getHeader() {
    return "";
  }

  @Override
  protected void afterOutput() {
  }
}
