/*
 * Runs work on the CDH executor as an HDFS superuser, first doing a Kerberos login when security
 * is enabled. Both protected runTask overloads turn their argument into a
 * PrivilegedExceptionAction and pass it to the private runTask, which submits it and blocks. The
 * superuser name and the security flag can be replaced through updateSecurityConfig. The principal
 * key is fixed at construction from the executor's CDH version.
 */
package com.wellerix.headlamp;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.enterprise.config.ConfigUtil;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.configuration.MapConfiguration;

public abstract class AbstractSecurityAwareHeadlampExecutor extends
    AbstractVersionAwareHeadlampExecutor {

  /**
   * Set in the constructor from the CDH version. Construction throws for any version other than
   * CDH5, CDH6 or CDH7.
   */
  final String krbPrincipalKey;
  final String keytabFileKey = "cloudera.headlamp.kerberos.keytab.file";
  final String hdfsName;
  final String nameService;
  final String securityResource;
  /**
   * updateSecurityConfig rewrites these two after construction. getSuperUser and the private
   * runTask read them each time they run.
   */
  String superuser;
  boolean securityEnabled;

  public AbstractSecurityAwareHeadlampExecutor(String hdfsName,
      String nameService, boolean securityEnabled, String superuser,
      String securityResource, CdhExecutor executor) {
    super(executor);
    this.hdfsName = hdfsName;
    this.nameService = nameService;
    this.superuser = superuser;
    this.securityEnabled = securityEnabled;
    this.securityResource = securityResource;
    // All three supported versions map to the same principal key. The switch exists to reject any
    // other version with UnsupportedOperationException.
    switch(executor.getCdhVersion()) {
    case CDH5:
    case CDH6:
    case CDH7:
      krbPrincipalKey = "cloudera.headlamp.kerberos.principal";
      break;
    default:
      throw new UnsupportedOperationException("Unsupported CDH version: "
          + executor.getCdhVersion().name());
    }
  }

  /**
   * Reads the factory from the current CDH context, so it must run inside an executor task. With
   * security on it returns the logged-in current user; otherwise it returns a remote user named by
   * superuser.
   */
  protected UserGroupInformation getSuperUser() throws Exception {
    CdhHadoopObjectFactory factory = CdhContext.getCurrentContext()
        .getHadoopFactory();
    return securityEnabled ? factory.getCurrentUser() : factory
        .createRemoteUser(superuser);
  }

  /**
   * Adapts a Runnable into a Void action. A failure reaches the caller wrapped in an
   * ExecutionException.
   */
  protected void runTask(final Runnable task) throws Exception {
    runTask(new PrivilegedExceptionAction<Void>() {
      @Override
      public Void run() throws Exception {
        task.run();
        return null;
      }
    });
  }

  protected <T> T runTask(final Callable<T> task) throws Exception {
    return runTask(new PrivilegedExceptionAction<T>() {
      @Override
      public T run() throws Exception {
        return task.call();
      }
    });
  }

  /**
   * Every protected runTask overload ends up here. The login and the doAs both run inside the
   * executor task, so they happen in the executor's CDH context. The call blocks on get(), and
   * task failures come back as ExecutionException.
   */
  private <T> T runTask(final PrivilegedExceptionAction<T> task)
      throws Exception {
    return executor.runTask(new Callable<T>() {
      @Override
      public T call() throws Exception {
        if (securityEnabled) {
          performLogin();
        }
        return getSuperUser().doAs(task);
      }
    }).get();
  }

  /**
   * Loads the security resource twice: once as a map for login, and once as a default resource on
   * the factory. Each value is converted with toString, and login receives that map together with
   * the names of the keytab and principal keys.
   */
  private void performLogin() throws IOException {
    CdhHadoopObjectFactory factory = CdhContext.getCurrentContext()
        .getHadoopFactory();

    // load as config
    MapConfiguration conf = ConfigUtil.loadConfig(securityResource);
    factory.addDefaultResource(securityResource);

    ImmutableMap.Builder<String,String> builder = ImmutableMap.builder();
    for (Map.Entry<String, Object> e : conf.getMap().entrySet()) {
      builder.put(e.getKey(), e.getValue().toString());
    }
    factory.login(builder.build(), keytabFileKey, krbPrincipalKey);
  }

  /**
   * Called from FSImageFetcher.updateConfiguration. The new values apply to tasks that read them
   * after this call.
   */
  void updateSecurityConfig(boolean securityEnabled, String superuser) {
    this.securityEnabled = securityEnabled;
    this.superuser = superuser;
  }
}
