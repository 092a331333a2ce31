/*
 * Stand-in for the maker's common server setup: turns off Ehcache's update check and builds the
 * JPA EntityManagerFactory (Hibernate) of a service from its database settings file.
 */
package com.wellerix.enterprise;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Setup shared by the maker's servers.
 */
public class CommonMain {
  /**
   * Stops Ehcache (a Hibernate second-level cache) from calling home for updates.
   */
  public void disableEhCacheAutoupdate() {
    System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
  }

  /**
   * Creates the EntityManagerFactory of persistence unit unitName (serviceName when null) with the
   * JDBC settings of the properties file dbConfigDir/dbConfigFile, whose keys are
   * {@code <keyPrefix>.db.type} (postgresql), {@code .db.host} (host:port), {@code .db.name},
   * {@code .db.user} and {@code .db.password}; then the entries of overrides.
   */
  public EntityManagerFactory setupHibernate(String serviceName, String keyPrefix,
      String unitName, String dbConfigDir, String dbConfigFile, Map<String, String> overrides)
      throws IOException {
    Properties db = new Properties();
    try (InputStream in = new FileInputStream(new File(dbConfigDir, dbConfigFile))) {
      db.load(in);
    }
    String type = require(db, keyPrefix + ".db.type");
    if (!type.equals("postgresql")) {
      throw new UnsupportedOperationException("Unsupported database type " + type + " for "
          + serviceName + "; only postgresql is supported");
    }
    Map<String, String> props = new HashMap<String, String>();
    props.put("javax.persistence.jdbc.url", "jdbc:postgresql://"
        + require(db, keyPrefix + ".db.host") + "/" + require(db, keyPrefix + ".db.name"));
    props.put("javax.persistence.jdbc.user", require(db, keyPrefix + ".db.user"));
    props.put("javax.persistence.jdbc.password", db.getProperty(keyPrefix + ".db.password", ""));
    props.putAll(overrides);
    return Persistence.createEntityManagerFactory(
        unitName == null ? serviceName : unitName, props);
  }

  private static String require(Properties db, String key) {
    String value = db.getProperty(key);
    Preconditions.checkArgument(value != null, "Database setting %s is missing", key);
    return value;
  }
}
