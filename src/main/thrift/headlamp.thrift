/**
 * Thrift API of headlampd, served on its Thrift port and called by the cluster manager's UI.
 * FileSearchRequest, HistoricalDiskUsageRequest, ListWatchedDirectoriesResult and QueryTerm are
 * also committed as generated Java in com.wellerix.headlamp.api; the build drops their generated
 * twins, so their declarations here must stay identical to those classes.
 */
namespace java com.wellerix.headlamp.api

/** Fields of an indexed file that a search or a sort can name. */
enum FileSearchType {
  FILENAME,
  OWNER,
  GROUP,
  PATH,
  MODE,
  MTIME,
  SIZE,
  DSQUOTA,
  NSQUOTA,
  ATIME,
  FILECOUNT,
  REPLICATION,
  PARENT,
  RAW_SIZE
}

enum QuotaSearchType {
  DISKSPACE,
  NAMESPACE,
  ALL
}

enum HistogramTimeUnit {
  HOURS,
  DAYS,
  WEEKS,
  MONTHS,
  YEARS
}

enum DiskUsageType {
  USER,
  GROUP,
  DIRECTORY
}

exception HeadlampOperationException {
  1: string message
}

/** A string term (queryText, isPrefix) or a numeric range, optionally negated. */
struct QueryTerm {
  1: FileSearchType fileSearchType,
  2: optional i64 startOfRange,
  3: optional i64 endOfRange,
  4: optional string queryText,
  5: optional bool isPrefix,
  6: optional bool startInclusive,
  7: optional bool endInclusive,
  8: optional bool negated = false
}

struct FileSearchRequest {
  1: string hdfsName,
  2: list<QueryTerm> queryTermList,
  3: optional string nameservice,
  4: optional string sortBy,
  5: optional bool sortReverse,
  6: optional i32 limit
}

struct MultiFileSearchRequest {
  1: string hdfsName,
  2: list<list<QueryTerm>> queryTermList,
  3: optional string nameservice
}

struct FileSearchResult {
  1: string path,
  2: string owner,
  3: string group,
  4: i32 mode,
  5: i64 mtime,
  6: i64 size,
  7: i64 dsQuota,
  8: i64 nsQuota,
  9: i64 atime,
  10: i64 fileCount,
  11: i64 rawSize
}

struct FileSearchResponse {
  1: list<FileSearchResult> searchResults
}

struct GetFilesWithQuotasRequest {
  1: string hdfsName,
  2: QuotaSearchType searchType,
  3: optional string parentPath,
  4: optional string nameservice
}

/** userName holds the group whose access is searched for. */
struct AccessSearchRequest {
  1: string hdfsName,
  2: string userName,
  3: string directoryName,
  4: optional string nameservice
}

struct AccessSearchResponse {
  1: list<FileSearchResult> searchResults
}

/** value -1 clears the quota. */
struct SetQuotaRequest {
  1: string hdfsName,
  2: string path,
  3: i64 value,
  4: optional string nameservice
}

struct UserGroupPair {
  1: string user,
  2: string group
}

struct Summary {
  1: i64 bytes,
  2: i64 count,
  3: i64 rawBytes
}

struct SummaryMap {
  1: map<UserGroupPair, Summary> summary,
  2: i64 indexTimestamp
}

struct GetSummaryRequest {
  1: string hdfsName,
  2: optional string nameservice
}

/** Per-day counters of files and their bytes. */
struct TimeHistogram {
  1: list<i64> bytes,
  2: list<i64> files
}

struct TimeHistograms {
  1: TimeHistogram access,
  2: TimeHistogram modified
}

struct GetTimeHistogramsRequest {
  1: string hdfsName,
  2: optional string nameservice
}

/** What an index build writes to its aggregates file. */
struct AggregateData {
  1: SummaryMap perUserGroupPair,
  2: TimeHistograms timeHistograms
}

/** startDate and endDate are in seconds since the epoch. */
struct HistoricalDiskUsageRequest {
  1: DiskUsageType usageType,
  2: i64 startDate,
  3: i64 endDate,
  4: HistogramTimeUnit timeUnit,
  5: string hdfsName,
  6: optional string nameservice
}

struct HistoricalDiskUsageEntry {
  1: i64 bytes,
  2: i64 files,
  3: i64 rawBytes
}

/** date in seconds; filler marks a time slice with no sample (byOwner then unset). */
struct HistoricalDiskUsageSnapshot {
  1: i64 date,
  2: map<string, HistoricalDiskUsageEntry> byOwner,
  3: bool filler
}

struct HistoricalDiskUsageResult {
  1: list<HistoricalDiskUsageSnapshot> entries,
  2: i64 indexTimestamp
}

struct AddWatchedDirectoriesRequest {
  1: string hdfsName,
  2: list<string> directoriesToAdd,
  3: optional string nameservice
}

struct AddWatchedDirectoriesResult {
  1: bool success,
  2: string errorMessage
}

struct RemoveWatchedDirectoriesRequest {
  1: string hdfsName,
  2: list<string> directoriesToRemove,
  3: optional string nameservice
}

struct RemoveWatchedDirectoriesResult {
  1: bool success,
  2: string errorMessage
}

struct ListWatchedDirectoriesRequest {
  1: string hdfsName,
  2: optional string parentPath,
  3: optional string nameservice
}

struct ListWatchedDirectoriesResult {
  1: string hdfsName,
  2: list<FileSearchResult> watchedDirectories,
  3: i64 indexTimestamp,
  4: optional string nameservice
}

service HeadlampService {
  FileSearchResponse fileSearch2(1: FileSearchRequest request)
      throws (1: HeadlampOperationException e),
  FileSearchResponse multiFileSearch2(1: MultiFileSearchRequest request)
      throws (1: HeadlampOperationException e),
  list<FileSearchResult> getFilesWithQuotas(1: GetFilesWithQuotasRequest request)
      throws (1: HeadlampOperationException e),
  AccessSearchResponse accessSearch(1: AccessSearchRequest request)
      throws (1: HeadlampOperationException e),
  void setDiskspaceQuota2(1: SetQuotaRequest request)
      throws (1: HeadlampOperationException e),
  void setNamespaceQuota2(1: SetQuotaRequest request)
      throws (1: HeadlampOperationException e),
  SummaryMap getPerUserGroupPairSummary2(1: GetSummaryRequest request)
      throws (1: HeadlampOperationException e),
  TimeHistograms getTimeHistograms2(1: GetTimeHistogramsRequest request)
      throws (1: HeadlampOperationException e),
  HistoricalDiskUsageResult getHistoricalDiskUsage2(1: HistoricalDiskUsageRequest request)
      throws (1: HeadlampOperationException e),
  AddWatchedDirectoriesResult addWatchedDirectories(1: AddWatchedDirectoriesRequest request)
      throws (1: HeadlampOperationException e),
  RemoveWatchedDirectoriesResult removeWatchedDirectories(
      1: RemoveWatchedDirectoriesRequest request)
      throws (1: HeadlampOperationException e),
  ListWatchedDirectoriesResult listWatchedDirectories(1: ListWatchedDirectoriesRequest request)
      throws (1: HeadlampOperationException e),

  // Deprecated: they name no HDFS service; the daemon refuses them.
  list<FileSearchResult> fileSearch(1: list<QueryTerm> queryTermList),
  list<FileSearchResult> multiFileSearch(1: list<list<QueryTerm>> queryTermList),
  void setDiskspaceQuota(1: string path, 2: i64 value),
  void setNamespaceQuota(1: string path, 2: i64 value),
  SummaryMap getPerUserGroupPairSummary(),
  TimeHistograms getTimeHistograms()
}
