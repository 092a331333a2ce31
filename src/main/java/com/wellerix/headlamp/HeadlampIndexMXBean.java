package com.wellerix.headlamp;

/**
 * JMX information that defines index properties. Only the getters are exposed.
 */
public interface HeadlampIndexMXBean {
  // Fully qualified name format
  public static final String NAME_FORMAT = "com.wellerix.headlamp:"
      + "type=HeadlampIndexMonitoringMXBean,index=%s";

  /**
   * @return the identifier under which this index is stored in the map of
   * indexes.
   */
  public String getIndexName();

  /**
   * @return the statistics of the last fetch and index run.
   */
  public HeadlampIndexStats getIndexStats();
}
