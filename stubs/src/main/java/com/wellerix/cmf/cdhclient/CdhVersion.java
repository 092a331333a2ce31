/*
 * Stand-in for the cluster manager's CdhVersion (com.wellerix.cmf.cdhclient, the maker's
 * library, not available): the CDH major releases a CdhExecutor can serve. Every version is
 * served by the one Hadoop client on the classpath.
 */
package com.wellerix.cmf.cdhclient;

public enum CdhVersion {
  CDH4, CDH5, CDH6, CDH7
}
