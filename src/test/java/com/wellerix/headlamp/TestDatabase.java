/*
 * Opens one shared EntityManagerFactory on the test PostgreSQL, starting the server through the
 * stub script and upgrading the schema on first use, and offers helpers that each run native SQL
 * inside their own transaction. query and execute both go through inTransaction, which commits on
 * success and otherwise rolls back.
 */
package com.wellerix.headlamp;

import static org.junit.Assert.assertEquals;

import com.wellerix.enterprise.CommonMain;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.enterprise.dbutil.SchemaVersionInfo;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

/**
 * The tests' PostgreSQL (127.0.0.1:15432, started by stubs/bin/start-postgres.sh, which is
 * idempotent) opened as HeadlampServer opens it, from src/test/resources/db/db.properties.
 */
final class TestDatabase {
  private static EntityManagerFactory emf;

  private TestDatabase() {
  }

  /** The test database with its schema upgraded as at the daemon's start. */
  static synchronized EntityManagerFactory emf() throws Exception {
    if (emf == null) {
      Process p = new ProcessBuilder("bash", "stubs/bin/start-postgres.sh", "/tmp/headlamp-pg",
          "15432").redirectErrorStream(true).start();
      // The output is read to the end before waitFor so the script cannot block on a full pipe,
      // and it becomes the assertion's message when the exit code is not 0.
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(out, 0, p.waitFor());
      // The upgrade that follows keeps schema versions 0 to 1 in one version table and later
      // versions in another, so callers get an upgraded schema.
      emf = new CommonMain().setupHibernate("headlamp", "com.wellerix.headlamp", null,
          "src/test/resources/db", "db.properties", ImmutableMap.<String, String>of());
      // HeadlampServer's version tables and scripts.
      DbUtil.upgradeSchema(emf, SchemaVersionInfo.builder()
          .add(Range.closed(0, 1), "RESMANAGER_SCHEMA_VERSION")
          .add(Range.greaterThan(1), "RMAN_SCHEMA_VERSION").build(), "headlamp.schema.dir",
          "headlamp");
    }
    return emf;
  }

  /** The rows of sql, whose positional parameters ?1, ?2... take params in order. */
  static List<?> query(EntityManagerFactory emf, String sql, Object... params) {
    return inTransaction(emf, em -> {
      Query query = em.createNativeQuery(sql);
      for (int i = 0; i < params.length; i++) {
        // JPA positional parameters start at 1, so params[0] fills ?1.
        query.setParameter(i + 1, params[i]);
      }
      return query.getResultList();
    });
  }

  static void execute(EntityManagerFactory emf, String sql) {
    inTransaction(emf, em -> em.createNativeQuery(sql).executeUpdate());
  }

  static <T> T inTransaction(EntityManagerFactory emf, Function<EntityManager, T> work) {
    EntityManager em = emf.createEntityManager();
    try {
      em.getTransaction().begin();
      T result = work.apply(em);
      em.getTransaction().commit();
      return result;
    } finally {
      // After a successful commit the transaction is no longer active; it is still active only
      // when work or commit threw, and is then rolled back before the manager is closed.
      if (em.getTransaction().isActive()) {
        em.getTransaction().rollback();
      }
      em.close();
    }
  }
}
