/* Stand-in for Confluent's Schema Registry server, in memory: args port [keystore password]. */
package io.confluent.kafka.schemaregistry.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SchemaRegistryServer {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private final Map<String, Integer> ids = new HashMap<>();
  private final Map<String, String> schemasById = new HashMap<>();

  public static HttpServer start(int port, String keystore, String password) throws Exception {
    InetSocketAddress address = new InetSocketAddress("localhost", port);
    HttpServer server = keystore == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
    if (server instanceof HttpsServer) {
      KeyStore keyStore = KeyStore.getInstance("JKS");
      try (InputStream in = new FileInputStream(keystore)) {
        keyStore.load(in, password.toCharArray());
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, password.toCharArray());
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(kmf.getKeyManagers(), null, null);
      ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(sslContext));
    }
    server.createContext("/", new SchemaRegistryServer()::handle);
    server.start();
    return server;
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String[] path = exchange.getRequestURI().getPath().split("/");
    Object answer = null;
    if ("POST".equals(exchange.getRequestMethod()) && path.length == 4 && "subjects".equals(path[1])) {
      String schema = MAPPER.readTree(exchange.getRequestBody()).get("schema").asText();
      int id = ids.computeIfAbsent(schema, s -> ids.size() + 1);
      schemasById.put(String.valueOf(id), schema);
      answer = Map.of("id", id);
    } else if (path.length == 4 && "ids".equals(path[2]) && schemasById.containsKey(path[3])) {
      answer = Map.of("schema", schemasById.get(path[3]));
    }
    byte[] body = answer == null ? new byte[0] : MAPPER.writeValueAsBytes(answer);
    exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
  }
}
