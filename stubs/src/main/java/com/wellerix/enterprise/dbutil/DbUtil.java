/*
 * Stand-in for the maker's schema upgrade tool: applies a service's versioned SQL scripts, each
 * once, recording the versions applied in the tables SchemaVersionInfo names.
 */
package com.wellerix.enterprise.dbutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schema upgrades. A script is a file {@code <version>_<anything>.sql} (e.g.
 * {@code 0001_beancounter.sql}, version 1) in the directory that a system property names; other
 * files there are ignored. Scripts run in version order, each in its own transaction together with
 * the row (version, script, applied_ms) that records it in the version table of its version.
 */
public final class DbUtil {
  private static final Logger LOG = LoggerFactory.getLogger(DbUtil.class);
  private static final Pattern SCRIPT = Pattern.compile("(\\d+)_.*\\.sql");

  private DbUtil() {
  }

  /**
   * Applies every script of the directory that system property schemaDirProperty names whose
   * version is not recorded yet. A failing script is rolled back and ends the upgrade with an
   * exception; the scripts before it stay applied.
   */
  public static void upgradeSchema(EntityManagerFactory emf, SchemaVersionInfo info,
      String schemaDirProperty, String serviceName) throws IOException {
    String dirName = System.getProperty(schemaDirProperty);
    if (dirName == null) {
      throw new IllegalStateException("System property " + schemaDirProperty
          + " (the schema scripts of " + serviceName + ") is not set");
    }
    Map<Integer, File> scripts = findScripts(new File(dirName));
    inTransaction(emf, c -> {
      try (Statement s = c.createStatement()) {
        for (String table : info.getTables()) {
          s.execute("CREATE TABLE IF NOT EXISTS " + table + " (version INTEGER PRIMARY KEY, "
              + "script VARCHAR(255) NOT NULL, applied_ms BIGINT NOT NULL)");
        }
      }
    });
    for (Map.Entry<Integer, File> e : scripts.entrySet()) {
      int version = e.getKey();
      File file = e.getValue();
      String table = info.getTable(version);
      if (table == null) {
        throw new IllegalStateException("No version table for schema version " + version);
      }
      String sql = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      try {
        inTransaction(emf, c -> {
          if (isRecorded(c, table, version)) {
            return;
          }
          try (Statement s = c.createStatement()) {
            s.execute(sql);
          }
          try (PreparedStatement p = c.prepareStatement(
              "INSERT INTO " + table + " (version, script, applied_ms) VALUES (?, ?, ?)")) {
            p.setInt(1, version);
            p.setString(2, file.getName());
            p.setLong(3, System.currentTimeMillis());
            p.executeUpdate();
          }
          LOG.info("Applied schema version {} ({}) of {}", version, file.getName(), serviceName);
        });
      } catch (RuntimeException ex) {
        throw new IllegalStateException("Schema script " + file + " of " + serviceName
            + " failed", ex);
      }
    }
  }

  private static Map<Integer, File> findScripts(File dir) throws IOException {
    File[] files = dir.listFiles();
    if (files == null) {
      throw new IOException("Cannot list schema directory " + dir);
    }
    Map<Integer, File> scripts = new TreeMap<Integer, File>();
    for (File f : files) {
      Matcher m = SCRIPT.matcher(f.getName());
      if (m.matches()) {
        File other = scripts.put(Integer.parseInt(m.group(1)), f);
        if (other != null) {
          throw new IllegalStateException("Schema scripts " + other + " and " + f
              + " have the same version");
        }
      }
    }
    if (scripts.isEmpty()) {
      throw new IllegalStateException("No schema scripts in " + dir);
    }
    return scripts;
  }

  private static boolean isRecorded(Connection c, String table, int version)
      throws SQLException {
    try (PreparedStatement p = c.prepareStatement(
        "SELECT 1 FROM " + table + " WHERE version = ?")) {
      p.setInt(1, version);
      try (ResultSet rs = p.executeQuery()) {
        return rs.next();
      }
    }
  }

  private static void inTransaction(EntityManagerFactory emf, Work work) {
    EntityManager em = emf.createEntityManager();
    try {
      em.getTransaction().begin();
      em.unwrap(Session.class).doWork(work);
      em.getTransaction().commit();
    } finally {
      if (em.getTransaction().isActive()) {
        em.getTransaction().rollback();
      }
      em.close();
    }
  }
}
