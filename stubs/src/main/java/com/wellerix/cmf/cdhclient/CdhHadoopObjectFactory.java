/*
 * Stand-in for the cluster manager's CdhHadoopObjectFactory (com.wellerix.cmf.cdhclient, the
 * maker's library, not available): makes Hadoop client objects for one CdhExecutor, handing on to
 * the Hadoop 3 client on the classpath. Configurations are Hadoop's HdfsConfiguration (so
 * hdfs-site.xml is read through the thread's class loader), the executor's settings and the
 * caller's, in that order.
 */
package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.common.hdfs.DFSAdmin;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.HdfsAdmin;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageVisitor;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.NameNodeProxies;
import org.apache.hadoop.hdfs.tools.offlineImageViewer.OfflineImageVisitorWriter;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.tools.GetUserMappingsProtocol;

/**
 * Hadoop client objects, made from maps of Hadoop settings.
 */
public class CdhHadoopObjectFactory {
  private final Map<String, String> settings;

  CdhHadoopObjectFactory(Map<String, String> settings) {
    this.settings = ImmutableMap.copyOf(settings);
  }

  private Configuration newConfiguration(Map<String, String> conf) {
    Configuration c = new HdfsConfiguration();
    for (Map.Entry<String, String> e : settings.entrySet()) {
      c.set(e.getKey(), e.getValue());
    }
    for (Map.Entry<String, String> e : conf.entrySet()) {
      c.set(e.getKey(), e.getValue());
    }
    return c;
  }

  public DFSAdmin getDFSAdmin(Map<String, String> conf) {
    return new DFSAdmin(newConfiguration(conf));
  }

  public HdfsAdmin getHdfsAdmin(URI uri, Map<String, String> conf) throws IOException {
    return new HdfsAdmin(new org.apache.hadoop.hdfs.client.HdfsAdmin(uri, newConfiguration(conf)));
  }

  /**
   * A new client of its own (not Hadoop's shared cached one), for the caller to close.
   */
  public DistributedFileSystem getDistributedFileSystem(Map<String, String> conf)
      throws IOException {
    FileSystem fs = FileSystem.newInstance(newConfiguration(conf));
    if (!(fs instanceof org.apache.hadoop.hdfs.DistributedFileSystem)) {
      fs.close();
      throw new IOException("Not an HDFS file system: " + fs.getUri());
    }
    return new DistributedFileSystem((org.apache.hadoop.hdfs.DistributedFileSystem) fs);
  }

  public GetUserMappingsProtocol getUgmProtocol(Map<String, String> conf) throws IOException {
    Configuration c = newConfiguration(conf);
    return NameNodeProxies.createProxy(c, FileSystem.getDefaultUri(c),
        GetUserMappingsProtocol.class).getProxy();
  }

  public UserGroupInformation getCurrentUser() throws IOException {
    return new UserGroupInformation(
        org.apache.hadoop.security.UserGroupInformation.getCurrentUser());
  }

  public UserGroupInformation createRemoteUser(String user) {
    return new UserGroupInformation(
        org.apache.hadoop.security.UserGroupInformation.createRemoteUser(user));
  }

  public void addDefaultResource(String name) {
    Configuration.addDefaultResource(name);
  }

  /**
   * Logs in from a keytab, both named by keys of conf, through Hadoop's SecurityUtil.
   */
  public void login(Map<String, String> conf, String keytabFileKey, String principalKey)
      throws IOException {
    Configuration c = newConfiguration(conf);
    org.apache.hadoop.security.UserGroupInformation.setConfiguration(c);
    SecurityUtil.login(c, keytabFileKey, principalKey);
  }

  /**
   * The offline image viewer: calls visitor.start, visit for every inode of the fsimage in
   * imageFile, then finish (with true when reading failed, whose exception is then thrown).
   */
  public void processImage(String imageFile, OfflineImageVisitor visitor) throws IOException {
    visitor.start();
    boolean failed = true;
    try (OfflineImageVisitorWriter writer = new OfflineImageVisitorWriter(visitor)) {
      writer.visit(imageFile);
      failed = false;
    } finally {
      visitor.finish(failed);
    }
  }
}
