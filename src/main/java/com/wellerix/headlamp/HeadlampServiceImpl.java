/*
 * Answers file-search, quota, summary, watched-directory and disk-usage-history calls by combining
 * a memory-mapped Lucene index of file metadata, an in-memory AggregateData snapshot and JPA
 * entities. setData must run before any index search, because performQuery rejects queries until
 * indexInitialized is set; shutdown saves the quota documents so the next setData can merge them
 * into the freshly loaded index. Index searches and quota writes are serialized on the instance
 * lock, while the summary and histogram calls read the volatile aggregateData without it. Quota
 * changes made through the Thrift calls go to NameNodeAccessor first and are then written into the
 * index, which is committed and re-searched after each change. History reports first pick one
 * sample date per time slice, then load the rows for those dates and fill slices that have no
 * samples with placeholder snapshots.
 */
package com.wellerix.headlamp;

import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.headlamp.api.AccessSearchRequest;
import com.wellerix.headlamp.api.AccessSearchResponse;
import com.wellerix.headlamp.api.AddWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.AddWatchedDirectoriesResult;
import com.wellerix.headlamp.api.AggregateData;
import com.wellerix.headlamp.api.FileSearchRequest;
import com.wellerix.headlamp.api.FileSearchResponse;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.FileSearchType;
import com.wellerix.headlamp.api.GetFilesWithQuotasRequest;
import com.wellerix.headlamp.api.GetSummaryRequest;
import com.wellerix.headlamp.api.GetTimeHistogramsRequest;
import com.wellerix.headlamp.api.HeadlampOperationException;
import com.wellerix.headlamp.api.HeadlampService;
import com.wellerix.headlamp.api.HistogramTimeUnit;
import com.wellerix.headlamp.api.HistoricalDiskUsageEntry;
import com.wellerix.headlamp.api.HistoricalDiskUsageRequest;
import com.wellerix.headlamp.api.HistoricalDiskUsageResult;
import com.wellerix.headlamp.api.HistoricalDiskUsageSnapshot;
import com.wellerix.headlamp.api.ListWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.ListWatchedDirectoriesResult;
import com.wellerix.headlamp.api.MultiFileSearchRequest;
import com.wellerix.headlamp.api.QueryTerm;
import com.wellerix.headlamp.api.QuotaSearchType;
import com.wellerix.headlamp.api.RemoveWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.RemoveWatchedDirectoriesResult;
import com.wellerix.headlamp.api.SetQuotaRequest;
import com.wellerix.headlamp.api.SummaryMap;
import com.wellerix.headlamp.api.TimeHistograms;
import com.wellerix.headlamp.model.BeancounterUserGroupHistory;
import com.wellerix.headlamp.model.BeancounterWatchedDirectory;
import com.wellerix.headlamp.model.BeancounterWatchedDirectoryHistory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.thrift.TException;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation class for the Headlamp Thrift interface. It is responsible for responding to searches on the indexed
 * data and managing the reloading of the aggregate data.
 */
public class HeadlampServiceImpl implements HeadlampService.Iface {

    public static final String DEFAULT_HDFS_NAME = "DEFAULT";

    private static final Logger LOG = LoggerFactory.getLogger(HeadlampServiceImpl.class);
    /**
     * Used to report unknown historical usage types; it wraps LOG and is given a 15-minute
     * duration.
     */
    private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));
    /**
     * The hit cap for index searches when no other limit is given, and the value a zero request
     * limit is replaced with.
     */
    private static final int MAX_SEARCH_RESULTS = 10000;
    /**
     * Installed as Lucene's clause limit in the static block and also used as the batch size when
     * watched directories are searched, so a batch of exact-path clauses never goes over that
     * limit.
     */
    private static final int MAX_CLAUSE_COUNT = 1024;
    /**
     * setData replaces this and the searcher, and shutdown closes both; iSearcher is also closed
     * and reopened after each quota commit so that later searches see the written change.
     */
    private Directory searchIndex;
    private IndexSearcher iSearcher;
    /**
     * Volatile because the summary and histogram calls read it without holding the instance lock;
     * setData fills a new object completely and then publishes it with a single write.
     */
    private volatile AggregateData aggregateData;
    /**
     * Holds the quota documents saved by shutdown until the next setData merges or discards them;
     * null when nothing is waiting.
     */
    private Document[] existingQuotaDocs = null;
    /**
     * Epoch zero until setLastIndexTime is called; its millis are stamped on summary, history and
     * watched-directory responses.
     */
    private Instant lastIndexTime = new Instant(0L);
    /**
     * Null when the test constructor is used; setting quotas, adding a missing file to the index
     * and looking up groups all call it.
     */
    private final NameNodeAccessor accessor;

    /**
     * Passed as is to reactivate watched directories and negated to deactivate them.
     */
    private static final boolean ACTIVATE = true;
    private static final Query DSQUOTA_QUERY = LuceneHelper.createRangeQuery(LuceneHelper
            .getFileSearchType(FileSearchType.DSQUOTA));
    private static final Query NSQUOTA_QUERY = LuceneHelper.createRangeQuery(LuceneHelper
            .getFileSearchType(FileSearchType.NSQUOTA));
    /**
     * Filled in the static block with both quota queries as SHOULD clauses, so it matches
     * documents that hold either quota.
     */
    private final static BooleanQuery ALLQUOTA_QUERY = new BooleanQuery();

    /**
     * Set by setData and cleared by shutdown; performQuery and updateDiskUsageReportDatabase check
     * it before touching the index.
     */
    private boolean indexInitialized = false;
    private HeadlampIndex headlampIndex = null;
    private final EntityManagerFactory entityManagerFactory;
    private final static String USER_HISTORY_QUERY;
    private final static String GROUP_HISTORY_QUERY;
    private final static String DIRECTORY_HISTORY_QUERY;
    private final static String USERGROUP_HISTORY_TIMESLICE_QUERY;
    private final static String DIRECTORY_HISTORY_TIMESLICE_QUERY;

    static {
        // Lucene keeps this limit in a static setting, so it applies to every BooleanQuery built
        // in the JVM, not only to the ones built in this class.
        BooleanQuery.setMaxClauseCount(MAX_CLAUSE_COUNT);
        ALLQUOTA_QUERY.add(DSQUOTA_QUERY, Occur.SHOULD);
        ALLQUOTA_QUERY.add(NSQUOTA_QUERY, Occur.SHOULD);

        // The templates are built once at class load; the three history templates keep a %s
        // placeholder that each request fills with its list of sample dates.
        USER_HISTORY_QUERY = createQueryString(Grouping.USER);
        GROUP_HISTORY_QUERY = createQueryString(Grouping.GROUP);
        DIRECTORY_HISTORY_QUERY = createQueryString(Grouping.DIRECTORY);
        USERGROUP_HISTORY_TIMESLICE_QUERY = createTimesliceQueryString(Grouping.USER);
        DIRECTORY_HISTORY_TIMESLICE_QUERY = createTimesliceQueryString(Grouping.DIRECTORY);
    }

    /**
     * Maps each FileSearchType to the Lucene SortField type used when sorting results on it.
     */
    private static Map<FileSearchType, Integer> FILE_SEARCH_TYPE_TO_SORT_FIELD_TYPE = ImmutableMap
            .<FileSearchType, Integer>builder()
            .put(FileSearchType.FILENAME, SortField.STRING)
            .put(FileSearchType.OWNER, SortField.STRING)
            .put(FileSearchType.GROUP, SortField.STRING)
            .put(FileSearchType.PATH, SortField.STRING)

            .put(FileSearchType.MODE, SortField.INT)

            .put(FileSearchType.MTIME, SortField.LONG)
            .put(FileSearchType.SIZE, SortField.LONG)
            .put(FileSearchType.DSQUOTA, SortField.LONG)
            .put(FileSearchType.NSQUOTA, SortField.LONG)
            .put(FileSearchType.ATIME, SortField.LONG)
            .put(FileSearchType.FILECOUNT, SortField.LONG)
            .put(FileSearchType.REPLICATION, SortField.INT)
            .put(FileSearchType.PARENT, SortField.STRING)
            .put(FileSearchType.RAW_SIZE, SortField.LONG)
            .build();

    /**
     * Test constructor: accessor stays null, so only code paths that never reach accessor work,
     * such as setDiskQuota, which writes to the index alone.
     */
    @VisibleForTesting
    HeadlampServiceImpl(EntityManagerFactory entityManagerFactory) throws Exception {
        Preconditions.checkNotNull(entityManagerFactory);
        this.entityManagerFactory = entityManagerFactory;
        this.accessor = null;
    }

    /**
     * Unlike the factory, accessor is not null-checked here.
     */
    public HeadlampServiceImpl(EntityManagerFactory entityManagerFactory, NameNodeAccessor accessor) throws Exception {
        Preconditions.checkNotNull(entityManagerFactory);
        this.entityManagerFactory = entityManagerFactory;
        this.accessor = accessor;
    }

    /**
     * Shut down the service and close the index.
     *
     * @throws IOException
     * @throws HeadlampOperationException
     */
    synchronized public void shutdown() throws IOException, HeadlampOperationException {
        // Saving queries the index, so it has to happen while indexInitialized is still true and
        // before the directory and searcher are closed below.
        if (this.indexInitialized) {
            // since the index is going to be closed, store the docs for quotas
            saveExistingQuotas();
        }
        if (this.searchIndex != null) {
            this.searchIndex.close();
        }
        if (this.iSearcher != null) {
            this.iSearcher.close();
        }
        // From here on every index search fails with "Index not initialized." until setData runs
        // again.
        indexInitialized = false;
    }

    /**
     * Saves quota documents so they can be merged after the data is reloaded.
     *
     * @throws HeadlampOperationException
     */
    private void saveExistingQuotas() throws HeadlampOperationException {
        LOG.info("Saving existing quotas for later merge");
        // Collects every document that has either quota, across the whole index, capped at
        // MAX_SEARCH_RESULTS hits.
        this.existingQuotaDocs = getDocumentsWithQuota(QuotaSearchType.ALL, null);
    }

    /**
     * Load index and aggregate data into Headlamp.
     *
     * @param index
     * @param aggregatesFile
     * @param mergeExistingQuotas If true, the in-memory quota information will merged into the
     *                            loaded data before the new index is activated.
     * @throws IOException
     * @throws NumberFormatException
     * @throws HeadlampOperationException
     */
    synchronized public void setData(final File index, final File aggregatesFile,
                                     boolean mergeExistingQuotas)
            throws IOException, NumberFormatException, HeadlampOperationException {
        // The instance lock keeps searches from running while the directory and searcher fields
        // are being swapped.
        this.searchIndex = MMapDirectory.open(index);
        this.iSearcher = new IndexSearcher(searchIndex);
        // Read in full before it replaces the data that summary calls read without the lock.
        AggregateData newAggregateData = new AggregateData();
        ThriftFileHelper.read(aggregatesFile, newAggregateData);
        this.aggregateData = newAggregateData;
        // Set before the merge because updateDocumentQuota searches through performQuery, which
        // rejects queries while this flag is false.
        this.indexInitialized = true;
        // Each saved document must carry its path and both quota fields as numeric strings; every
        // call rewrites one quota for that path in the new index and adds the file through
        // accessor if the path is missing there.
        if (this.existingQuotaDocs != null && mergeExistingQuotas) {
            for (Document quotaDoc : this.existingQuotaDocs) {
                updateDocumentQuota(
                        LuceneHelper.QuotaField.DISKSPACE,
                        quotaDoc.getFieldable(LuceneHelper.getFileSearchType(FileSearchType.PATH)).stringValue(),
                        Long.parseLong(quotaDoc.getFieldable(LuceneHelper.QuotaField.DISKSPACE.name).stringValue()));

                updateDocumentQuota(
                        LuceneHelper.QuotaField.NAMESPACE,
                        quotaDoc.getFieldable(LuceneHelper.getFileSearchType(FileSearchType.PATH)).stringValue(),
                        Long.parseLong(quotaDoc.getFieldable(LuceneHelper.QuotaField.NAMESPACE.name).stringValue()));
            }
        }
        // Cleared whether or not a merge took place, so a set of saved quotas applies to at most
        // one reload.
        this.existingQuotaDocs = null;
    }

    /**
     * Sets the last time an index using this data was performed.
     *
     * @param lastIndexTime
     */
    public void setLastIndexTime(Instant lastIndexTime) {
        this.lastIndexTime = lastIndexTime;
    }

    /**
     * Gets the last time an index using this data was performed.
     */
    public Instant getLastIndexTime() {
        return this.lastIndexTime;
    }

    /**
     * Create a Lucene query to search for strings, taking into account exact, prefix and wildcard
     * queries.
     *
     * @param searchType
     * @param queryString
     * @param isPrefix
     * @return Query to be used for searching
     */
    @VisibleForTesting
    protected Query parseStringQuery(FileSearchType searchType,
                                     String queryString,
                                     boolean isPrefix) {
        Query query = null;
        String searchTypeStr = LuceneHelper.getFileSearchType(searchType);
        // FILENAME always matches as a prefix: FILENAME with text report becomes the wildcard
        // report*, while PATH with /a and no prefix flag becomes an exact term on /a.
        if (searchType == FileSearchType.FILENAME || isPrefix) {
            query = new WildcardQuery(new Term(searchTypeStr, queryString + "*"));
        } else {
            query = new TermQuery(new Term(searchTypeStr, queryString));
        }
        return query;
    }

    /**
     * Create a Lucene query to search for numbers
     *
     * @param searchType
     * @param start
     * @param end
     * @param startInclusive
     * @param endInclusive
     * @return Query to be used for searching
     * @throws HeadlampOperationException
     */
    @VisibleForTesting
    Query createNumericRangeQuery(FileSearchType searchType,
                                  Long start,
                                  Long end,
                                  boolean startInclusive,
                                  boolean endInclusive)
            throws HeadlampOperationException {
        Query query;
        // Fields indexed as ints need an int range query, so the long bounds are narrowed with
        // intValue; a null bound leaves that end of the range open.
        if (LuceneHelper.isTypeIndexedAsInteger(searchType)) {
            Integer startInt = (start == null) ? null : start.intValue();
            Integer endInt = (end == null) ? null : end.intValue();
            query = NumericRangeQuery.newIntRange(
                    LuceneHelper.getFileSearchType(searchType),
                    startInt,
                    endInt,
                    startInclusive,
                    endInclusive);
        } else {
            query = NumericRangeQuery.newLongRange(
                    LuceneHelper.getFileSearchType(searchType),
                    start,
                    end,
                    startInclusive,
                    endInclusive);
        }
        return query;
    }

    /**
     * Searches for files matching all of the terms in queryTermList.
     */
    @Override
    synchronized public FileSearchResponse fileSearch2(FileSearchRequest request)
            throws HeadlampOperationException {
        // Each term becomes one clause of a single BooleanQuery, so all terms must match together,
        // and a negated term becomes a MUST_NOT clause that excludes its matches.
        List<QueryTerm> queryTermList = request.getQueryTermList();

        // AndQuery
        LOG.info("Searching for: '" + queryTermList + "'");
        BooleanQuery fullQuery = new BooleanQuery();
        boolean hasPositiveTerm = false;
        if (queryTermList != null) {
            for (QueryTerm queryTerm : queryTermList) {
                Query query = null;
                String searchType = LuceneHelper.getFileSearchType(queryTerm.fileSearchType);
                // String fields get term or wildcard queries and numeric fields get range queries;
                // a field in neither set aborts the whole search with an exception.
                if (LuceneHelper.stringFields.contains(searchType)) {
                    boolean isPrefix = queryTerm.isSetIsPrefix() && queryTerm.isPrefix;
                    query = parseStringQuery(queryTerm.fileSearchType, queryTerm.queryText.trim(), isPrefix);
                } else if (LuceneHelper.numericFields.contains(searchType)) {
                    // An absent bound stays null and leaves the range open on that side; the
                    // inclusive flags are only read when their bound is set and default to true,
                    // so a term with only startOfRange 100 matches 100 and everything above it.
                    Long start = null;
                    boolean startInclusive = true;
                    if (queryTerm.isSetStartOfRange()) {
                        start = queryTerm.startOfRange;
                        if (queryTerm.isSetStartInclusive()) {
                            startInclusive = queryTerm.startInclusive;
                        }
                    }
                    Long end = null;
                    boolean endInclusive = true;
                    if (queryTerm.isSetEndOfRange()) {
                        end = queryTerm.endOfRange;
                        if (queryTerm.isSetEndInclusive()) {
                            endInclusive = queryTerm.endInclusive;
                        }
                    }
                    query = createNumericRangeQuery(queryTerm.fileSearchType, start, end, startInclusive, endInclusive);
                } else {
                    // This call always throws, so a null query is never added to fullQuery below.
                    logAndThrowException("Unrecognized search type: " + searchType);
                }

                Occur occur = Occur.MUST;
                if (queryTerm.negated) {
                    occur = Occur.MUST_NOT;
                }
                if (occur == Occur.MUST) {
                    hasPositiveTerm = true;
                }
                fullQuery.add(query, occur);
            }
            //If no positive terms were added, Lucene doesn't return
            //any results at all, so we add a MatchAllDocsQuery.
            if (!hasPositiveTerm) {
                fullQuery.add(new MatchAllDocsQuery(), Occur.MUST);
            }
        }
        // Zero means no limit was given; the request object itself is changed so it carries the
        // default cap.
        if (request.limit == 0) {
            request.limit = MAX_SEARCH_RESULTS;
        }
        return new FileSearchResponse(
                convertDocumentsToResults(
                        performQuery(fullQuery, request.sortBy, request.sortReverse, request.limit)));
    }

    /**
     * Gets all files with quotas of the input type.
     */
    @Override
    synchronized public List<FileSearchResult>
    getFilesWithQuotas(GetFilesWithQuotasRequest request) throws HeadlampOperationException {
        // A null parent path searches the whole index.
        return convertDocumentsToResults(getDocumentsWithQuota(request.getSearchType(), request.getParentPath()));
    }

    /**
     * Gets all files with quotas of the input type under the given parent directory.
     */
    synchronized private Document[] getDocumentsWithQuota(QuotaSearchType searchType,
                                                          String parentPath)
            throws HeadlampOperationException {
        LOG.info("Getting all files with quotas of type " + searchType);
        Query query = null;
        // Maps the requested quota kind onto one of the prebuilt static queries, which are shared
        // and never changed after class load.
        switch (searchType) {
            case DISKSPACE:
                query = DSQUOTA_QUERY;
                break;
            case NAMESPACE:
                query = NSQUOTA_QUERY;
                break;
            case ALL:
                query = ALLQUOTA_QUERY;
                break;
        }

        BooleanQuery fullQuery = new BooleanQuery();
        fullQuery.add(query, Occur.MUST);
        if (parentPath != null) {
            Query parentQuery =
                    parseStringQuery(FileSearchType.PATH, childPathPrefix(parentPath), true);
            fullQuery.add(parentQuery, Occur.MUST);
        }
        return performQuery(fullQuery);
    }

    /**
     * The prefix of every path strictly below parent: "parent/", or parent itself when it already
     * ends in "/" (the root).
     */
    private static String childPathPrefix(String parent) {
        // Example: /data gives /data/ and / stays /, so a prefix search built on the result never
        // matches the parent path itself.
        return parent.endsWith("/") ? parent : parent + "/";
    }

    /**
     * Gets details about the directories under the given directory that the given group has
     * access to.
     */
    @Override
    synchronized public AccessSearchResponse accessSearch(AccessSearchRequest request)
            throws HeadlampOperationException {
        // The request's user name field is treated as a group name here, and an empty one is
        // rejected before any query is built.
        String groupName = request.getUserName();
        if (groupName.isEmpty()) {
            throw new HeadlampOperationException("Cannot conduct access rights search for empty group name.");
        }
        String directoryName = request.getDirectoryName();
        LOG.info("Searching for directories that group '{}' has access to in directory {}", groupName, directoryName);
        // AccessSearchQuery builds the Lucene query for READ_WRITE access by that group under the
        // directory; the results are capped at MAX_SEARCH_RESULTS.
        Query query = new AccessSearchQuery(groupName, directoryName, AccessPermission.READ_WRITE)
                .toLuceneQuery();
        LOG.info("Access query: {}", query.toString());
        return new AccessSearchResponse(
                convertDocumentsToResults(
                        performQuery(query)));
    }

    /**
     * Turns any accessor failure into HeadlampOperationException and also rejects a null or empty
     * group array, so a returned list always holds at least one group.
     */
    private List<String> getGroupsForUser(String userName) throws HeadlampOperationException {
        String[] groups = null;
        try {
            groups = accessor.getGroups(userName);
        } catch (Exception e) {
            logAndThrowException("Exception occured when fetching group information for user " + userName + ".", e);
        }
        if (groups == null || groups.length == 0) {
            throw new HeadlampOperationException("No group information could be fetched for user " + userName + ".");
        }
        return ImmutableList.copyOf(groups);
    }

    /**
     * Sets the namespace quota for a given path.
     */
    @Override
    synchronized public void setNamespaceQuota2(SetQuotaRequest request) throws TException {
        try {
            // Long.MAX_VALUE in the disk-space slot marks that quota as unchanged, so only the
            // namespace quota is written into the index; the same pair of values is passed to
            // accessor.
            setQuotas(request.getPath(), request.getValue(), Long.MAX_VALUE);
        } catch (Exception e) {
            throw new TException(e);
        }
    }

    /**
     * Sets the diskspace quota for a given path.
     */
    @Override
    synchronized public void setDiskspaceQuota2(SetQuotaRequest request) throws TException {
        try {
            // Mirror of the namespace call: Long.MAX_VALUE in the namespace slot keeps that quota
            // out of the index update.
            setQuotas(request.getPath(), Long.MAX_VALUE, request.getValue());
        } catch (Exception e) {
            throw new TException(e);
        }
    }

    /**
     * Each quota that is written costs one updateDocumentQuota call, each with its own writer,
     * commit and searcher reopen.
     */
    synchronized private void updateQuotasForLucene(String path, long nsQuota, long dsQuota) throws HeadlampOperationException {
        // Update diskspace and namespace quotas in the index; Long.MAX_VALUE leaves a quota unchanged
        if (dsQuota != Long.MAX_VALUE) {
            updateDocumentQuota(LuceneHelper.QuotaField.DISKSPACE, path, dsQuota);
        }
        if (nsQuota != Long.MAX_VALUE) {
            updateDocumentQuota(LuceneHelper.QuotaField.NAMESPACE, path, nsQuota);
        }
    }

    synchronized private void setQuotas(String path, long nsQuota, long dsQuota) throws Exception {
        // The cluster is changed first; if accessor throws, the index is not touched, so it never
        // shows a quota the cluster did not accept.
        accessor.setQuotas(path, nsQuota, dsQuota);
        updateQuotasForLucene(path, nsQuota, dsQuota);
    }

    public void setHeadlampIndex(HeadlampIndex headlampIndex) {
        this.headlampIndex = headlampIndex;
    }

    public HeadlampIndex getHeadlampIndex() {
        return this.headlampIndex;
    }

    /**
     * Writes one quota value into the document whose PATH equals path, adding that document first
     * when the index lacks it, and reopens the searcher after each commit so later searches see
     * the change.
     */
    synchronized private void updateDocumentQuota(LuceneHelper.QuotaField field, String path, long value)
            throws HeadlampOperationException {
        // If path isn't in the index, then file was just inserted to HDFS, so insert it to the index
        Term searchTerm = new Term(LuceneHelper.getFileSearchType(FileSearchType.PATH), path);

        // Update quota
        IndexWriter iWriter = null;
        try {
            try {
                // Opened before the lookup so the same writer both adds a missing file and updates
                // the quota; logAndThrowException always throws, so iWriter is non-null once this
                // block is passed.
                iWriter = LuceneHelper.createSingleThreadedIndexWriter(this.searchIndex, false);
            } catch (IOException e) {
                logAndThrowException("Couldn't create index writer.", searchTerm.toString(), e);
            }

            Document[] results = performQuery(new TermQuery(searchTerm));
            Document doc = null;
            // A missing path is fetched from accessor and added; the searcher has to be reopened
            // after the commit, or the second search would still find nothing.
            if (results.length == 0) {
                try {
                    LOG.info("File '" + path + "' not in index. Adding.");
                    IndexedFile iFile = accessor.getFileForIndexing(path);
                    iWriter.addDocument(iFile.getNewDocument());
                    iWriter.commit();
                    this.iSearcher.close();
                    this.iSearcher = new IndexSearcher(this.searchIndex);
                    doc = performQuery(new TermQuery(searchTerm))[0];
                } catch (Exception e) {
                    try {
                        iWriter.close();
                    } catch (Throwable t) {
                        LOG.error("Caught exception while closing the index", t);
                    }
                    logAndThrowException("Could not add file to index.", searchTerm.toString(), e);
                }
            } else {
                // When several documents share the path, only the first hit is modified, and
                // updateDocument below replaces all of them with it.
                doc = results[0];
            }

            LOG.info("Updating " + field.name + " in quota cache for '" + path + "' from " +
                    doc.getFieldable(field.name).stringValue() + " to " + value);
            try {
                LuceneHelper.setNumericFieldOnDocument(doc, field.name, value);
            } catch (IOException e) {
                LOG.error(e.getMessage());
            }
            try {
                // updateDocument deletes every document matching the path term and adds the
                // modified one, so the path ends up held by exactly one document.
                iWriter.updateDocument(searchTerm, doc);
                iWriter.commit();
                this.iSearcher.close();
                this.iSearcher = new IndexSearcher(this.searchIndex);
            } catch (IOException e) {
                logAndThrowException("IO exception updating doc.", searchTerm.toString(), e);
            }
        } finally {
            if (iWriter != null) {
                try {
                    // close(true) waits for merges to finish; if closing fails, a lock still held
                    // on the directory is removed so the next writer can open it.
                    iWriter.close(true);
                } catch (IOException e) {
                    try {
                        if (IndexWriter.isLocked(this.searchIndex)) {
                            IndexWriter.unlock(this.searchIndex);
                        }
                    } catch (IOException e1) {
                        LOG.error("Index was still locked after updating a quota, and failed to unlock", e);
                    }
                }
            }
        }
    }

    synchronized private Document[] performQuery(Query query)
            throws HeadlampOperationException {
        // Unsorted search with the default cap.
        return this.performQuery(query, null, false, MAX_SEARCH_RESULTS);
    }

    synchronized private Document[] performQuery(Query query, String sortBy, boolean sortReverse, int limit)
            throws HeadlampOperationException {
        // Always throws when no index is loaded, so the searcher is never used before setData has
        // run.
        if (!indexInitialized) {
            logAndThrowException("Index not initialized.", query.toString());
        }
        LOG.info("Performing query: " + query.toString() + " sortBy: " + sortBy + " sortRerverse: " + sortReverse + " limit: " + limit);
        long start = System.currentTimeMillis();
        ScoreDoc[] hits = null;
        try {
            Sort sort = null;
            SortField sortField = null;
            // Sorting applies only when sortBy names a FileSearchType listed in the sort map, and
            // sortBy is then also used as the Lucene field name; otherwise hits come back in
            // relevance order.
            Integer sortFieldType = getSortFieldType(sortBy);
            if (sortFieldType != null) {
                sortField = new SortField(sortBy, sortFieldType, sortReverse);
                sort = new Sort(sortField);
                hits = this.iSearcher.search(query, null, limit, sort).scoreDocs;
            } else {
                hits = this.iSearcher.search(query, limit).scoreDocs;
            }

        } catch (IOException e) {
            logAndThrowException("Error searching index.", query.toString(), e);
        }
        LOG.info("Got " + hits.length + " results for " + query.toString());

        // Hit ids are turned into stored documents one at a time; any read error aborts the whole
        // search instead of returning a partial list.
        Document[] docs = new Document[hits.length];
        for (int i = 0; i < hits.length; i++) {
            try {
                docs[i] = this.iSearcher.doc(hits[i].doc);
            } catch (CorruptIndexException e) {
                logAndThrowException("Error getting result for query. Index corrupt.", query.toString(), e);
            } catch (IOException e) {
                logAndThrowException("Error getting result for query.", query.toString(), e);
            }
        }
        LOG.info("Search for '" + query.toString() + "' took " + (System.currentTimeMillis() - start) + "ms");
        return docs;
    }

    /**
     * A null sortBy means unsorted, and a type missing from the map also gives null.
     */
    private static Integer getSortFieldType(String sortBy) {
        if (sortBy == null) {
            return null;
        }
        FileSearchType searchType = FileSearchType.valueOf(sortBy);
        if (searchType != null) {
            return FILE_SEARCH_TYPE_TO_SORT_FIELD_TYPE.get(searchType);
        }
        return null;
    }

    /**
     * Every document must store all of these fields and the numeric ones must parse; the argument
     * order follows the FileSearchResult constructor.
     */
    private static List<FileSearchResult> convertDocumentsToResults(Document[] docs) {
        List<FileSearchResult> ret = new ArrayList<FileSearchResult>();
        for (Document hitDoc : docs) {
            ret.add(new FileSearchResult(
                    hitDoc.get(LuceneHelper.getFileSearchType(FileSearchType.PATH)),
                    hitDoc.get(LuceneHelper.getFileSearchType(FileSearchType.OWNER)),
                    hitDoc.get(LuceneHelper.getFileSearchType(FileSearchType.GROUP)),
                    Integer.parseInt(hitDoc.get(LuceneHelper.getFileSearchType(FileSearchType.MODE))),
                    Long.parseLong(hitDoc.get(LuceneHelper.getFileSearchType(FileSearchType.MTIME))),
                    Long.parseLong(hitDoc.get(LuceneHelper.getFileSearchType(FileSearchType.SIZE))),
                    Long.parseLong(hitDoc.get(LuceneHelper.getFileSearchType(FileSearchType.DSQUOTA))),
                    Long.parseLong(hitDoc.get(LuceneHelper.getFileSearchType(FileSearchType.NSQUOTA))),
                    Long.parseLong(hitDoc.get(LuceneHelper.getFileSearchType(FileSearchType.ATIME))),
                    Long.parseLong(hitDoc.get(LuceneHelper.getFileSearchType(FileSearchType.FILECOUNT))),
                    Long.parseLong(hitDoc.get(LuceneHelper.getFileSearchType(FileSearchType.RAW_SIZE)))));
        }
        return ret;
    }

    /**
     * Every overload ends in the two-argument form, which always throws; the query text goes only
     * into the log, and the thrown exception keeps just the cause's message.
     */
    private static void logAndThrowException(String message, String queryString) throws HeadlampOperationException {
        logAndThrowException(message + " query: '" + queryString + "'", new Exception(message));
    }

    private static void logAndThrowException(String message) throws HeadlampOperationException {
        logAndThrowException(message, new Exception(message));
    }

    private static void logAndThrowException(String message, String queryString, Throwable e)
            throws HeadlampOperationException {
        logAndThrowException(message + " query: '" + queryString + "'", e);
    }

    /**
     * Only the message of e crosses the Thrift boundary; the stack trace stays in the log.
     */
    private static void logAndThrowException(String message, Throwable e) throws HeadlampOperationException {
        LOG.error(message, e);
        throw new HeadlampOperationException(e.getMessage());
    }

    /**
     * False until the first setData completes, and shutdown leaves aggregateData in place.
     */
    public boolean isAggregateDataAvailable() {
        return this.aggregateData != null;
    }

    @Override
    public SummaryMap getPerUserGroupPairSummary2(GetSummaryRequest request)
            throws TException, HeadlampOperationException {
        // Not synchronized: it reads the volatile snapshot, so during a reload it answers from
        // either the old or the new data, never from a half-read one.
        if (!isAggregateDataAvailable()) {
            String msg = "Aggregate data has not been initialized. Please retry later. "
                    + "If problem persists for several hours, please check the Reports Manager log for errors.";
            LOG.error(msg);
            throw new HeadlampOperationException(msg);
        }
        SummaryMap result = this.aggregateData.getPerUserGroupPair();
        // Stamps the summary with the last index time in millis before returning it.
        result.setIndexTimestamp(this.lastIndexTime.getMillis());
        return result;
    }

    @Override
    public TimeHistograms getTimeHistograms2(GetTimeHistogramsRequest request)
            throws TException, HeadlampOperationException {
        if (!isAggregateDataAvailable()) {
            String msg = "Aggregate data has not been initialized. Please retry later. "
                    + "If problem persists for several hours, please check the Reports Manager log for errors.";
            LOG.error(msg);
            throw new HeadlampOperationException(msg);
        }
        return this.aggregateData.getTimeHistograms();
    }

    @Override
    public FileSearchResponse multiFileSearch2(MultiFileSearchRequest request) throws HeadlampOperationException {
        // Each inner list runs as its own search with the default limit and no sort; the set drops
        // duplicates by FileSearchResult equality, and the order of the returned list is not
        // defined.
        List<List<QueryTerm>> queryTermList = request.getQueryTermList();
        Set<FileSearchResult> results = new HashSet<FileSearchResult>();

        for (List<QueryTerm> qtl : queryTermList) {
            FileSearchRequest singleRequest = new FileSearchRequest();
            singleRequest.setQueryTermList(qtl);
            results.addAll(fileSearch2(singleRequest).getSearchResults());
        }

        return new FileSearchResponse(new ArrayList<FileSearchResult>(results));
    }

    private long timeStampToUnixTime(Instant instant) {
        // Converts millis to whole seconds, dropping the remainder.
        return TimeUnit.MILLISECONDS.toSeconds(instant.getMillis());
    }

    private List<Instant> queryHistoricalDataInstants(final EntityManager em,
                                                      final HistoricalDiskUsageRequest request) {
        final String queryString;
        // USER and GROUP share one timeslice query, since it only lists the distinct sample dates
        // of the user/group history.
        switch (request.getUsageType()) {
            case GROUP:
            case USER:
                queryString = USERGROUP_HISTORY_TIMESLICE_QUERY;
                break;
            case DIRECTORY:
                queryString = DIRECTORY_HISTORY_TIMESLICE_QUERY;
                break;
            default:
                final String msg = "Unknown historical disk usage request type: " +
                        request.getUsageType();
                THROTTLED_LOG.error(msg);
                throw new IllegalArgumentException(msg);
        }
        final javax.persistence.Query q = em.createQuery(queryString);
        // Start and end arrive in epoch seconds; the query returns sample dates in ascending
        // order, which getTimeSliceMaximum depends on.
        setStartAndEnd(request, q);
        q.setParameter("hdfsName", request.getHdfsName());
        return getTimeSliceMaximum(q.getResultList(), request.getTimeUnit());
    }

    /**
     * This function is a filter for the input list sampleDates. It groups the results into
     * {@code timeUnit} intervals and for each interval returns a value with the latest sample_date.
     * The given sampleDates are ordered by sampleDate (i.e. by time) in ascending order; returns
     * those values which are max values of each time slice.
     *
     * @return filtered list
     */
    @VisibleForTesting
    List<Instant> getTimeSliceMaximum(List<Instant> sampleDates, HistogramTimeUnit timeUnit) {
        // Example with HOURS and samples 10:05, 10:40, 11:10, 13:30: the first opens the slice
        // 10:00 to 11:00; 10:40 stays inside; 11:10 crosses, so 10:40 is kept and the slice moves
        // to 11:00 to 12:00; 13:30 crosses, so 11:10 is kept and the slice steps to 13:00 to
        // 14:00; after the loop 13:30 is kept, giving 10:40, 11:10, 13:30.
        final List<Instant> dataInstants = Lists.newArrayList();
        DateTime highBound = null;
        DateTime lowBound = null;
        DateTime currDate = null;
        DateTime lastDate = null;
        for (Instant ts : sampleDates) {
            // The first sample only opens the first slice in the JVM's default time zone; nothing
            // is emitted yet.
            if (currDate == null) {
                currDate = ts.toDateTime();
                lowBound = getStartingLowBound(currDate, timeUnit);
                highBound = getStartingHighBound(lowBound, timeUnit);
                continue;
            }
            lastDate = currDate;
            currDate = ts.toDateTime();
            if (currDate.isBefore(highBound)) {
                continue;
            }
            dataInstants.add(lastDate.toInstant());
            // Steps over slices that hold no samples until it reaches the slice containing
            // currDate, so each emitted sample is the latest one of its own slice.
            while (true) {
                highBound = getIncrementedBound(highBound, timeUnit);
                lowBound = getIncrementedBound(lowBound, timeUnit);
                if (currDate.isBefore(highBound)) {
                    break;
                }
            }
        }
        // The last sample always closes the final slice; an empty input gives an empty list.
        if (currDate != null) {
            dataInstants.add(currDate.toInstant());
        }
        return dataInstants;
    }


    @VisibleForTesting
    HistoricalDiskUsageResult queryHistoricalDiskUsage(
            final EntityManager em,
            final HistoricalDiskUsageRequest request) {

        // Phase one picks at most one sample date per time slice; phase two loads the usage rows
        // for exactly those dates.
        final List<Instant> dataInstants = queryHistoricalDataInstants(em, request);
        final List<?> qResultList;

        if (dataInstants.isEmpty()) {
            qResultList = Collections.emptyList();
        } else {
            boolean isFirst = true;
            // Builds an IN list of epoch millis joined by " ,", for example sample_date in (1000
            // ,2000), which is then formatted into the template's %s.
            final StringBuilder dateClause = new StringBuilder("sample_date in (");
            for (Instant ts : dataInstants) {
                if (!isFirst) {
                    dateClause.append(" ,");
                }
                dateClause.append(ts.getMillis());
                isFirst = false;
            }
            dateClause.append(")");

            final String queryString;
            switch (request.getUsageType()) {
                case GROUP:
                    queryString = String.format(GROUP_HISTORY_QUERY, dateClause.toString());
                    break;
                case USER:
                    queryString = String.format(USER_HISTORY_QUERY, dateClause.toString());
                    break;
                case DIRECTORY:
                    queryString = String.format(DIRECTORY_HISTORY_QUERY, dateClause.toString());
                    break;
                default:
                    final String msg = "Unknown historical disk usage request type: " +
                            request.getUsageType();
                    THROTTLED_LOG.error(msg);
                    throw new IllegalArgumentException(msg);
            }
            // hdfsName is the only bound parameter; the date list is part of the query text
            // itself.
            final javax.persistence.Query q = em.createQuery(queryString);
            q.setParameter("hdfsName", request.getHdfsName());
            qResultList = q.getResultList();
        }

        final HistoricalDiskUsageResult ret = new HistoricalDiskUsageResult();
        ret.setIndexTimestamp(lastIndexTime.getMillis());
        ret.setEntries(Lists.newArrayList());
        HistoricalDiskUsageSnapshot curSnap = null;

        DateTime highBound = null;
        DateTime lowBound = null;
        DateTime currDate = null;
        HistoricalDiskUsageSnapshot lastSnap = null;

        // Rows arrive ordered by date then name, so consecutive rows with the same date are
        // gathered into one snapshot keyed by name.
        for (Object rawResult : qResultList) {
            final Object[] row = (Object[]) rawResult;
            // Each row holds date, name, raw bytes, bytes and file count, in the order the
            // templates select them.
            Preconditions.checkState(5 == row.length);

            final long date = timeStampToUnixTime((Instant) row[0]);
            currDate = new DateTime(TimeUnit.SECONDS.toMillis(date));

            // A new date closes the current snapshot, which becomes lastSnap, and opens a fresh
            // one for that date.
            if (curSnap == null || date != curSnap.getDate()) {
                if (curSnap != null) {
                    lastSnap = curSnap;
                }
                curSnap = new HistoricalDiskUsageSnapshot();
                curSnap.setDate(date);
            }

            final HistoricalDiskUsageEntry entry = new HistoricalDiskUsageEntry();
            entry.setRawBytes((Long) row[2]);
            entry.setBytes((Long) row[3]);
            entry.setFiles((Long) row[4]);
            curSnap.putToByOwner((String) row[1], entry);

            // On the first row of a new date, slices from lastSnap's slice up to the one holding
            // currDate are emitted: lastSnap for its own slice and a placeholder dated one
            // millisecond before the slice end, in seconds, for each empty slice. Example with
            // DAYS, A at day1 10:00, B at day2 09:00, C at day4 08:00: B's first row emits A; C's
            // emits B, then a placeholder at day3 23:59:59; C is added after the loop.
            if (lastSnap != null && date > lastSnap.date) {
                // The bounds are set from lastSnap's slice once and then only move forward, so
                // later rows of the same date skip the loop because highBound is already past
                // currDate.
                if (highBound == null) {
                    lowBound = getStartingLowBound(new DateTime(
                            TimeUnit.SECONDS.toMillis(lastSnap.getDate())), request.getTimeUnit());
                    highBound = getStartingHighBound(lowBound, request.getTimeUnit());
                }
                while (highBound.isBefore(currDate) || highBound.equals(currDate)) {
                    final HistoricalDiskUsageSnapshot snapToAdd;
                    final DateTime lastSnapDt = new DateTime(
                            TimeUnit.SECONDS.toMillis(lastSnap.date));
                    if (lastSnapDt.isBefore(lowBound)) {
                        snapToAdd = new HistoricalDiskUsageSnapshot(
                                TimeUnit.MILLISECONDS.toSeconds(highBound.getMillis() - 1), null,
                                true);
                    } else {
                        snapToAdd = lastSnap;
                    }
                    ret.addToEntries(snapToAdd);

                    highBound = getIncrementedBound(highBound, request.getTimeUnit());
                    lowBound = getIncrementedBound(lowBound, request.getTimeUnit());
                }
            }
        }
        // The snapshot of the latest date is never emitted inside the loop, so it is added here;
        // with no rows the entry list stays empty.
        if (currDate != null) {
            ret.addToEntries(curSnap);
        }
        return ret;
    }

    @VisibleForTesting
    DateTime getIncrementedBound(DateTime lastBound, HistogramTimeUnit timeUnit) {
        switch (timeUnit) {
            case HOURS:
                return lastBound.plusHours(1);
            case DAYS:
                return lastBound.plusDays(1);
            case WEEKS:
                return lastBound.plusWeeks(1);
            case MONTHS:
                return lastBound.plusMonths(1);
            case YEARS:
                return lastBound.plusYears(1);
        }
        return lastBound;
    }

    @VisibleForTesting
    DateTime getStartingHighBound(DateTime lowBound, HistogramTimeUnit timeUnit) {
        switch (timeUnit) {
            case HOURS:
                return lowBound.plusHours(1);
            case DAYS:
                return lowBound.plusDays(1);
            case WEEKS:
                return lowBound.plusWeeks(1);
            case MONTHS:
                return lowBound.plusMonths(1);
            case YEARS:
                return lowBound.plusYears(1);
        }
        return lowBound;
    }

    @VisibleForTesting
    DateTime getStartingLowBound(DateTime dt, HistogramTimeUnit timeUnit) {
        switch (timeUnit) {
            case HOURS:
                return dt.hourOfDay().roundFloorCopy();
            case DAYS:
                return dt.dayOfMonth().roundFloorCopy();
            case WEEKS:
                return dt.weekOfWeekyear().roundFloorCopy();
            case MONTHS:
                return dt.monthOfYear().roundFloorCopy();
            case YEARS:
                return dt.year().roundFloorCopy();
        }
        return dt;
    }

    @VisibleForTesting
    void setDiskQuota(SetQuotaRequest request) throws TException {
        try {
            updateQuotasForLucene(request.getPath(), Long.MAX_VALUE, request.getValue());
        } catch (Exception e) {
            throw new TException(e);
        }
    }

    private void setStartAndEnd(final HistoricalDiskUsageRequest request, final javax.persistence.Query query) {
        // Request dates are epoch seconds, while the queries compare Instant parameters.
        final Instant start = new Instant(TimeUnit.SECONDS.toMillis(request.getStartDate()));
        query.setParameter("start", start);
        final Instant end = new Instant(TimeUnit.SECONDS.toMillis(request.getEndDate()));
        query.setParameter("end", end);
    }

    /**
     * Selects which history entity and which name property the generated queries use.
     */
    static enum Grouping {
        USER, GROUP, DIRECTORY
    }

    /**
     * @param grouping An argument of Grouping.USER or Grouping.GROUP produces a query that
     *                 selects, per sample date and user/group:
     *                 <p/>
     *                 SELECT
     *                 b.sample_date,
     *                 b.user/group,
     *                 SUM(b.raw_bytes),
     *                 SUM(b.bytes),
     *                 SUM(b.file_count)
     *                 FROM BEANCOUNTER_USER_GROUP_HISTORY b
     *                 WHERE
     *                 %s
     *                 AND b.hdfs_name = ?
     *                 GROUP BY
     *                 b.sample_date, b.user/group
     *                 ORDER BY
     *                 b.sample_date, b.user/group
     *                 <p/>
     *                 An argument of Grouping.DIRECTORY produces a query like:
     *                 <p/>
     *                 SELECT history.sample_date, directory.path, history.raw_bytes, history.bytes, history.file_count
     *                 FROM BEANCOUNTER_WATCHED_DIRECTORY_HISTORY history
     *                 INNER JOIN BEANCOUNTER_WATCHED_DIRECTORY directory
     *                 ON directory.id = history.watched_directory_id
     *                 WHERE
     *                 %s
     *                 AND directory.hdfs_name = ?
     *                 ORDER BY
     *                 history.sample_date, directory.path
     */
    private static String createQueryString(Grouping grouping) {
        // USER and GROUP differ only in the property name, the lowercased enum name user or group;
        // the %s is left for String.format, so the templates must contain no other percent sign.
        final String groupName = grouping.name().toLowerCase();
        switch (grouping) {
            case DIRECTORY:
                // Directory rows are not summed; each watched directory's history row is joined by
                // id and filtered by hdfsName.
                return
                        "SELECT history.sampleDate, directory.path, " +
                                "history.rawBytes, history.bytes, history.fileCount " +
                                "FROM " + BeancounterWatchedDirectoryHistory.class.getName() +
                                " history, " + BeancounterWatchedDirectory.class.getName() +
                                " directory " +
                                "WHERE %s " +
                                " AND directory.id = history.watchedDirectoryId " +
                                "  AND directory.hdfsName = :hdfsName " +
                                "ORDER BY history.sampleDate, directory.path";
            case USER:
            case GROUP:
                // Rows are summed per date and name, producing the five columns that
                // queryHistoricalDiskUsage checks for.
                return
                        "SELECT b.sampleDate, b." + groupName + ", SUM(b.rawBytes), " +
                                "SUM(b.bytes), SUM(b.fileCount) " +
                                "FROM " + BeancounterUserGroupHistory.class.getName() + " b " +
                                "WHERE %s  AND b.hdfsName = :hdfsName " +
                                "GROUP BY b.sampleDate, b." + groupName + " " +
                                "ORDER BY b.sampleDate, b." + groupName;
            default:
                throw new IllegalArgumentException("Unexpected arg: " + grouping);
        }
    }

    /**
     * @param grouping
     * @return If grouping = Grouping.USER or Grouping.GROUP, produces a query string like:
     * <p/>
     * SELECT b.sample_date FROM BEANCOUNTER_USER_GROUP_HISTORY b WHERE b.sample_date >= ?
     * AND b.sample_date <= ? AND b.hdfs_name = ? GROUP BY b.sample_date ORDER BY b.sample_date
     * <p/>
     * If grouping = Grouping.DIRECTORY, produces:
     * <p/>
     * SELECT h.sample_date FROM BEANCOUNTER_WATCHED_DIRECTORY_HISTORY h,
     * BEANCOUNTER_WATCHED_DIRECTORY d WHERE d.ID = h.WATCHED_DIRECTORY_ID AND h.sample_date >= ? AND
     * h.sample_date <= ? AND d.HDFS_NAME = ? GROUP BY h.sample_date ORDER BY h.sample_date
     */
    private static String createTimesliceQueryString(Grouping grouping) {
        // Both forms return each sample date once, in ascending order, between :start and :end
        // inclusive.
        switch (grouping) {
            case DIRECTORY:
                return "SELECT h.sampleDate " +
                        "FROM " + BeancounterWatchedDirectoryHistory.class.getName() + " h, " +
                        BeancounterWatchedDirectory.class.getName() + " d " +
                        "WHERE d.id = h.watchedDirectoryId " +
                        "AND h.sampleDate >= :start  " +
                        " AND h.sampleDate <= :end  " +
                        " AND d.hdfsName = :hdfsName " +
                        "GROUP BY h.sampleDate " +
                        "ORDER BY h.sampleDate";
            case USER:
            case GROUP:
                return "SELECT b.sampleDate " +
                        "FROM " + BeancounterUserGroupHistory.class.getName() + " b " +
                        "WHERE b.sampleDate >= :start  " +
                        " AND b.sampleDate <= :end  " +
                        " AND b.hdfsName = :hdfsName " +
                        "GROUP BY b.sampleDate " +
                        "ORDER BY b.sampleDate";
            default:
                throw new IllegalArgumentException("Unexpected grouping: " + grouping);
        }
    }

    /**
     * Historical disk usage report per user, group or watched directory, with one snapshot per
     * time slice of the requested time unit.
     */
    @Override
    public HistoricalDiskUsageResult getHistoricalDiskUsage2(HistoricalDiskUsageRequest request) throws TException {
        // The read runs in a transaction marked rollback-only, which is rolled back in finally and
        // the manager closed, so nothing is ever written.
        EntityManager em = this.entityManagerFactory.createEntityManager();
        try {
            EntityTransaction transaction = em.getTransaction();
            transaction.begin();
            transaction.setRollbackOnly();
            return queryHistoricalDiskUsage(em, request);
        } finally {
            final EntityTransaction transaction = em.getTransaction();
            if (transaction != null && transaction.isActive()) {
                transaction.rollback();
            }
            em.close();
        }
    }

    public void updateDiskUsageReportDatabase(String hdfsName) {
        // Without a loaded index every search comes back empty, which is no sign of removal.
        if (!indexInitialized) {
            return;
        }
        // Paths active in the database but absent from the index are deactivated; for example, if
        // the database holds /a and /b and the index finds only /a, then /b is set inactive.
        final List<BeancounterWatchedDirectory> activeWatchedDirectories = findActiveWatchedDirectories(hdfsName);
        if (activeWatchedDirectories.isEmpty()) {
            return; // everything is good
        }
        // Searched in batches of MAX_CLAUSE_COUNT paths; a batch whose query fails contributes no
        // results for its paths.
        final List<FileSearchResult> fileSearchResults = searchForSpecificWatchedDirectories(activeWatchedDirectories);
        final Set<String> activeWatchedDirectoryPathsInIndex =
                fileSearchResults.stream().map(result -> result.path).collect(Collectors.toSet());
        final Set<String> activeWatchedDirectoryPathsInDatabase =
                activeWatchedDirectories.stream().map(watchedDir -> watchedDir.getPath()).collect(Collectors.toSet());

        final Set<String> directoriesToDeactivate =
                Sets.difference(activeWatchedDirectoryPathsInDatabase, activeWatchedDirectoryPathsInIndex);
        if (directoriesToDeactivate.isEmpty()) {
            return; // everything is good
        }
        LOG.info("These directories were removed from hdfs, but they are still watched, these won't appear in Current Directory Usage report and Historical Directory Usage information won't be generated: \n" +
                directoriesToDeactivate.stream().collect(Collectors.joining("\n")));
        // Failures are logged inside setWatchedDirectoryActiveStatus; its boolean result is not
        // used here.
        setWatchedDirectoryActiveStatus(hdfsName, directoriesToDeactivate, !ACTIVATE);
    }

    /**
     * Returns the active watched directories of the given HDFS from the database.
     *
     * @return list of active watched directories
     */
    private List<BeancounterWatchedDirectory> findActiveWatchedDirectories(String hdfsName) {
        // Read-only: the transaction is marked rollback-only and rolled back in finally.
        final List<BeancounterWatchedDirectory> result = Lists.newArrayList();
        EntityManager em = null;
        try {
            em = this.entityManagerFactory.createEntityManager();
            final EntityTransaction transaction = em.getTransaction();
            transaction.begin();
            transaction.setRollbackOnly();

            final TypedQuery<BeancounterWatchedDirectory> all = em.createQuery(
                    "SELECT d FROM " + BeancounterWatchedDirectory.class.getName() + " d WHERE " +
                            "d.active = 1 AND d.hdfsName = :hdfsName",
                    BeancounterWatchedDirectory.class);
            all.setParameter("hdfsName", hdfsName);

            result.addAll(all.getResultList());
            return result;
        } finally {
            if (em != null) {
                final EntityTransaction transaction = em.getTransaction();
                if (transaction != null && transaction.isActive()) {
                    transaction.rollback();
                }
                em.close();
            }
        }
    }

    private boolean setWatchedDirectoryActiveStatus(String hdfsName, Set<String> paths, boolean activate) {
        if (paths.isEmpty()) {
            return true;
        }
        // Only rows currently in the opposite state are changed, so reactivating an active path or
        // deactivating an inactive one updates no row.
        final short fromActiveStatus = (short) (activate ? 0 : 1);
        final short toActiveStatus = (short) (activate ? 1 : 0);
        EntityManager em = null;
        try {
            em = this.entityManagerFactory.createEntityManager();
            final EntityTransaction transaction = em.getTransaction();
            transaction.begin();

            final CriteriaBuilder cb = em.getCriteriaBuilder();
            final CriteriaUpdate<BeancounterWatchedDirectory> update = cb.createCriteriaUpdate(BeancounterWatchedDirectory.class);
            final Root<BeancounterWatchedDirectory> root = update.from(BeancounterWatchedDirectory.class);
            final Predicate hdfsNameIs = cb.equal(root.get("hdfsName"), hdfsName);
            final Predicate activeIsFromStatus = cb.equal(root.get("active"), fromActiveStatus);
            // One bulk update covers all paths, restricted to this hdfsName.
            update.set("active", toActiveStatus).where(root.get("path")
                            .in(paths),
                    hdfsNameIs, activeIsFromStatus);
            // The row count is compared with the number of distinct paths; deactivating /a and /b
            // when only /a is active updates 1 row and returns false, although the change to /a is
            // committed.
            int rowCount = em.createQuery(update).executeUpdate();
            transaction.commit();
            if (rowCount != paths.size()) {
                LOG.warn(String.format("There were %d update instead of %d during watched " +
                        "directory active status change.", rowCount, paths.size()));
                return false;
            }
            return true;
        } catch (Throwable t) {
            LOG.error("There was an error during watched directory active status change: ", t);
            return false;
        } finally {
            if (em != null) {
                final EntityTransaction transaction = em.getTransaction();
                if (transaction != null && transaction.isActive()) {
                    transaction.rollback();
                }
                em.close();
            }
        }
    }

    /**
     * Lists the active watched directories of the given HDFS, optionally only those under the
     * given parent path, together with their search results. Watched directories missing from
     * the index get a result that only holds the path.
     */
    @Override
    public ListWatchedDirectoriesResult listWatchedDirectories(ListWatchedDirectoriesRequest request) {
        EntityManager em = null;
        try {
            em = this.entityManagerFactory.createEntityManager();
            final EntityTransaction transaction = em.getTransaction();
            transaction.begin();
            transaction.setRollbackOnly();

            final String hdfsName = request.getHdfsName();
            final String parent = request.getParentPath();
            // Database reads run in a rollback-only transaction; the returned list order follows a
            // HashMap and is not defined.
            final Map<String, WatchedDirAndSearchResult> resultsByName =
                    searchForWatchedDirectories(em, hdfsName, parent);
            final Map<String, FileSearchResult> luceneResultsByName = Maps.newHashMap();
            for (Map.Entry<String, WatchedDirAndSearchResult> e : resultsByName.entrySet()) {
                luceneResultsByName.put(e.getKey(), e.getValue().result);
            }
            final ListWatchedDirectoriesResult res = new ListWatchedDirectoriesResult();
            res.setHdfsName(hdfsName);
            res.setWatchedDirectories(Lists.newArrayList(luceneResultsByName.values()));
            res.setIndexTimestamp(lastIndexTime.getMillis());
            return res;
        } finally {
            if (em != null) {
                final EntityTransaction transaction = em.getTransaction();
                if (transaction != null && transaction.isActive()) {
                    transaction.rollback();
                }
                em.close();
            }
        }
    }

    /**
     * Pairs a watched directory's database row with its index result, or with a result holding
     * only the path when the index lacks it.
     */
    static class WatchedDirAndSearchResult {
        BeancounterWatchedDirectory watchedDirectory;
        FileSearchResult result;

        public WatchedDirAndSearchResult(final BeancounterWatchedDirectory watchedDirectory,
                                         final FileSearchResult fsr) {
            this.result = fsr;
            this.watchedDirectory = watchedDirectory;
        }
    }

    /**
     * Searches for input watched directories and returns the results in a List. The list may not be
     * complete (e.g. one or more lucene queries missing).
     */
    private List<FileSearchResult> searchForWatchedDirsInRange(final List<BeancounterWatchedDirectory> watchedDirs,
                                                               int start, int end) {
        // Each path becomes an exact PATH term in a SHOULD clause, so a document matches when it
        // has any one of the paths.
        final BooleanQuery fullQuery = new BooleanQuery();
        // Clips the range to the list, so the last batch may be shorter; a start at or past the
        // end leaves the query empty and no search runs.
        end = Math.min(end, watchedDirs.size());
        for (int i = start; i < end; ++i) {
            final BeancounterWatchedDirectory watchedDir = watchedDirs.get(i);
            final String path = watchedDir.getPath();
            BooleanClause clause = new BooleanClause(parseStringQuery(FileSearchType.PATH, path, false),
                    Occur.SHOULD);
            fullQuery.add(clause);
        }
        List<FileSearchResult> luceneResults = Collections.emptyList();
        if (!fullQuery.clauses().isEmpty()) {
            try {
                final Document[] docs = performQuery(fullQuery);
                luceneResults = convertDocumentsToResults(docs);
            } catch (HeadlampOperationException e) {
                LOG.error("Error performing query: " + fullQuery, e);
            }
        }
        return luceneResults;
    }

    /**
     * Searches for input watched directories and returns the results in a List. The list is
     * collected from one or more Lucene queries.
     * The list should contain all input watched directories or less, (it contains search results,
     * and there is no result for non-existent directories).
     */
    private List<FileSearchResult> searchForSpecificWatchedDirectories(final List<BeancounterWatchedDirectory> watchedDirs) {
        // Example: 2500 directories run as three queries over indexes 0 to 1023, 1024 to 2047 and
        // 2048 to 2499, each within the clause limit set in the static block.
        final List<FileSearchResult> combinedResults = Lists.newArrayListWithCapacity(watchedDirs.size());
        final int maxLen = watchedDirs.size();
        for (int i = 0; i < maxLen; i += MAX_CLAUSE_COUNT) {
            combinedResults.addAll(searchForWatchedDirsInRange(watchedDirs, i, i + MAX_CLAUSE_COUNT));
        }
        return combinedResults;
    }

    /**
     * Maps each active watched path of the HDFS, optionally only those below parent, to its
     * database row and index result.
     */
    Map<String, WatchedDirAndSearchResult> searchForWatchedDirectories(EntityManager em,
                                                                       final String hdfsName,
                                                                       final String parent) {
        String parentClause = "";
        if (parent != null) {
            // The parent filter is bound as "parent/%" ("/%" for the root), so only paths strictly
            // below the parent match and the parent itself is excluded.
            parentClause += " AND d.path LIKE :parent";
        }
        final TypedQuery<BeancounterWatchedDirectory> all = em.createQuery(
                "SELECT d FROM " + BeancounterWatchedDirectory.class.getName() + " d WHERE " +
                        "d.active = 1 AND d.hdfsName = :hdfsName" + parentClause,
                BeancounterWatchedDirectory.class);
        all.setParameter("hdfsName", hdfsName);
        if (parent != null) {
            all.setParameter("parent", childPathPrefix(parent) + "%");
        }

        // Paths are the keys; if two rows share a path, the later one wins.
        final Map<String, BeancounterWatchedDirectory> dbPaths = Maps.newHashMap();
        final List<BeancounterWatchedDirectory> watchedDirs = all.getResultList();
        for (BeancounterWatchedDirectory watchedDir : watchedDirs) {
            dbPaths.put(watchedDir.getPath(), watchedDir);
        }

        final List<FileSearchResult> luceneResults = searchForSpecificWatchedDirectories(watchedDirs);
        final Map<String, WatchedDirAndSearchResult> luceneResultsByName = Maps.newHashMap();
        for (FileSearchResult fsr : luceneResults) {
            luceneResultsByName.put(fsr.getPath(),
                    new WatchedDirAndSearchResult(dbPaths.get(fsr.getPath()), fsr));
        }
        // Index hits without a matching active database row are dropped with a warning; the key
        // set is copied first because removing from the map while iterating a live view over its
        // keys would fail.
        for (String path : Sets.difference(Sets.newHashSet(luceneResultsByName.keySet()), dbPaths.keySet())) {
            LOG.warn("Unexpected search result: " + path);
            luceneResultsByName.remove(path);
        }
        for (String path : Sets.difference(dbPaths.keySet(), luceneResultsByName.keySet())) {
            // quasi-dummy search results if the path specified by the user doesn't exist (yet?)
            // so it's still possible to remove the watched directory
            final FileSearchResult synthetic = new FileSearchResult();
            synthetic.setPath(path);
            luceneResultsByName.put(path, new WatchedDirAndSearchResult(dbPaths.get(path), synthetic));
        }
        return luceneResultsByName;
    }

    /**
     * Idempotent - removing non-existent watched directories won't throw exceptions.
     */
    @Override
    public RemoveWatchedDirectoriesResult removeWatchedDirectories(RemoveWatchedDirectoriesRequest request) {
        // Duplicates collapse in the set, so the success check compares against distinct paths; a
        // path that is not currently active makes the result false without an error.
        final Set<String> paths = Sets.newHashSet(request.getDirectoriesToRemove());
        final RemoveWatchedDirectoriesResult ret = new RemoveWatchedDirectoriesResult();
        ret.setSuccess(setWatchedDirectoryActiveStatus(request.getHdfsName(), paths, !ACTIVATE));
        return ret;
    }

    /**
     * Idempotent - Adding same directory multiple times won't throw exceptions.
     */
    @Override
    public AddWatchedDirectoriesResult addWatchedDirectories(AddWatchedDirectoriesRequest request) {
        EntityManager em = null;
        final Set<String> directoryPathsToAdd = Sets.newHashSet(request.getDirectoriesToAdd());
        final Set<String> pathsWithInactiveDatabaseEntry = Sets.newHashSet();
        // At least one path is required.
        Preconditions.checkArgument(request.getDirectoriesToAddSize() > 0);
        try {
            em = entityManagerFactory.createEntityManager();
            em.getTransaction().begin();
            final String hdfsName = request.getHdfsName();
            // Paths already present for this HDFS, active or not, are not inserted again; the
            // inactive ones are remembered for reactivation.
            final List<BeancounterWatchedDirectory> queryResults =
                    findWatchedDirectoriesByPath(em, hdfsName, directoryPathsToAdd);

            for (BeancounterWatchedDirectory bwd : queryResults) {
                // The query filters by hdfsName, so every returned row belongs to it.
                Preconditions.checkState(bwd.getHdfsName().equals(hdfsName));
                directoryPathsToAdd.remove(bwd.getPath());
                if (bwd.getActive() == 0) {
                    pathsWithInactiveDatabaseEntry.add(bwd.getPath());
                }
            }

            // Only paths that have no row at all are persisted, as new active rows.
            for (final String path : directoryPathsToAdd) {
                final BeancounterWatchedDirectory bwd = new BeancounterWatchedDirectory();
                bwd.setHdfsName(hdfsName);
                bwd.setPath(path);
                bwd.setActive((short) 1);
                em.persist(bwd);
            }
            // Inserts are committed before reactivation, which uses its own entity manager and
            // transaction; its boolean result is not used here.
            em.getTransaction().commit();
            setWatchedDirectoryActiveStatus(hdfsName, pathsWithInactiveDatabaseEntry, ACTIVATE);
            final AddWatchedDirectoriesResult ret = new AddWatchedDirectoriesResult();
            ret.setSuccess(true);
            return ret;
        } finally {
            if (em != null) {
                // Rolls back only when commit was never reached, such as when the query or a
                // persist throws.
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                em.close();
            }
        }
    }

    private List<BeancounterWatchedDirectory> findWatchedDirectoriesByPath(EntityManager em,
                                                                           String hdfsName,
                                                                           Set<String> paths) {
        // The whole set is bound to the IN parameter, so all existing rows for these paths come
        // back in one query.
        final TypedQuery<BeancounterWatchedDirectory> query = em.createQuery(
                "SELECT b FROM BeancounterWatchedDirectory b WHERE b.hdfsName = :hdfsName " +
                        "AND b.path IN (:paths)", BeancounterWatchedDirectory.class);
        query.setParameter("hdfsName", hdfsName);
        query.setParameter("paths", paths);
        return query.getResultList();
    }

    /**
     * Deprecated methods.
     */
    @Deprecated
    @Override
    public List<FileSearchResult>
    fileSearch(List<QueryTerm> queryTermList) throws TException {
        // Each deprecated call fails with an unchecked UnsupportedOperationException rather than a
        // TException.
        throw new UnsupportedOperationException("Used a deprecated Headlamp API");
    }

    @Deprecated
    @Override
    public List<FileSearchResult>
    multiFileSearch(List<List<QueryTerm>> queryTermList) throws TException {
        throw new UnsupportedOperationException("Used a deprecated Headlamp API");
    }

    @Deprecated
    @Override
    public void setDiskspaceQuota(String path, long value) throws TException {
        throw new UnsupportedOperationException("Used a deprecated Headlamp API");
    }

    @Deprecated
    @Override
    public void setNamespaceQuota(String path, long value) throws TException {
        throw new UnsupportedOperationException("Used a deprecated Headlamp API");
    }

    @Deprecated
    @Override
    public SummaryMap getPerUserGroupPairSummary() throws TException {
        throw new UnsupportedOperationException("Used a deprecated Headlamp API");
    }

    @Deprecated
    @Override
    public TimeHistograms getTimeHistograms() throws TException {
        throw new UnsupportedOperationException("Used a deprecated Headlamp API");
    }

}
