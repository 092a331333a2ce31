package com.wellerix.headlamp;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhExecutor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.configuration.MapConfiguration;

/**
 * Builds the Lucene index and the aggregates file from a fetched fsimage: on the executor's
 * thread, the CDH offline image viewer walks the image through a LuceneImageVisitor.
 */
public class IndexBuilderCDH extends AbstractIndexBuilder {

  /**
   * @param hadoopConf the Hadoop settings the executor was made with; reading an image needs no
   *          others, so it is not kept
   */
  public IndexBuilderCDH(MapConfiguration hadoopConf, File tempFsImage, File tempIndex,
      File tempAggregates, CdhExecutor executor, int indexWriterNumThreads,
      int indexWriterMaxQueueSize, int luceneRamBufferSize, int luceneMergeFactor,
      boolean isLuceneOptimizeEnabled, boolean publishHbaseSpace,
      PostIndexBuildHooksConfig hooksConfig) {
    super(tempFsImage, tempIndex, tempAggregates, executor, indexWriterNumThreads,
        indexWriterMaxQueueSize, luceneRamBufferSize, luceneMergeFactor, isLuceneOptimizeEnabled,
        publishHbaseSpace, hooksConfig);
  }

  @Override
  protected void buildIndexImpl() {
    try {
      hooksConfig.setIndexTimestamp(System.currentTimeMillis());
      LuceneImageVisitor visitor = new LuceneImageVisitor(tempIndex.getAbsolutePath(),
          tempAggregates, indexWriterNumThreads, indexWriterMaxQueueSize, luceneRamBufferSize,
          luceneMergeFactor, isLuceneOptimizeEnabled, publishHbaseSpace, hooksConfig);
      CdhContext.getCurrentContext().getHadoopFactory()
          .processImage(tempFsImage.getAbsolutePath(), visitor);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
