/*
 * Downloads the namenode's FSImage to a local file, running as the superuser through the inherited
 * runTask. updateConfiguration and fetchImage are synchronized on the instance, so a configuration
 * change cannot happen during a fetch on that instance. A fetch uses the namenode list and
 * security settings from the most recent update.
 */
package com.wellerix.headlamp;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.enterprise.config.NameNodeConfigBuilder;
import com.wellerix.enterprise.config.NameNodeConfigs;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class fetches a FSImage from a namenode for processing. It ensures all
 * requests to the namenode are protected with a privileged super user if the
 * namenode is Kerberos enabled.
 */
public class FSImageFetcher extends AbstractSecurityAwareHeadlampExecutor {
  private static final Logger LOG = LoggerFactory.getLogger(FSImageFetcher.class);

  protected final File tempFsImage;
  /**
   * Replaced as a whole by updateConfiguration. The whole list goes into the config, but only the
   * first entry's server principal is used.
   */
  protected List<NameNodeConfigs> nameNodeDetails;

  public FSImageFetcher(String hdfsName, String nameService,
      IndexRuntimeConfig indexConfig, String securityResource, File tempFsImage,
      CdhExecutor executor) {
    super(hdfsName, nameService, indexConfig.isSecurityEnabled(),
        indexConfig.getSuperuser(), securityResource, executor);
    this.nameNodeDetails = indexConfig.getNameNodeDetails();
    this.tempFsImage = tempFsImage;
  }

  public synchronized void updateConfiguration(IndexRuntimeConfig indexConfig) {
    super.updateSecurityConfig(indexConfig.isSecurityEnabled(), indexConfig.getSuperuser());
    this.nameNodeDetails = indexConfig.getNameNodeDetails();
  }

  public synchronized void fetchImage() throws Exception{
    final Callable<Void> task = new Callable<Void>() {
      @Override
      public Void call() throws IOException {
        // The version is read from the CDH context on the executor thread, separately from the
        // constructor's check.
        CdhVersion version = CdhContext.getCurrentContext().getVersion();
        switch (version) {
          case CDH5:
          case CDH6:
          case CDH7:
            // get(0) requires nameNodeDetails to be non-empty; an empty list throws
            // IndexOutOfBoundsException inside the task.
            ImmutableMap<String, String> conf =
                NameNodeConfigBuilder.getConfig(securityEnabled,
                    nameNodeDetails.get(0).getServerPrincipal(), nameService,
                    nameNodeDetails);
            CdhHadoopObjectFactory factory = CdhContext.getCurrentContext()
                .getHadoopFactory();
            // The image is fetched to the absolute path of tempFsImage.
            factory.getDFSAdmin(conf).fetchImage(tempFsImage.getAbsolutePath());
            return null;
          default:
            throw new IllegalStateException("Unsupported CDH version: " + version);
        }
      }
    };
    try {
      // A failure in the task arrives as an ExecutionException from the private runTask. It is
      // logged with the service name, plus the nameservice when there is one, and rethrown.
      runTask(task);
    } catch (ExecutionException e) {
      LOG.error("Failed to fetch FSImage for " + hdfsName
          + (nameService == null ? "" : "/" + nameService), e);
      throw e;
    }
  }
}
