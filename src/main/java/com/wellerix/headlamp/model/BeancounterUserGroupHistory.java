/*
 * Holds one history row for an (HDFS, sample date, user, group) combination, with the bytes, raw
 * bytes and file count summed over that pair's entries. The database assigns the identity id on
 * insert. The other fields are set only through setters before the row is persisted.
 */
package com.wellerix.headlamp.model;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.joda.time.Instant;

/**
 * The usage of one (user, group) pair of one HDFS at one sample date.
 */
@Entity
@Table(name = "BEANCOUNTER_USER_GROUP_HISTORY")
public class BeancounterUserGroupHistory {
  /**
   * The id stays null until the insert, when the IDENTITY column supplies it.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "hdfs_name", nullable = false)
  private String hdfsName;

  /**
   * The value goes through InstantConverter, so the column holds epoch milliseconds and not an SQL
   * timestamp.
   */
  @Convert(converter = InstantConverter.class)
  @Column(name = "sample_date", nullable = false)
  private Instant sampleDate;

  /**
   * Unlike hdfs_name and sample_date, user_name and group_name are nullable.
   */
  @Column(name = "user_name")
  private String user;

  @Column(name = "group_name")
  private String group;

  private long bytes;

  @Column(name = "raw_bytes")
  private long rawBytes;

  @Column(name = "file_count")
  private long fileCount;

  public void setHdfsName(String hdfsName) {
    this.hdfsName = hdfsName;
  }

  public void setSampleDate(Instant sampleDate) {
    this.sampleDate = sampleDate;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public void setBytes(long bytes) {
    this.bytes = bytes;
  }

  public void setRawBytes(long rawBytes) {
    this.rawBytes = rawBytes;
  }

  public void setFileCount(long fileCount) {
    this.fileCount = fileCount;
  }
}
