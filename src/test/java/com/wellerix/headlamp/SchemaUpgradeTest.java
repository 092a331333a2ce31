package com.wellerix.headlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 2: DbUtil.upgradeSchema as HeadlampServer calls it, on an empty PostgreSQL schema.
 */
public class SchemaUpgradeTest {
  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();
  private static final String RECORDS =
      "SELECT version || ' ' || script || ' ' || applied_ms FROM RESMANAGER_SCHEMA_VERSION";
  private final String schema = "upgrade_test_" + System.nanoTime();
  private EntityManagerFactory emf;

  @Before
  public void emptySchema() throws Exception {
    TestDatabase.execute(TestDatabase.emf(), "CREATE SCHEMA " + schema);
    emf = TestDatabase.open(schema);
  }

  @After
  public void dropSchema() throws Exception {
    emf.close();
    TestDatabase.execute(TestDatabase.emf(), "DROP SCHEMA " + schema + " CASCADE");
  }

  @Test
  public void shippedScriptsCreateTheTablesOnceOnly() throws Exception {
    TestDatabase.upgrade(emf, "headlamp.schema.dir");
    String applied = "" + TestDatabase.query(emf, RECORDS);
    TestDatabase.execute(emf, "INSERT INTO beancounter_watched_directory (hdfs_name, path, "
        + "active) VALUES ('h', '/kept', 1)");

    TestDatabase.upgrade(emf, "headlamp.schema.dir");
    assertEquals(applied, "" + TestDatabase.query(emf, RECORDS));
    assertTrue(applied, applied.startsWith("[1 0001_"));
    assertEquals("[/kept]", "" + TestDatabase.query(emf,
        "SELECT path FROM beancounter_watched_directory"));
    assertEquals("[]", "" + versions("RMAN_SCHEMA_VERSION"));
  }

  @Test
  public void brokenScriptFailsAndIsNotRecorded() throws Exception {
    File dir = tmp.newFolder();
    for (File script : new File(System.getProperty("headlamp.schema.dir")).listFiles()) {
      Files.copy(script.toPath(), new File(dir, script.getName()).toPath());
    }
    File v2 = new File(dir, "0002_extra.sql");
    write(v2, "CREATE TABLE extra (id INT); SELEC 1;");
    System.setProperty("test.schema.dir", dir.getPath());
    try {
      TestDatabase.upgrade(emf, "test.schema.dir");
      fail("a broken script must fail the upgrade");
    } catch (IllegalStateException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("0002_extra.sql"));
    }
    assertEquals(1, versions("RESMANAGER_SCHEMA_VERSION").size());
    assertEquals("[]", "" + versions("RMAN_SCHEMA_VERSION"));
    assertEquals("[0]", "" + TestDatabase.query(emf,
        "SELECT count(*) FROM pg_tables WHERE tablename = 'extra' AND schemaname = '" + schema
        + "'"));

    write(v2, "CREATE TABLE extra (id INT);");
    TestDatabase.upgrade(emf, "test.schema.dir");
    assertEquals(Arrays.asList(2), versions("RMAN_SCHEMA_VERSION"));
    TestDatabase.query(emf, "SELECT id FROM extra");
  }

  private List<?> versions(String table) {
    return TestDatabase.query(emf, "SELECT version FROM " + table + " ORDER BY version");
  }

  private static void write(File f, String text) throws Exception {
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
