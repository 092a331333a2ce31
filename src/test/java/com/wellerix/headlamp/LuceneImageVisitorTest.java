/*
 * Builds a Lucene index with LuceneImageVisitor from four hand-made FileStatus values, then opens
 * it through HeadlampServiceImpl and checks search hits and the stored fields of one file and one
 * directory. The visitor is driven in the same order that processImage in CdhHadoopObjectFactory
 * uses: start, one visit per inode, then finish with false because the read did not fail.
 */
package com.wellerix.headlamp;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.FileSearchType;
import com.wellerix.headlamp.api.QueryTerm;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An index built by LuceneImageVisitor from FileStatus values, searched by HeadlampServiceImpl.
 */
public class LuceneImageVisitorTest {
  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void indexBuiltFromFileStatusesIsSearchable() throws Exception {
    File index = tmp.newFolder("index");
    File aggregates = new File(tmp.getRoot(), "aggregates");
    LuceneImageVisitor visitor = new LuceneImageVisitor(index.getPath(), aggregates, 2, 100, 16,
        10, false, false, new PostIndexBuildHooksConfig(Collections.emptyMap(), null));
    visitor.start();
    visitor.visit(status("/", -1, "hdfs", 0755, -1));
    visitor.visit(status("/u", -1, "ann", 0750, 10));
    visitor.visit(status("/u/x.log", 100, "ann", 0640, -1));
    visitor.visit(status("/u/y.log", 50, "bob", 0600, -1));
    visitor.finish(false);

    HeadlampServiceImpl search = new HeadlampServiceImpl(HdfsIndexTest.noDatabase());
    search.setData(index, aggregates, false);
    QueryTerm annLogs = new QueryTerm(FileSearchType.OWNER).setQueryText("ann");
    QueryTerm logName = new QueryTerm(FileSearchType.FILENAME).setQueryText("x");
    // Only /u/x.log matches both terms: /u belongs to ann but its name has no x, and /u/y.log
    // belongs to bob.
    assertEquals(Arrays.asList("/u/x.log"), HdfsIndexTest.paths(search, annLogs, logName));
    FileSearchResult x = HdfsIndexTest.find(search, "/u/x.log");
    assertEquals(0640, x.mode);
    // Raw size is length times replication: 100 × 2 = 200, the replication that status gives every
    // file.
    assertEquals(200, x.rawSize);
    assertEquals(1234, x.mtime);
    FileSearchResult u = HdfsIndexTest.find(search, "/u");
    assertEquals(LuceneHelper.DIR_MODE_START | 0750, u.mode);
    // The directory sums the files below it: 100 + 50 = 150 bytes, and 200 + 100 = 300 raw bytes.
    assertEquals(150, u.size);
    assertEquals(300, u.rawSize);
    assertEquals(3, u.fileCount);
    assertEquals(10, u.nsQuota);
  }

  /** A directory when length is -1, else a file with replication 2. */
  private static FileStatus status(String path, long length, String owner, int mode,
      long nsQuota) {
    // Directories get zero length and replication; the fixed 1234 passed for every status is what
    // x.mtime is expected to read back.
    boolean dir = length < 0;
    return new FileStatus(dir ? 0 : length, dir, dir ? 0 : 2, 128, 1234, 5678,
        new FsPermission((short) mode), owner, "staff", null, new Path(path), nsQuota, -1);
  }
}
