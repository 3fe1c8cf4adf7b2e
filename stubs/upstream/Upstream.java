/*
 * Stand-in for the relay's upstream hosts (LocalServer.DEFAULT_RELAY), which
 * this machine cannot reach: an HTTPS server on 127.0.0.1:443 that answers
 * from a folder (the file under the request's path, 404 where there is none),
 * with the key that the build makes for those names (target/upstream.p12).
 * The names reach it through stubs/hosts (-Djdk.net.hosts.file).
 *
 * By itself: java stubs/upstream/Upstream.java FOLDER target/upstream.p12 upstream
 */
package upstream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Upstream {
  /** The running server; a test may add its own handlers to it. */
  public final HttpsServer server;

  public Upstream(final Path folder, String keystore, String password) throws Exception {
    char[] secret = password.toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
      keys.load(in, secret);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, secret);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);

    final Path root = folder.toAbsolutePath().normalize();
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        byte[] body;
        if (file.startsWith(root) && Files.isRegularFile(file)) {
          body = Files.readAllBytes(file);
          String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
          exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
          exchange.sendResponseHeaders(200, body.length);
        } else {
          body = "not found".getBytes("UTF-8");
          exchange.getResponseHeaders().set("Content-Type", "text/plain");
          exchange.sendResponseHeaders(404, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
    });
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    new Upstream(Paths.get(args[0]), args[1], args[2]);
    System.out.println("upstream stand-in on https://127.0.0.1:443, serving " + args[0]);
  }
}
