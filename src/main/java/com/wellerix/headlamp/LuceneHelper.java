/*
 * Holds the index field names and the factory helpers for a Lucene index of file metadata. String
 * fields are stored as single untokenized terms through a KeywordAnalyzer, and numeric fields as
 * stored trie-encoded NumericFields. Writers come single-threaded or concurrent, and each takes
 * RAM buffer and merge factor settings that apply only when positive. The document helpers parse
 * stored string values and add them back as numeric fields: one helper covers all numeric fields
 * plus a newly set value, and the other covers only the fields left out of incremental updates.
 * MODE and REPLICATION are written as ints and every other numeric field as a long.
 */
package com.wellerix.headlamp;

import com.wellerix.headlamp.api.FileSearchType;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.LockObtainFailedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneHelper {

  private static final Logger LOG = LoggerFactory.getLogger(LuceneHelper.class);

  /*
   *  List of fields supported as ints or longs
   */
  public final static List<String> numericFields = 
      Arrays.asList("MODE", "RAW_SIZE", "MTIME", "ATIME", 
          "DSQUOTA", "NSQUOTA", "REPLICATION",
          "FILECOUNT", "SIZE");

  /*
   *  List of numeric fields that are not updated, only on reIndex
   */
  public final static List<String> numericFieldsNotUpdated = 
      Arrays.asList("MODE", "MTIME", "ATIME", "DSQUOTA", "NSQUOTA",
          "REPLICATION");

  /*
   *  List of string fields
   */
  public final static List<String> stringFields =
      Arrays.asList("FILENAME", "OWNER", "GROUP", "PATH", "PARENT");

  /*
   * Group property of the file
   */
  public static final String groupField = "GROUP";
  /*
   * Whether the GROUP has read access to the file
   */
  public static final String groupReadableField = "GROUP_READABLE";
  /*
   * Whether the GROUP has writeable access to the file
   */
  public static final String groupWriteableField = "GROUP_WRITEABLE";
  /*
   * Owner property of the file
   */
  public static final String ownerField = "OWNER";
  /*
   *  What file hierarchy to filter files from
   */
  public static final String lineageField = "LINEAGE";
  /*
   * Whether the OTHERS have read access to the file
   */
  public static final String othersReadableField = "OTHERS_READABLE";
  /*
   * Whether the OTHERS have writeable access to the file
   */
  public static final String othersWriteableField = "OTHERS_WRITEABLE";
  /*
   * Whether the file is a directory or not
   */
  public static final String isDirField = "IS_DIR";

  /**
   * Maps each quota kind to its index field name; otherField gives the opposite kind, so NAMESPACE
   * yields DISKSPACE and DISKSPACE yields NAMESPACE.
   */
  public enum QuotaField {	  
    NAMESPACE("NSQUOTA"), DISKSPACE("DSQUOTA");
	    
	public final String name;
	private QuotaField(String name) {
	  this.name = name;
	}
	
	public QuotaField otherField() {
      return this == DISKSPACE ? NAMESPACE : DISKSPACE;
    }
  }

  /**
   * Used for {@link #groupReadableField}, {@link #groupWriteableField},
   * {@link #othersReadableField}, {@link #othersWriteableField}.
   * Indicate that the object has certain read/write
   * permission, depending on what field is set to it.
   */
  public static final String permissionFieldYesValue = "true";
  /**
   * Same as above, but indicates that the object
   * does not have this permission.
   */
  public static final String permissionFieldNoValue = "false";

  /**
   * Used for {@link #isDirField}
   */
  public static final String isDirFieldYesValue = "true";
  /**
   * Used for {@link #isDirField}
   */
  public static final String isDirFieldNoValue = "false";

  public static final int DIR_MODE_START = 16384;
  public static final int DIR_MODE_END = 20479;

  /**
   * Matches any value from 0 inclusive with no upper bound, using long precision, so every
   * non-negative value of the field matches.
   */
  public static Query createRangeQuery(String fieldName) {
    return NumericRangeQuery.newLongRange(fieldName, 0L, null, true, false);
  }

  public static IndexWriter createSingleThreadedIndexWriter(Directory searchIndex,
      boolean create, int luceneRamBufferSize, int luceneMergeFactor) 
          throws CorruptIndexException, LockObtainFailedException,
          IOException {
    // KeywordAnalyzer keeps each value as one token, and UNLIMITED keeps every token. With create
    // true Lucene starts a new index over any existing one; with false it opens the existing
    // index.
    IndexWriter iWriter = new IndexWriter(searchIndex, 
        new KeywordAnalyzer(), create, IndexWriter.MaxFieldLength.UNLIMITED);
    // Zero or negative values leave Lucene's defaults in place; the two-argument overload passes
    // -1 for both settings to get exactly that.
    if (luceneRamBufferSize > 0) {
      iWriter.setRAMBufferSizeMB(luceneRamBufferSize);
    }
    if (luceneMergeFactor > 0) {
      iWriter.setMergeFactor(luceneMergeFactor);
    }
    return iWriter;
  }
  
  public static IndexWriter createSingleThreadedIndexWriter(Directory searchIndex,
      boolean create) throws CorruptIndexException, LockObtainFailedException,
      IOException {
    return createSingleThreadedIndexWriter(
        searchIndex, create, -1, -1);
  }
  
  public static ConcurrentIndexWriter createIndexWriter(Directory searchIndex, boolean create,
      int numThreads, int maxQueueSize, int luceneRamBufferSize, int luceneMergeFactor) 
          throws CorruptIndexException, LockObtainFailedException, IOException {
    // Uses the same analyzer and unlimited field length as the single-threaded writer, adding a
    // thread count and queue size.
    return new ConcurrentIndexWriter(searchIndex, 
        new KeywordAnalyzer(), create, 
        numThreads, maxQueueSize, luceneRamBufferSize, luceneMergeFactor,
        IndexWriter.MaxFieldLength.UNLIMITED);
  }

  public static Field createField(String fieldName, String value) {
    // Stored and indexed as one exact term without norms or term vectors. Frequencies and
    // positions are also dropped, so the field supports exact term matches but not phrase or
    // scoring-by-frequency queries.
    Field f = new Field(fieldName, value,
        Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS, 
        Field.TermVector.NO);
    f.setOmitTermFreqAndPositions(true);
    return f;
  }

  public static Field createField(String fieldName) {
    return createField(fieldName, "");
  }

  /**
   * When index is false the value is only stored: it can be read back from a hit but cannot be
   * searched or range-queried.
   */
  public static NumericField createNumericField(String fieldName,
      boolean index) {
    NumericField f = new NumericField(fieldName, Field.Store.YES, index);
    f.setOmitTermFreqAndPositions(true);
    return f;
  }

  public static NumericField createNumericField(String fieldName) {
    return createNumericField(fieldName, true);
  }

  public static NumericField createNumericFieldDontIndex(String fieldName) {
    return createNumericField(fieldName, false);
  }

  /**
   * Yields the enum constant's toString, which the helpers compare against the field names above.
   */
  public static String getFileSearchType(FileSearchType type) {
    return type.toString();
  }

  /**
   * Stored fields read back from the index arrive as plain strings, so every numeric field present
   * is parsed and added again as a NumericField, and fieldName's entry takes fieldValue instead.
   * For example, with stored MTIME "100" and SIZE "5", calling with "size" and 7 re-adds MTIME as
   * long 100 and SIZE as long 7. Absent fields other than the target are skipped.
   */
  public static void setNumericFieldOnDocument(Document doc, String fieldName,
      Long fieldValue) throws IOException {
    for (String field : numericFields) {
      Long value = null;
      try {
        // If this is the field being set, take the value from the argument
        if (field.compareToIgnoreCase(fieldName) == 0) {
          value = fieldValue;
        } else
          // Otherwise get value from doc
          if (doc.get(field) == null) {
            continue;
          } else {
            value = Long.parseLong(doc.get(field));
          }

        // removeFields drops every field with this name, so rebuilding never leaves a stale copy
        // beside the new one.
        doc.removeFields(field);
        NumericField numField = createNumericField(field);
        // intValue keeps only the low 32 bits, so MODE or REPLICATION values beyond the int range
        // wrap.
        if (isFieldIndexedAsInteger(field)) {
          numField.setIntValue(value.intValue());
        } else {
          numField.setLongValue(value);
        }
        doc.add(numField);
      } catch (NumberFormatException e) {
        LOG.error("Couldn't parse value: '" + doc.getFieldable(field) + "'", e);
        throw new IOException(e.getMessage());
      }
    }
  }

  /**
   * Touches only this field, removes just the first field with the name, and always stores a long,
   * whatever the field.
   */
  public static void updateNumericFieldInDocument(Document doc,
      String fieldName, Long fieldValue) {
    doc.removeField(fieldName);
    NumericField field = createNumericField(fieldName);
    field.setLongValue(fieldValue);
    doc.add(field);
  }

  /**
   * Same rebuild as setNumericFieldOnDocument, limited to numericFieldsNotUpdated and with no new
   * value; fields missing from the document are skipped.
   */
  public static void reIndexNumericFieldsInDocument(Document doc)
      throws IOException {
    for (String field : numericFieldsNotUpdated) {
      Long value = null;
      try {
        if (doc.get(field) == null) {
          continue;
        } else {
          value = Long.parseLong(doc.get(field));
        }

        doc.removeFields(field);
        NumericField numField = createNumericField(field);
        if (isFieldIndexedAsInteger(field)) {
          numField.setIntValue(value.intValue());
        } else {
          numField.setLongValue(value);
        }
        doc.add(numField);
      } catch (NumberFormatException e) {
        LOG.error("Couldn't parse value: '" + doc.getFieldable(field) + "'", e);
        throw new IOException(e.getMessage());
      }
    }
  }

  public static boolean isTypeIndexedAsInteger(FileSearchType type) {
    return isFieldIndexedAsInteger(type.toString());
  }

  /**
   * Exact, case-sensitive match, unlike the case-insensitive name match in
   * setNumericFieldOnDocument; only MODE and REPLICATION return true.
   */
  private static boolean isFieldIndexedAsInteger(String fieldName) {
    return FileSearchType.MODE.toString().equals(fieldName) ||
        FileSearchType.REPLICATION.toString().equals(fieldName);
  }
}
