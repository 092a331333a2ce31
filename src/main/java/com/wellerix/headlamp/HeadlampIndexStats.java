package com.wellerix.headlamp;

/**
 * HeadlampIndexStats contains statistics about Headlamp Indexes.
 */
public class HeadlampIndexStats {
  /** Total time (ms) spent downloading the last image */
  private long lastDownloadDurationMillis;

  /** Time (ms) the last image download occurred (millis since epoch) */
  private long lastDownloadTimeMillis;

  /** Size (bytes) of the last image */
  private long lastImageSize;

  /** Total time (ms) spent indexing the last image */
  private long lastIndexDurationMillis;

  /** Time (ms) the last image indexing occurred (millis since epoch) */
  private long lastIndexTimeMillis;

  /**
   * All values start at 0, which readers treat as "never happened", as generateOffsetMetric does
   * for timestamps.
   */
  public HeadlampIndexStats() {
  }

  /**
   * Copies a snapshot field by field; a null copy throws NullPointerException.
   */
  public HeadlampIndexStats(HeadlampIndexStats copy) {
    this.lastDownloadDurationMillis = copy.getLastDownloadDurationMillis();
    this.lastDownloadTimeMillis = copy.getLastDownloadTimeMillis();
    this.lastImageSize = copy.getLastImageSize();
    this.lastIndexDurationMillis = copy.getLastIndexDurationMillis();
    this.lastIndexTimeMillis = copy.getLastIndexTimeMillis();
  }

  public long getLastDownloadDurationMillis() {
    return lastDownloadDurationMillis;
  }

  public void setLastDownloadDurationMillis(long lastDownloadDurationMillis) {
    this.lastDownloadDurationMillis = lastDownloadDurationMillis;
  }

  public long getLastDownloadTimeMillis() {
    return lastDownloadTimeMillis;
  }

  public void setLastDownloadTimeMillis(long lastDownloadTimeMillis) {
    this.lastDownloadTimeMillis = lastDownloadTimeMillis;
  }

  public long getLastImageSize() {
    return lastImageSize;
  }

  public void setLastImageSize(long lastImageSize) {
    this.lastImageSize = lastImageSize;
  }

  public long getLastIndexDurationMillis() {
    return lastIndexDurationMillis;
  }

  public void setLastIndexDurationMillis(long lastIndexDurationMillis) {
    this.lastIndexDurationMillis = lastIndexDurationMillis;
  }

  public void setLastIndexTimeMillis(long lastIndexTimeMillis) {
    this.lastIndexTimeMillis = lastIndexTimeMillis;
  }

  public long getLastIndexTimeMillis() {
    return lastIndexTimeMillis;
  }
}
