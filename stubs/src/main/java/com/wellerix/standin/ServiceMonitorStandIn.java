/*
 * Stand-in for the cluster manager's service monitor (the SERVICEMONITOR role of the management
 * service): an Avro IPC server of the Firehose protocol (stubs/src/main/avro/firehose.avdl) that
 * logs every metric record it receives. Run it with
 *   java -cp <classpath> com.wellerix.standin.ServiceMonitorStandIn [port=9997]
 * and name its port as firehose_port of the SERVICEMONITOR role in the cluster descriptor.
 */
package com.wellerix.standin;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.event.Firehose;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.MetricWriteRecord;
import com.wellerix.cmon.firehose.event.WriteMetricsRequest;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.avro.ipc.netty.NettyServer;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives writeMetrics, logs each record and keeps it for {@link #getRecords()}.
 */
public class ServiceMonitorStandIn implements Firehose, Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(ServiceMonitorStandIn.class);

  private static final Map<Integer, MetricEnum> METRICS = Maps.newHashMap();
  static {
    for (MetricEnum metric : MetricEnum.values()) {
      METRICS.put(metric.getUniqueMetricId(), metric);
    }
  }

  private final List<MetricWriteRecord> records = new CopyOnWriteArrayList<MetricWriteRecord>();
  private final NettyServer server;

  /**
   * Listens on the port (0 picks a free one, see {@link #getPort()}).
   */
  public ServiceMonitorStandIn(int port) throws InterruptedException {
    server = new NettyServer(new SpecificResponder(Firehose.class, this),
        new InetSocketAddress(port));
    LOG.info("Service monitor stand-in listening on port {}", getPort());
  }

  @Override
  public void writeMetrics(WriteMetricsRequest request) {
    for (MetricWriteRecord record : request.getWriteRecords()) {
      StringBuilder metrics = new StringBuilder();
      for (MetricValue value : record.getMetricValues()) {
        metrics.append(' ').append(METRICS.get(value.getId())).append('(').append(value.getId())
            .append(")=").append(value.getValue());
      }
      Object entity = record.getEntityRecord();
      LOG.info("{} {} at {}:{}", entity.getClass().getSimpleName(), entity,
          new Instant(record.getTimestampMs()), metrics);
      records.add(record);
    }
  }

  /**
   * @return the records received so far, oldest first.
   */
  public List<MetricWriteRecord> getRecords() {
    return new ArrayList<MetricWriteRecord>(records);
  }

  public int getPort() {
    return server.getPort();
  }

  @Override
  public void close() {
    server.close();
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9997;
    new ServiceMonitorStandIn(port).server.join();
  }
}
