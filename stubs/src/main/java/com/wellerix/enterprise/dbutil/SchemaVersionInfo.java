/*
 * Stand-in for the maker's schema version table map: which table records which schema versions.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Range;

/**
 * Maps ranges of schema versions to the names of the tables that record them.
 */
public final class SchemaVersionInfo {
  private final ImmutableRangeMap<Integer, String> tables;

  private SchemaVersionInfo(ImmutableRangeMap<Integer, String> tables) {
    this.tables = tables;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The table recording version, or null when no range holds it. */
  String getTable(int version) {
    return tables.get(version);
  }

  /** Every table named, in the order of their ranges. */
  Iterable<String> getTables() {
    return tables.asMapOfRanges().values();
  }

  /**
   * Collects (version range, table) pairs; ranges may not overlap.
   */
  public static final class Builder {
    private final ImmutableRangeMap.Builder<Integer, String> tables =
        ImmutableRangeMap.builder();

    public Builder add(Range<Integer> versions, String table) {
      tables.put(versions, table);
      return this;
    }

    public SchemaVersionInfo build() {
      return new SchemaVersionInfo(tables.build());
    }
  }
}
