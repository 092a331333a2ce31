/*
 * Holds one history row for one watched directory at one sample date: its access time, sizes, file
 * count, owner and group. The row points at its BeancounterWatchedDirectory only through the
 * watchedDirectoryId number, so readers join the two tables in their queries. BeancounterTest
 * joins them on d.id = h.watched_directory_id.
 */
package com.wellerix.headlamp.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.joda.time.Instant;

/**
 * The usage of one watched directory at one sample date.
 */
@Entity
@Table(name = "BEANCOUNTER_WATCHED_DIRECTORY_HISTORY")
public class BeancounterWatchedDirectoryHistory {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * This is a plain column and not a JPA relation. Loading a history row never loads the
   * directory.
   */
  @Column(name = "watched_directory_id", nullable = false)
  private Long watchedDirectoryId;

  /**
   * Stored as BIGINT epoch milliseconds through InstantConverter, while atime below uses a SQL
   * TIMESTAMP. The two time columns are therefore compared differently in queries.
   */
  @Convert(converter = InstantConverter.class)
  @Column(name = "sample_date", nullable = false)
  private Instant sampleDate;

  @Temporal(TemporalType.TIMESTAMP)
  private Date atime;

  /**
   * Primitive fields default to 0, so a directory that is missing from the index is recorded as 0
   * 0 0. BeancounterTest checks exactly this for /gone.
   */
  private long bytes;

  @Column(name = "raw_bytes")
  private long rawBytes;

  @Column(name = "file_count")
  private long fileCount;

  /**
   * These are the owner and group of the directory itself, unlike the per-pair rows of
   * BeancounterUserGroupHistory.
   */
  @Column(name = "user_name")
  private String user;

  @Column(name = "group_name")
  private String group;

  public void setWatchedDirectoryId(Long watchedDirectoryId) {
    this.watchedDirectoryId = watchedDirectoryId;
  }

  public void setSampleDate(Instant sampleDate) {
    this.sampleDate = sampleDate;
  }

  public void setAtime(Date atime) {
    this.atime = atime;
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

  public void setUser(String user) {
    this.user = user;
  }

  public void setGroup(String group) {
    this.group = group;
  }
}
