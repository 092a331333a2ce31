package com.wellerix.headlamp.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A directory of one HDFS whose usage is recorded in the history. Removing a watched directory
 * only clears active (1 = watched, 0 = not), so its history stays joined to it.
 */
@Entity
@Table(name = "BEANCOUNTER_WATCHED_DIRECTORY")
public class BeancounterWatchedDirectory {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "hdfs_name", nullable = false)
  private String hdfsName;

  @Column(nullable = false)
  private String path;

  @Column(nullable = false)
  private Short active;

  public Long getId() {
    return id;
  }

  public String getHdfsName() {
    return hdfsName;
  }

  public void setHdfsName(String hdfsName) {
    this.hdfsName = hdfsName;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public Short getActive() {
    return active;
  }

  public void setActive(Short active) {
    this.active = active;
  }
}
