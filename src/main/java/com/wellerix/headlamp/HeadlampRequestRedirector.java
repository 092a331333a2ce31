/*
 * Receives Headlamp Thrift calls and hands each to the in-process HeadlampServiceImpl that serves
 * the named HDFS service, found through the index manager. Each current API method builds a lookup
 * key from the request's HDFS name and optional nameservice, fails with HeadlampOperationException
 * when nothing is registered under that key, and otherwise returns the target's answer unchanged.
 * The deprecated methods, whose signatures carry no HDFS name, are not routed at all and throw
 * UnsupportedOperationException naming the replacement call.
 */
package com.wellerix.headlamp;

import com.wellerix.headlamp.api.AccessSearchRequest;
import com.wellerix.headlamp.api.AccessSearchResponse;
import com.wellerix.headlamp.api.AddWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.AddWatchedDirectoriesResult;
import com.wellerix.headlamp.api.FileSearchRequest;
import com.wellerix.headlamp.api.FileSearchResponse;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.GetFilesWithQuotasRequest;
import com.wellerix.headlamp.api.GetSummaryRequest;
import com.wellerix.headlamp.api.GetTimeHistogramsRequest;
import com.wellerix.headlamp.api.HeadlampOperationException;
import com.wellerix.headlamp.api.HeadlampService;
import com.wellerix.headlamp.api.HistoricalDiskUsageRequest;
import com.wellerix.headlamp.api.HistoricalDiskUsageResult;
import com.wellerix.headlamp.api.ListWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.ListWatchedDirectoriesResult;
import com.wellerix.headlamp.api.MultiFileSearchRequest;
import com.wellerix.headlamp.api.QueryTerm;
import com.wellerix.headlamp.api.RemoveWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.RemoveWatchedDirectoriesResult;
import com.wellerix.headlamp.api.SetQuotaRequest;
import com.wellerix.headlamp.api.SummaryMap;
import com.wellerix.headlamp.api.TimeHistograms;

import java.util.List;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which accepts requests for data from remote parties and redirects them
 * to HeadlampServiceImpl instances running within the current process, using
 * the HeadlampIndexManager to make the availability of these services
 * transparent.
 */
public class HeadlampRequestRedirector implements HeadlampService.Iface {
  /**
   * Looked up anew on every call, so a service registered after construction is reachable and one
   * removed stops resolving.
   */
  private final HeadlampIndexManager indexManager;

  private static final Logger LOG =
    LoggerFactory.getLogger(HeadlampRequestRedirector.class);

  public HeadlampRequestRedirector(HeadlampIndexManager indexManager) {
    this.indexManager = indexManager;
  }

  /**
   * @param hdfsName  the name of the HDFS service whose index is used
   * @param nameservice  the name of the HDFS nameservice; must be provided
   *   if high availability is enabled
   * @return a HeadlampServiceImpl object associated with the given name
   * @throws HeadlampOperationException if the Headlamp service is not available
   */
  private HeadlampServiceImpl getSearchService(String hdfsName, String nameservice)
      throws TException, HeadlampOperationException {
    // For hdfsName "hdfs1" and nameservice "ns1" the key is "hdfs1/ns1"; a null nameservice gives
    // "hdfs1", while an empty one gives "hdfs1/".
    String key = hdfsName + (nameservice == null ? "" : "/" + nameservice);
    HeadlampServiceImpl searchService =
            indexManager.getSearchService(key);
    // A null means no index under that key; the message names the nameservice when one was given
    // and otherwise points to the high-availability form.
    if (searchService == null) {
      StringBuilder sb = new StringBuilder("Could not access index for service ").
              append("'").append(hdfsName).append("'");
      if (nameservice != null) {
        sb.append(", nameservice '").append(nameservice).append("'.");
      } else {
        sb.append(". ").append("If High Availability is enabled, nameservice must also be specified.");

      }
      // The same text is logged and sent back to the caller inside the Thrift exception.
      LOG.error(sb.toString());
      throw new HeadlampOperationException(sb.toString());
    }
    return searchService;
  }

  @Override
  public AddWatchedDirectoriesResult addWatchedDirectories(
      AddWatchedDirectoriesRequest request) throws TException,
      HeadlampOperationException {
    // A failed lookup throws before the target is called, so the request is not passed on at all.
    HeadlampServiceImpl searchService = getSearchService(
            request.getHdfsName(), request.getNameservice());
    return searchService.addWatchedDirectories(request);
  }

  @Override
  public FileSearchResponse fileSearch2(FileSearchRequest request)
      throws TException, HeadlampOperationException {
    // The target's response is returned as is; results are not merged across HDFS services.
    HeadlampServiceImpl searchService = getSearchService(
            request.getHdfsName(), request.getNameservice());
    return searchService.fileSearch2(request);
  }

  @Override
  public List<FileSearchResult> getFilesWithQuotas(GetFilesWithQuotasRequest request)
      throws TException, HeadlampOperationException {
    // Only the one service's index is consulted, so files from other HDFS services are not
    // included.
    HeadlampServiceImpl searchService = getSearchService(
            request.getHdfsName(), request.getNameservice());
    return searchService.getFilesWithQuotas(request);
  }

  @Override
  public AccessSearchResponse accessSearch(
      AccessSearchRequest request) throws TException,
      HeadlampOperationException {
    // Access searches are limited to the index chosen by the request's HDFS name and nameservice.
    HeadlampServiceImpl searchService = getSearchService(
            request.getHdfsName(), request.getNameservice());
    return searchService.accessSearch(request);

  }

  @Override
  public HistoricalDiskUsageResult getHistoricalDiskUsage2(
      HistoricalDiskUsageRequest request) throws TException,
      HeadlampOperationException {
    // Usage history comes only from the selected service's index.
    HeadlampServiceImpl searchService = getSearchService(
            request.getHdfsName(), request.getNameservice());
    return searchService.getHistoricalDiskUsage2(request);
  }

  @Override
  public SummaryMap getPerUserGroupPairSummary2(GetSummaryRequest request)
      throws TException, HeadlampOperationException {
    // The summary map is the target's own, returned without change.
    HeadlampServiceImpl searchService = getSearchService(
            request.getHdfsName(), request.getNameservice());
    return searchService.getPerUserGroupPairSummary2(request);
  }

  @Override
  public TimeHistograms getTimeHistograms2(GetTimeHistogramsRequest request)
      throws TException, HeadlampOperationException {
    // Histograms are computed by the target for its single service.
    HeadlampServiceImpl searchService = getSearchService(
            request.getHdfsName(), request.getNameservice());
    return searchService.getTimeHistograms2(request);
  }

  @Override
  public ListWatchedDirectoriesResult listWatchedDirectories(
      ListWatchedDirectoriesRequest request) throws TException,
      HeadlampOperationException {
    // Lists only directories watched in the selected service's index.
    HeadlampServiceImpl searchService = getSearchService(
            request.getHdfsName(), request.getNameservice());
    return searchService.listWatchedDirectories(request);
  }

  @Override
  public FileSearchResponse multiFileSearch2(MultiFileSearchRequest request)
      throws TException, HeadlampOperationException {
    // All query lists in the request go to one target; they cannot span several HDFS services.
    HeadlampServiceImpl searchService = getSearchService(
            request.getHdfsName(), request.getNameservice());
    return searchService.multiFileSearch2(request);
  }

  @Override
  public RemoveWatchedDirectoriesResult removeWatchedDirectories(
      RemoveWatchedDirectoriesRequest request) throws TException,
      HeadlampOperationException {
    // Removal affects only the selected service's index.
    HeadlampServiceImpl searchService = getSearchService(
            request.getHdfsName(), request.getNameservice());
    return searchService.removeWatchedDirectories(request);
  }

  @Override
  public void setDiskspaceQuota2(SetQuotaRequest request) throws TException,
      HeadlampOperationException {
    // Returns nothing; errors reach the caller only as exceptions from the lookup or the target.
    HeadlampServiceImpl searchService = getSearchService(
            request.getHdfsName(), request.getNameservice());
    searchService.setDiskspaceQuota2(request);
  }

  @Override
  public void setNamespaceQuota2(SetQuotaRequest request) throws TException,
      HeadlampOperationException {
    // Same routing as the disk-space quota call; only the target method differs.
    HeadlampServiceImpl searchService = getSearchService(
            request.getHdfsName(), request.getNameservice());
    searchService.setNamespaceQuota2(request);
  }

  @Override
  @Deprecated
  public
  List<FileSearchResult> fileSearch(List<QueryTerm> queryTermList) throws
      TException {
    // Thrown as an unchecked exception rather than a Thrift one; the replacement takes a request
    // that carries the HDFS name this signature lacks.
    throw new UnsupportedOperationException("Used a deprecated Headlamp API." +
            " Use fileSearch2 instead.");
  }

  @Override
  @Deprecated
  public
  List<FileSearchResult> multiFileSearch(List<List<QueryTerm>> queryTermList)
      throws TException {
    // The list-of-lists form cannot say which HDFS service to search, so it is refused in favour
    // of multiFileSearch2.
    throw new UnsupportedOperationException("Used a deprecated Headlamp API." +
            " Use multiFileSearch2 instead.");
  }

  @Override
  @Deprecated
  public void setDiskspaceQuota(String path, long value)
      throws TException {
    // A bare path cannot choose among HDFS services, so quota setting needs the request form.
    throw new UnsupportedOperationException("Used a deprecated Headlamp API." +
            " Use setDiskspaceQuota2 instead.");
  }

  @Override
  @Deprecated
  public void setNamespaceQuota(String path, long value)
      throws TException {
    // Refused for the same reason as the disk-space variant.
    throw new UnsupportedOperationException("Used a deprecated Headlamp API." +
            " Use setNamespaceQuota2 instead.");
  }

  @Override
  @Deprecated
  public SummaryMap getPerUserGroupPairSummary() throws TException {
    // Without a request there is no HDFS name to route by.
    throw new UnsupportedOperationException("Used a deprecated Headlamp API." +
            " Use getPerUserGroupPairSummary2 instead.");
  }

  @Override
  @Deprecated
  public TimeHistograms getTimeHistograms() throws TException {
    // Refused for the same reason; callers must use getTimeHistograms2.
    throw new UnsupportedOperationException("Used a deprecated Headlamp API." +
            " Use getTimeHistograms2 instead.");
  }
}
