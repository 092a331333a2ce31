package com.wellerix.headlamp;

import com.wellerix.headlamp.api.FileSearchType;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.server.namenode.TransferFsImageAdapter;
import org.apache.hadoop.hdfs.tools.offlineImageViewer.OfflineImageViewer;
import org.apache.hadoop.security.Krb5AndCertsSslSocketConnector;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class builds and maintains the index for use by the search service.
 * Periodically, it does the following: 
 * 1. Fetch an fsimage from the name node 
 * 2. Create an index based on the fsimage
 * 3. Start (or restart) the search service with the new index data
 */
public class IndexBuilder extends Thread {
  private static final Logger LOG =
    LoggerFactory.getLogger(IndexBuilder.class);
  private static final int SLEEP_LENGTH_ON_FAILURE = 300;

  private int nameNodePort;
  private String nameNodeHost;
  private int updateFrequency;
  private Configuration conf;

  private File fsImage;
  private File index;
  private File tempFsImage;
  private File tempIndex;
  private File aggregates;
  private File tempAggregates;
  
  private String fsName;
  private String fileid;
  /**
   * This array holds tempFsImage, so the download in fetchFsImage writes into the temp file and
   * never touches the live fsimage.
   */
  private File[] fsImages = new File[1];

  private HeadlampServiceImpl searchService;

  static {
    //
    // adds the default resources
    //
    Configuration.addDefaultResource("hdfs-default.xml");
    Configuration.addDefaultResource("hdfs-site.xml");
  }

  private static final String HUE_HEADLAMP_KERBEROS_KEYTAB_FILE =
      "hue.headlamp.kerberos.keytab.file";
  private static final String HUE_HEADLAMP_KERBEROS_PRINCIPAL =
      "hue.headlamp.kerberos.principal";


  /**
   * Creates a new IndexBuilder
   * 
   * @param namenodeHost The HDFS namenode to fetch fsimages from
   * @param namenodePort The port on which the namenode is listening for
   *          requests
   * @param scratchDirectory The directory in which to create intermediate
   *          products
   * @param updateFrequency The frequency (in seconds) at which new fsimages
   *          should be fetched
   */
  public IndexBuilder(String namenodeHost, int namenodePort,
    String scratchDirectory, int updateFrequency,
    HeadlampServiceImpl searchService, Configuration conf) {
    nameNodeHost = namenodeHost;
    nameNodePort = namenodePort;
    this.updateFrequency = updateFrequency;

    this.conf = conf;

    fsImage = new File(scratchDirectory, "fsimage");
    tempFsImage = new File(scratchDirectory, "fsimage.tmp");
    index = new File(scratchDirectory, "index");
    tempIndex = new File(scratchDirectory, "index.tmp");
    aggregates = new File(scratchDirectory, "aggregates");
    tempAggregates = new File(scratchDirectory, "aggregates.tmp");

    this.searchService = searchService;

    // The cipher suite is set as a system property before login. It therefore applies to every
    // HTTPS connection this JVM opens, including the image fetch.
    System.setProperty("https.cipherSuites", Krb5AndCertsSslSocketConnector.KRB5_CIPHER_SUITES.get(0));
    LOG.debug("Using cipher " + Krb5AndCertsSslSocketConnector.KRB5_CIPHER_SUITES.get(0));
    try {
      SecurityUtil.login(conf, HUE_HEADLAMP_KERBEROS_KEYTAB_FILE, 
        HUE_HEADLAMP_KERBEROS_PRINCIPAL, null);
    } catch (IOException ex) {
      LOG.error("Error logging in as principal: " + HUE_HEADLAMP_KERBEROS_PRINCIPAL + 
        " with keytab: " + HUE_HEADLAMP_KERBEROS_KEYTAB_FILE);
      // A failed Kerberos login aborts construction, so no builder thread exists without
      // credentials.
      throw new RuntimeException(ex);
    }

    fsName = nameNodeHost + ":" + nameNodePort;
    // This is the query string passed with the image transfer request to select the fsimage.
    fileid = "getimage=1";
    fsImages[0] = tempFsImage;
  }
  
  /**
   * Periodically fetches and indexes a new fsimage.
   */
  public void run() {
    while (true) {
      int sleepLength = updateFrequency;
      LOG.info("----------------------------------");
      final long lastMod = fsImage.lastModified();
      final long currentTime = System.currentTimeMillis();
      LOG.info("FS image last fetched: " + lastMod);
      try {
        
        /*
         * If either the index or the aggregates don't exist, our data is stale.
         * If the file is older than the update frequency, it is stale.
         */
        if (!index.exists() || !aggregates.exists()
          || lastMod < currentTime - (updateFrequency * 1000)) {
          LOG.info("FS image out of date. Fetching a new one");
          reindex(true);
        } 
        else if (index.exists() && aggregates.exists()) {
          LOG.info("Starting up search service");
          searchService.setData(index, aggregates, true);
        }
      } catch (Throwable e) {
        LOG.error("Index build failed", e);
        // After any failure the loop retries after 300 seconds instead of waiting a full update
        // period.
        sleepLength = SLEEP_LENGTH_ON_FAILURE;
      } 
      finally {
        LOG.info("Sleeping for " + sleepLength + " seconds");
        LOG.info("----------------------------------");
        try {
          // An interrupt only shortens this sleep; the loop keeps running.
          Thread.sleep(sleepLength * 1000);
        } catch (InterruptedException e1) {
          LOG.error("Interrupted while sleeping");
        }
      }
    }
  }

  /**
   * Fetches, indexes, summarizes a new fsimage.
   */
  public synchronized void reindex(boolean mergeExistingQuotas)
  throws Throwable {
    try {
      this.fetchFsImage();
    } catch (MalformedURLException e) {
      LOG.error("Failed to fetch new FS image ", e);
      throw e;
    } catch (IOException e) {
      LOG.error("Failed to fetch new FS image", e);
      throw e;
    }

    LOG.info("Current FS image size: " + fsImage.length());
    LOG.info("New FS image size: " + tempFsImage.length());
    // Equal lengths do not prove the images are identical, so the rebuild proceeds anyway.
    if (tempFsImage.length() == fsImage.length()) {
      LOG.warn("FS image file length is same as last fetch."
             +" Reindexing anyway.");
    }
    try {
      LOG.info("Building index in "
            + tempIndex.getAbsolutePath()
            + " based on " + tempFsImage.getAbsolutePath());
      try {
        buildIndex();
      } catch (Throwable e) {
        // building the index failed; delete partial index products.
        FileUtils.forceDelete(tempIndex);
        throw e;
      }
      try {
        LOG.info("Temporarily shutting down search service");
        // The service must release the live files before swapFiles deletes and replaces them.
        searchService.shutdown();
        LOG.info("Swapping index and FS image files");
        swapFiles();
      } finally {
        try {
          LOG.info("Starting up search service");
          // This runs in finally so the service restarts even if the swap fails partway, using
          // whatever files are then in place.
          searchService.setData(index, aggregates, mergeExistingQuotas);
        } catch (IOException e) {
          LOG.error("Error starting search service", e);
          throw e;
        }
      }
    } catch (IOException e) {
      LOG.error("Failed to create new index", e);
      throw e;
    }
  }

  /**
   * Fetches the fsimage from the namenode.
   */
  private void fetchFsImage() throws MalformedURLException, IOException {
    LOG.info("Fetching fsimage from " + nameNodeHost + ":"
        + nameNodePort);
    LOG.info("Writing fsimage to "
            + tempFsImage.getAbsolutePath());
    try {
      // The login is refreshed from the keytab before each fetch, because this thread runs
      // indefinitely and its ticket can expire between fetches.
      UserGroupInformation.getCurrentUser().reloginFromKeytab();
      UserGroupInformation.getCurrentUser().doAs(new PrivilegedExceptionAction<Void>() {
        public Void run() throws Exception {
          TransferFsImageAdapter.getFileClient(
            fsName, fileid, fsImages);
          LOG.info("Downloaded file " + tempFsImage.getAbsolutePath()
		  + " is of size " + tempFsImage.length() + " bytes.");
          return null;
        }
      });
    } catch (InterruptedException ex) {
      LOG.error("Error fetching fsimage");
      throw new RuntimeException(ex);
    }
  }

  /**
   * First builds a lucene index based on the fsimage, then summarizes that
   * index by directory for easy retrieval.
   */
  private void buildIndex() throws IOException {
    OfflineImageViewer v =
      new OfflineImageViewer(tempFsImage.getAbsolutePath(),
        new LuceneImageVisitor(tempIndex.getAbsolutePath(), tempAggregates),
        false);
    v.go();
    computePerDirectoryAggregates();
  }

  /**
   * Computed per directory aggregates that can only be computed after initial
   * index build.
   */
  private void computePerDirectoryAggregates() throws IOException {
    // The searcher reads the index while the writer updates it. Documents fetched by the searcher
    // therefore reflect the index as it was first opened, before these updates.
    Directory searchIndex = FSDirectory.open(tempIndex);
    IndexSearcher iSearcher = new IndexSearcher(searchIndex);

    IndexWriter iWriter = LuceneHelper.createIndexWriter(searchIndex, false);
    try {

    // Documents are sorted by path in descending string order, so every entry under a directory
    // comes before the directory itself. For example, "/a/b/c" sorts before "/a/b", which sorts
    // before "/a". The loop relies on this order to finish a directory's totals before it reaches
    // that directory.
    ScoreDoc[] docs =
      iSearcher.search(
        new MatchAllDocsQuery(),
        null,
        Integer.MAX_VALUE,
        new Sort(
          new SortField(
            LuceneHelper.getFileSearchType(FileSearchType.PATH),
            SortField.STRING, true)
        )
      ).scoreDocs;

    // Running totals are kept per path depth, so paths deeper than 999 levels would index past the
    // end of these arrays.
    final int indexLength = 1000;

    long[] atimeIndex = new long[indexLength];
    long[] rawSizeIndex = new long[indexLength];
    long[] fileCountIndex = new long[indexLength];
    long[] sizeIndex = new long[indexLength];

    int lastDepth = -1;
    String lastPath = "";
    for (int i = 0; i < docs.length; i++) {
       Document doc = iSearcher.doc(docs[i].doc);
       String path = doc.get(LuceneHelper.getFileSearchType(FileSearchType.PATH));
       final int currentDepth = new Path(path).depth();
       final long currentAtime =
         Long.parseLong(doc.get(LuceneHelper.getFileSearchType(FileSearchType.ATIME)));
       final long currentFilesize =
         Long.parseLong(doc.get(LuceneHelper.getFileSearchType(FileSearchType.SIZE)));
       final long currentRawFilesize =
         Long.parseLong(doc.get(LuceneHelper.getFileSearchType(FileSearchType.RAW_SIZE)));

       final long currentFileCount = 
         Long.parseLong(doc.get(LuceneHelper.getFileSearchType(FileSearchType.FILECOUNT)));
  
       //When we detect a directory depth is moving up, we know we have
       //processed all of the 'children' of the current directory.
       if (currentDepth < lastDepth) {
         String directoryPath = new Path(lastPath).getParent().toString();
         Term searchTerm = new Term(
           LuceneHelper.getFileSearchType(FileSearchType.PATH),  
           directoryPath);

         // This takes the first hit without checking, so the parent path must exist as a document
         // in the index.
         Document directory = iSearcher.doc(
           iSearcher.search(
             new TermQuery(searchTerm), 1
           ).scoreDocs[0].doc
         );

         if(!IndexedFile.isDir(
           Integer.parseInt(directory.get("MODE")))) {
           LOG.error(path + " IS NOT A DIRECTORY!");
         }

         //Set the directory's aggregate information
         try {
           LuceneHelper.setNumericFieldOnDocument(
             directory, 
             LuceneHelper.getFileSearchType(FileSearchType.ATIME), 
             atimeIndex[lastDepth]
           );

           LuceneHelper.setNumericFieldOnDocument(
             directory, 
             LuceneHelper.getFileSearchType(FileSearchType.RAW_SIZE), 
             rawSizeIndex[lastDepth]
           );

           LuceneHelper.setNumericFieldOnDocument(
             directory, 
             LuceneHelper.getFileSearchType(FileSearchType.FILECOUNT), 
             fileCountIndex[lastDepth]
           );

           LuceneHelper.setNumericFieldOnDocument(
             directory, 
             LuceneHelper.getFileSearchType(FileSearchType.SIZE), 
             sizeIndex[lastDepth]
           );
         } catch (IOException ex) {
           LOG.error(ex.getMessage());
         }

         //Update with new values
         iWriter.updateDocument(
           searchTerm,
           directory
         );

         //Add this information to the next level up
         if (atimeIndex[currentDepth] < atimeIndex[lastDepth]) {
           atimeIndex[currentDepth] = atimeIndex[lastDepth];
         }
         
         rawSizeIndex[currentDepth] += rawSizeIndex[lastDepth];
         sizeIndex[currentDepth] += sizeIndex[lastDepth];
         fileCountIndex[currentDepth] += fileCountIndex[lastDepth];

         //Clear the children index
         atimeIndex[lastDepth] = 0L;
         rawSizeIndex[lastDepth] = 0L;
         fileCountIndex[lastDepth] = 0L;
         sizeIndex[lastDepth] = 0L;
       }

       // Only non-directories add their own values here. A directory's totals come only from its
       // children, through the depth-drop step above.
       if (!IndexedFile.isDir(
           Integer.parseInt(
             doc.get(LuceneHelper.getFileSearchType(FileSearchType.MODE))
           ))) {
         //For files we just include the file info.
         if (atimeIndex[currentDepth] < currentAtime) {
           atimeIndex[currentDepth] = currentAtime;
         }

         rawSizeIndex[currentDepth] += currentRawFilesize; 
         sizeIndex[currentDepth] += currentFilesize; 
         fileCountIndex[currentDepth] += currentFileCount; 
       }
      
       lastDepth = currentDepth;
       lastPath = path;
    }

    } finally {
      // Closing the writer commits the directory updates into tempIndex before it is swapped in;
      // on a failure, closing releases the writer's lock and files for the next attempt.
      iSearcher.close();
      iWriter.close();
      searchIndex.close();
    }
  }

  /**
   * Replaces the old index and fsimage with updated copies.
   */
  private void swapFiles() throws IOException {
    replaceFile("FS Image", fsImage, tempFsImage);
    replaceFile("Index", index, tempIndex);
    replaceFile("Aggregate Summary", aggregates, tempAggregates);
  }

  /**
   * Between the delete and the move, the old file is absent. A failure in the move leaves neither
   * the old nor the new copy at oldFile.
   */
  private void replaceFile(String name, File oldFile, File newFile) throws IOException {
    if (oldFile.exists()) {
      LOG.info(String.format("Deleting old %s (%s)", name, oldFile));
      FileUtils.forceDelete(oldFile);
    }
    LOG.info(String.format("Moving new %s in place.", name));
    // The index is a directory while the fsimage and aggregates are plain files, so each needs a
    // different move call.
    if (newFile.isDirectory()) {
      FileUtils.moveDirectory(newFile, oldFile);
     
    } else {
      FileUtils.moveFile(newFile, oldFile);
    }
  }
}
