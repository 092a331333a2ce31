/*
 * Holds the values of one namespace entry, filled through its setters, and turns them into a
 * Lucene Document in getNewDocument. The int mode carries both the permission bits and the
 * directory flag: setMode ORs in LuceneHelper.DIR_MODE_START, and isDir(int) tests the mode
 * against the DIR_MODE_START..DIR_MODE_END range. The lineage set holds the directories added for
 * the entry and becomes one term each. Quotas stay at NO_QUOTA unless a setter changes them.
 */
package com.wellerix.headlamp;

import com.wellerix.headlamp.api.FileSearchType;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;

/**
 * One file, directory or symlink as it is indexed: the values of its Lucene document.
 */
public class IndexedFile {
  /**
   * HDFS reports "no quota" as -1; the quota queries only match values from 0 up.
   */
  private static final long NO_QUOTA = -1L;

  private String path;
  private String name;
  private String parent;
  private String owner;
  private String group;
  /**
   * Permission bits, plus LuceneHelper.DIR_MODE_START for a directory.
   */
  private int mode;
  private long modTime;
  private long accessTime;
  /**
   * For a directory the size is the total length beneath it. HdfsIndexTest expects 1000 + 3000 =
   * 4000 for /data before a.txt is deleted, and the same length as getContentSummary.
   */
  private long size;
  /**
   * Space used across replicas. HdfsIndexTest expects 9000 for a 3000-byte file with replication
   * 3, and 10000 for /data, which holds 1000×1 + 3000×3.
   */
  private long rawSize;
  private int replication;
  private long dsQuota = NO_QUOTA;
  private long nsQuota = NO_QUOTA;
  /**
   * HdfsIndexTest expects 1 for a file. For a directory it expects the number of files plus
   * directories under it, the directory itself included.
   */
  private long fileCount;
  /**
   * The directories this entry lies in (for a directory, itself too), each once.
   */
  private final Set<String> lineage = new LinkedHashSet<String>();

  public static boolean isDir(int mode) {
    // Both bounds are inclusive. The static form lets a caller test a stored mode value without
    // building an IndexedFile.
    return mode >= LuceneHelper.DIR_MODE_START && mode <= LuceneHelper.DIR_MODE_END;
  }

  public boolean isDir() {
    return isDir(mode);
  }

  public void setNamePathAndParent(String fullPath) {
    // A single IndexedPath parse supplies all three fields, so path, name and parent always agree
    // for one call.
    IndexedPath indexedPath = new IndexedPath(fullPath);
    this.path = indexedPath.getPath();
    this.name = indexedPath.getFileName();
    this.parent = indexedPath.getParent();
  }

  /**
   * @param permission the permission bits, e.g. 0755 (sticky bit included)
   * @param isDir whether the entry is a directory
   */
  public void setMode(short permission, boolean isDir) {
    // The mask keeps the twelve low bits: read, write and execute for owner, group and others,
    // plus setuid, setgid and sticky. The short is sign-extended when widened, so a negative value
    // loses its high bits here too. For example, 0755 with isDir false gives 0755, and with isDir
    // true gives DIR_MODE_START | 0755.
    this.mode = (permission & 07777) | (isDir ? LuceneHelper.DIR_MODE_START : 0);
  }

  public void addToLineage(String dir) {
    // A repeated directory is ignored, and the first-add order is kept for the document.
    lineage.add(dir);
  }

  /**
   * A new document with every field of this entry; the numeric ones as indexed numeric fields
   * (MODE and REPLICATION as ints), the rest as exact terms.
   */
  public Document getNewDocument() {
    Document doc = new Document();
    doc.add(LuceneHelper.createField(fieldName(FileSearchType.PATH), path));
    doc.add(LuceneHelper.createField(fieldName(FileSearchType.FILENAME), name));
    doc.add(LuceneHelper.createField(fieldName(FileSearchType.PARENT), parent));
    doc.add(LuceneHelper.createField(LuceneHelper.ownerField, owner));
    doc.add(LuceneHelper.createField(LuceneHelper.groupField, group));
    // The lineage field takes several values: the document gets one lineage term per directory in
    // the set.
    for (String dir : lineage) {
      doc.add(LuceneHelper.createField(LuceneHelper.lineageField, dir));
    }
    doc.add(LuceneHelper.createField(LuceneHelper.isDirField,
        isDir() ? LuceneHelper.isDirFieldYesValue : LuceneHelper.isDirFieldNoValue));
    // These are the group read (040), group write (020), others read (04) and others write (02)
    // bits of mode. For mode 0604, both group fields are no, others readable is yes and others
    // writeable is no.
    doc.add(permissionField(LuceneHelper.groupReadableField, 040));
    doc.add(permissionField(LuceneHelper.groupWriteableField, 020));
    doc.add(permissionField(LuceneHelper.othersReadableField, 04));
    doc.add(permissionField(LuceneHelper.othersWriteableField, 02));

    // MODE keeps the directory flag, so a directory created as 0750 is indexed as DIR_MODE_START |
    // 0750.
    doc.add(intField(FileSearchType.MODE, mode));
    doc.add(intField(FileSearchType.REPLICATION, replication));
    doc.add(longField(FileSearchType.MTIME, modTime));
    doc.add(longField(FileSearchType.ATIME, accessTime));
    doc.add(longField(FileSearchType.SIZE, size));
    doc.add(longField(FileSearchType.RAW_SIZE, rawSize));
    // An entry whose quota setters were never called is stored as -1 here. HdfsIndexTest expects
    // this for a plain file.
    doc.add(longField(FileSearchType.DSQUOTA, dsQuota));
    doc.add(longField(FileSearchType.NSQUOTA, nsQuota));
    doc.add(longField(FileSearchType.FILECOUNT, fileCount));
    return doc;
  }

  private Field permissionField(String fieldName, int bit) {
    return LuceneHelper.createField(fieldName, (mode & bit) != 0
        ? LuceneHelper.permissionFieldYesValue : LuceneHelper.permissionFieldNoValue);
  }

  private static NumericField intField(FileSearchType type, int value) {
    // NumericField's setters return the field itself, so the name and the value fit in one
    // expression.
    return LuceneHelper.createNumericField(fieldName(type)).setIntValue(value);
  }

  private static NumericField longField(FileSearchType type, long value) {
    return LuceneHelper.createNumericField(fieldName(type)).setLongValue(value);
  }

  private static String fieldName(FileSearchType type) {
    // Every search-type field name, numeric or string, comes from this one mapping.
    return LuceneHelper.getFileSearchType(type);
  }

  public String getPath() {
    return path;
  }

  public String getParent() {
    return parent;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public void setModTime(long modTime) {
    this.modTime = modTime;
  }

  public void setAccessTime(long accessTime) {
    this.accessTime = accessTime;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public long getRawSize() {
    return rawSize;
  }

  public void setRawSize(long rawSize) {
    this.rawSize = rawSize;
  }

  public void setReplication(int replication) {
    this.replication = replication;
  }

  public void setDsQuota(long dsQuota) {
    this.dsQuota = dsQuota;
  }

  public void setNsQuota(long nsQuota) {
    this.nsQuota = nsQuota;
  }

  public void setFileCount(long fileCount) {
    this.fileCount = fileCount;
  }
}
