package com.wellerix.headlamp;

import com.wellerix.headlamp.api.HeadlampService;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Thrift clients as the cluster manager's UI opens them: TSocket and the binary protocol.
 */
final class ThriftClients {
  private ThriftClients() {
  }

  static HeadlampService.Client open(int port) throws TTransportException {
    TSocket socket = new TSocket("localhost", port);
    socket.open();
    return new HeadlampService.Client(new TBinaryProtocol(socket));
  }
}
