package com.wellerix.headlamp;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Free local ports for the tests' servers, and the shipped cluster descriptor moved onto them.
 */
final class TestPorts {
  private TestPorts() {
  }

  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Writes stubs/conf/cluster.json to the file with its NameNode rpc/http and service-monitor
   * ports replaced.
   */
  static File shippedDescriptor(File file, int rpc, int http, int smon) throws IOException {
    Files.write(file.toPath(), new String(
        Files.readAllBytes(Paths.get("stubs/conf/cluster.json")), StandardCharsets.UTF_8)
        .replace("8020", "" + rpc).replace("9870", "" + http)
        .replace("9997", "" + smon).getBytes(StandardCharsets.UTF_8));
    return file;
  }
}
