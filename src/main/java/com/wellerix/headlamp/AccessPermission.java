package com.wellerix.headlamp;

/**
 * This defines an enum that encapsulates permissions that can be set on HDFS
 * files and directories. The enum makes it convenient to go back from Lucene
 * queries to HDFS equivalents.
 */
public enum AccessPermission {
  /**
   * The values match the Unix permission bits: write is 2, read is 4, and 6 = 4 | 2.
   */
  WRITE(2),
  READ(4),
  READ_WRITE(6);

  private final int value;

  AccessPermission(int value){
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
