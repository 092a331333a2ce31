/*
 * Stand-in for the maker's database type probe: tells which database an EntityManagerFactory
 * talks to, and what the maker's schema tooling can do with it.
 */
package com.wellerix.enterprise.dbutil;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.hibernate.Session;

/**
 * The databases the schema tooling knows.
 */
public enum DbType {
  POSTGRESQL("PostgreSQL", new DbHandler(true));

  private final String productName;
  private final DbHandler handler;

  DbType(String productName, DbHandler handler) {
    this.productName = productName;
    this.handler = handler;
  }

  public DbHandler getDbHandler() {
    return handler;
  }

  /**
   * The type of the database emf connects to, from the JDBC driver's product name. Throws
   * PersistenceException when the database cannot be reached or is of an unknown type.
   */
  public static DbType getDatabaseType(EntityManagerFactory emf) {
    EntityManager em = emf.createEntityManager();
    try {
      String product = em.unwrap(Session.class)
          .doReturningWork(c -> c.getMetaData().getDatabaseProductName());
      for (DbType type : values()) {
        if (type.productName.equalsIgnoreCase(product)) {
          return type;
        }
      }
      throw new PersistenceException("Unsupported database: " + product);
    } finally {
      em.close();
    }
  }

  /**
   * What the schema tooling supports on one type of database.
   */
  public static class DbHandler {
    private final boolean schemaVersions;

    DbHandler(boolean schemaVersions) {
      this.schemaVersions = schemaVersions;
    }

    /** Whether schema versions are recorded, so DbUtil.upgradeSchema applies. */
    public boolean supportsSchemaVersions() {
      return schemaVersions;
    }
  }
}
