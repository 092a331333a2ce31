/*
 * Stand-in for the maker's debug server: an HTTP page on interface:port (the JDK's built-in HTTP
 * server) showing the reportState of a service and, when asked, of its dependencies.
 */
package com.wellerix.enterprise;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Serves GET / with the state of the watched service (and of its dependencies, recursively, when
 * reportDependencies is set) as an HTML page.
 */
public class DebugServer extends EnterpriseService {
  private final String bindInterface;
  private final int port;
  private final boolean reportDependencies;
  private final EnterpriseService service;
  private HttpServer server;

  public DebugServer(String bindInterface, int port, boolean reportDependencies,
      EnterpriseService service, String name) {
    super(name);
    this.bindInterface = bindInterface;
    this.port = port;
    this.reportDependencies = reportDependencies;
    this.service = service;
  }

  @Override
  protected synchronized void startService() throws EnterpriseServiceException {
    try {
      server = HttpServer.create(new InetSocketAddress(bindInterface, port), 0);
    } catch (IOException e) {
      throw new EnterpriseServiceException(e);
    }
    server.createContext("/", exchange -> {
      byte[] page = page().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, page.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(page);
      }
    });
    server.start();
  }

  @Override
  protected synchronized void stopService() {
    server.stop(0);
  }

  @Override
  public void reportState(PrintWriter writer) {
    writer.print("<p>Debug server on " + bindInterface + ":" + port + "</p>");
  }

  String page() {
    StringWriter html = new StringWriter();
    PrintWriter writer = new PrintWriter(html);
    writer.print("<html><head><title>" + escapeHtml(getName()) + "</title></head><body>");
    report(service, writer,
        Collections.newSetFromMap(new IdentityHashMap<EnterpriseService, Boolean>()));
    writer.print("</body></html>");
    writer.flush();
    return html.toString();
  }

  private void report(EnterpriseService s, PrintWriter writer, Set<EnterpriseService> seen) {
    if (!seen.add(s)) {
      return;
    }
    writer.print("<h2>" + escapeHtml(s.getName()) + "</h2>");
    try {
      s.reportState(writer);
    } catch (RuntimeException e) {
      writer.print("<pre>" + escapeHtml(String.valueOf(e)) + "</pre>");
    }
    if (reportDependencies) {
      for (EnterpriseService dependency : s.getDependencies()) {
        report(dependency, writer, seen);
      }
    }
  }
}
