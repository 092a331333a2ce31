/*
 * Stand-in for the maker's JMX helper: registers an MBean or MXBean with the platform MBean
 * server.
 */
package com.wellerix.enterprise;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * JMX registration.
 */
public final class JmxUtil {
  private JmxUtil() {
  }

  /**
   * Registers bean under objectName in the platform MBean server, replacing a bean already
   * registered under that name.
   */
  public static void register(Object bean, String objectName) throws JMException {
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName name = new ObjectName(objectName);
    if (server.isRegistered(name)) {
      server.unregisterMBean(name);
    }
    server.registerMBean(bean, name);
  }
}
