/*
 * Stand-in for the cluster manager's firehose client (com.wellerix.cmon): sends writeMetrics to the
 * service monitor over Avro IPC (the Firehose protocol of stubs/src/main/avro/firehose.avdl).
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.event.Firehose;
import com.wellerix.cmon.firehose.event.WriteMetricsRequest;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.avro.ipc.netty.NettyTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;

/**
 * A connection to the service monitor's firehose for one request: its callers open a client per
 * send and never close it, so writeMetrics closes the connection when it is done.
 */
public class FirehoseClient {
  private final NettyTransceiver transceiver;
  private final Firehose firehose;

  /**
   * Connects to the firehose.
   *
   * @throws IOException when the service monitor cannot be reached
   */
  public FirehoseClient(String host, int port) throws IOException {
    transceiver = new NettyTransceiver(new InetSocketAddress(host, port));
    try {
      firehose = SpecificRequestor.getClient(Firehose.class, transceiver);
    } catch (IOException | RuntimeException e) {
      transceiver.close();
      throw e;
    }
  }

  /**
   * Sends the records and waits for the service monitor to take them.
   */
  public void writeMetrics(WriteMetricsRequest request) {
    try {
      firehose.writeMetrics(request);
    } finally {
      transceiver.close();
    }
  }
}
