package io.elletec.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The local web server inside the app. A hand-rolled HTTP server
 * bound to 127.0.0.1 (loopback, so it is never reachable from
 * anywhere but the phone itself).
 *
 * A request is answered only when addressed to 127.0.0.1 or
 * localhost; every /api/ request and every backup file needs the
 * session cookie; the relay talks only to the allowed hosts.
 */
final class LocalServer {

  private static final int THREADS = 16;
  private static final int MAX_HEAD = 64 * 1024;               // bytes of request line + headers
  private static final int MAX_BODY = 50 * 1024 * 1024;        // a backup is a small JSON file
  private static final int RELAY_MAX = 30 * 1024 * 1024;       // cap upstream responses we relay
  private static final int MAX_REDIRECTS = 4;
  private static final long HEAD_DEADLINE_MS = 10000;          // slowloris guard
  private static final Charset UTF8 = Charset.forName("UTF-8");

  // The default relay allowlist. Exact names, not wildcards, so a
  // mistake cannot widen it by accident.
  static final Set<String> DEFAULT_RELAY = Collections.unmodifiableSet(new TreeSet<>(Arrays.asList(
      "search.rcsb.org",
      "data.rcsb.org",
      "files.rcsb.org",
      "rest.uniprot.org",
      "alphafold.ebi.ac.uk"
  )));

  interface Log { void log(String line); }

  private static final Map<String, String> TYPES = new HashMap<>();
  static {
    TYPES.put("html", "text/html; charset=utf-8");
    TYPES.put("js", "text/javascript; charset=utf-8");
    TYPES.put("css", "text/css; charset=utf-8");
    TYPES.put("json", "application/json; charset=utf-8");
    TYPES.put("webmanifest", "application/manifest+json; charset=utf-8");
    TYPES.put("png", "image/png");
    TYPES.put("svg", "image/svg+xml");
    TYPES.put("ico", "image/x-icon");
    TYPES.put("txt", "text/plain; charset=utf-8");
    TYPES.put("md", "text/markdown; charset=utf-8");
  }

  final int port;
  private final String token;
  private final AssetSource assets;
  private final BackupStore store;
  private final Set<String> relayHosts;   // the hosts the relay may contact
  private final Log log;

  private volatile ServerSocket socket;
  private ExecutorService pool;

  LocalServer(int port, String token, AssetSource assets, BackupStore store,
              Set<String> relayHosts, Log log) {
    this.port = port;
    this.token = token;
    this.assets = assets;
    this.store = store;
    this.relayHosts = relayHosts;
    this.log = log;
  }

  String origin() { return "http://127.0.0.1:" + port; }

  void start() throws IOException {
    ServerSocket ss = new ServerSocket();
    // SO_REUSEADDR only takes effect when set before bind. It lets a restart rebind the port while
    // old connections sit in TIME_WAIT.
    ss.setReuseAddress(true);
    // Up to 64 pending connections queue before accept.
    ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
    this.socket = ss;
    this.pool = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "suites-http");
        // Daemon threads do not keep the process alive.
        t.setDaemon(true);
        return t;
      }
    });
    Thread accept = new Thread(new Runnable() {
      public void run() { acceptLoop(); }
    }, "suites-accept");
    accept.setDaemon(true);
    accept.start();
  }

  void stop() {
    // Closing the socket makes accept() throw, which ends acceptLoop.
    try { if (socket != null) socket.close(); } catch (IOException ignored) { }
    // shutdownNow interrupts handlers still running.
    if (pool != null) pool.shutdownNow();
  }

  private void acceptLoop() {
    while (socket != null && !socket.isClosed()) {
      final Socket client;
      try {
        client = socket.accept();
        pool.execute(new Runnable() {
          public void run() { handle(client); }
        });
      } catch (IOException e) {
        // An accept failure while the socket is still open is skipped and accepting goes on.
        if (socket == null || socket.isClosed()) return;
      }
    }
  }

  // ---------------------------------------------------------------
  // One connection = one request.
  // ---------------------------------------------------------------

  private void handle(Socket client) {
    try {
      // Each read of the head may wait 10 s, and readHead's deadline also bounds the head as a
      // whole. A timeout throws and ends in the IOException catch with no answer.
      client.setSoTimeout((int) HEAD_DEADLINE_MS);
      InputStream in = new BufferedInputStream(client.getInputStream());
      OutputStream out = new BufferedOutputStream(client.getOutputStream());

      Request req = readHead(in);
      if (req == null) return;              // closed, oversize, malformed or too slow — answer nothing

      // Refuse what can be refused on the headers alone, before the
      // body is read, so an oversize upload is never accepted.
      Response early = refuseEarly(req);

      Response res;
      if (early != null) {
        res = early;
      } else {
        // Body reads may wait 30 s each instead of the head's 10 s.
        client.setSoTimeout(30000);
        if (!readBody(in, req)) {
          res = null;                       // the body never arrived intact: answer nothing
        } else {
          try {
            res = route(req);
          } catch (Exception e) {
            // The exception message becomes the error text; a null message becomes "null".
            res = Response.json(500, err(String.valueOf(e.getMessage())));
          } catch (OutOfMemoryError e) {
            res = Response.json(500, err("not enough memory for this request"));
          }
        }
      }

      if (res != null) {
        write(out, req, res);
        out.flush();
        // Half-closing after the flush marks the end of the response before close().
        try { client.shutdownOutput(); } catch (IOException ignored) { }
      }
    } catch (IOException ignored) {
      // a peer that hung up or timed out is that peer's problem
    } catch (RuntimeException ignored) {
      // a malformed request must never take the server down
    } catch (OutOfMemoryError ignored) {
      // one request running out of room must not take the server down
    } finally {
      try { client.close(); } catch (IOException ignored) { }
    }
  }

  // Reject, on the headers alone:
  //  - a wrong Host (DNS rebinding); and
  //  - a declared body anywhere but an authorized backup save, or one
  //    larger than the body cap.
  // The body of a refused request is never read.
  private Response refuseEarly(Request req) {
    if (!hostOk(req)) return Response.json(403, err("unknown host name"));
    long declared = req.declared();
    // A malformed length is -1, not 0, so it goes on to the checks below.
    if (declared == 0) return null;         // declares no body — that is fine
    boolean wanted = req.method.equals("POST") && req.path.equals("/api/backup/save");
    if (!wanted) return Response.json(413, err("unexpected request body"));
    if (!authorized(req)) return Response.json(403, err("not allowed"));
    // On the save path a caller without the cookie gets 403 before any size is judged. A malformed
    // length (-1) and anything over MAX_BODY end here with 413.
    if (declared < 0 || declared > MAX_BODY) return Response.json(413, err("empty or too large"));
    return null;                            // drain and route it after the guards
  }

  /** Read exactly the declared body (only a write we have vetted ever gets one). */
  private static boolean readBody(InputStream in, Request req) throws IOException {
    // The cast cannot overflow, because a body is only read after refuseEarly let it through, and
    // that caps it at MAX_BODY (50 MiB).
    int length = (int) req.declared();
    if (length <= 0) return true;
    byte[] body = new byte[length];
    for (int n = 0; n < length; ) {
      int read = in.read(body, n, length - n);
      if (read < 0) return false;           // the client gave up on its own body
      n += read;
    }
    req.body = body;
    return true;
  }

  private static final class Request {
    String method = "";
    String path = "";
    String query = "";
    final Map<String, String> headers = new HashMap<String, String>();
    byte[] body = new byte[0];

    String header(String name) {
      String v = headers.get(name.toLowerCase(Locale.US));
      // An absent header reads as "", so callers compare strings and never see null.
      return v == null ? "" : v;
    }

    /** The declared body length: -1 = malformed, 0 = not given. */
    long declared() {
      String cl = header("content-length");
      if (cl.isEmpty()) return 0;
      try {
        long n = Long.parseLong(cl);
        return n < 0 ? -1 : n;
      } catch (NumberFormatException e) {
        return -1;
      }
    }
  }

  private static final class Response {
    int status = 200;
    String type = "application/json; charset=utf-8";
    byte[] body = new byte[0];
    final Map<String, String> extra = new LinkedHashMap<String, String>();

    static Response json(int status, Object value) {
      Response r = new Response();
      r.status = status;
      r.body = MiniJson.stringify(value).getBytes(UTF8);
      return r;
    }
  }

  /** @return null when the request was closed, oversized, malformed or too slow. */
  private static Request readHead(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int c;
    long deadline = System.currentTimeMillis() + HEAD_DEADLINE_MS;
    // Read until the blank line that ends the headers. We never read
    // past it, so no body bytes are consumed.
    int state = 0;
    while (state < 4) {
      c = in.read();
      if (c < 0) return null;
      if (System.currentTimeMillis() > deadline) return null;
      head.write(c);
      if (head.size() > MAX_HEAD) return null;
      // Four states track "\r\n\r\n": 1 after CR, 2 after CRLF, 3 after CRLFCR, 4 at the blank
      // line. A stray CR in state 1 or 3 restarts at 1, so "\r\r\n\r\n" still ends the head.
      if (state == 0 || state == 2) state = (c == '\r') ? state + 1 : 0;
      else if (state == 1 || state == 3) state = (c == '\n') ? state + 1 : (c == '\r' ? 1 : 0);
    }
    String[] lines = new String(head.toByteArray(), UTF8).split("\r\n");
    String[] first = lines[0].split(" ");
    if (first.length < 2) return null;
    Request req = new Request();
    req.method = first[0].toUpperCase(Locale.US);
    String target = first[1];
    int q = target.indexOf('?');
    req.path = q < 0 ? target : target.substring(0, q);
    req.query = q < 0 ? "" : target.substring(q + 1);
    for (int i = 1; i < lines.length; i++) {
      int colon = lines[i].indexOf(':');
      if (colon > 0) {
        // Names are lowercased to match header(); a repeated header keeps its last value.
        req.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US),
            lines[i].substring(colon + 1).trim());
      }
    }
    return req;
  }

  private static String reason(int status) {
    switch (status) {
      case 200: return "OK";
      case 204: return "No Content";
      case 301: return "Moved Permanently";
      case 302: return "Found";
      case 304: return "Not Modified";
      case 400: return "Bad Request";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 413: return "Payload Too Large";
      case 502: return "Bad Gateway";
      default: return status >= 500 ? "Server Error" : "Status";
    }
  }

  private static void write(OutputStream out, Request req, Response res) throws IOException {
    StringBuilder head = new StringBuilder();
    head.append("HTTP/1.1 ").append(res.status).append(' ').append(reason(res.status)).append("\r\n");
    // A 204 carries neither Content-Type nor Content-Length.
    if (res.status != 204) {
      head.append("Content-Type: ").append(res.type).append("\r\n");
      head.append("Content-Length: ").append(res.body.length).append("\r\n");
    }
    head.append("Cache-Control: no-cache\r\n");
    head.append("X-Content-Type-Options: nosniff\r\n");
    for (Map.Entry<String, String> e : res.extra.entrySet()) {
      head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
    }
    // Every response closes the connection, so each connection carries one request.
    head.append("Connection: close\r\n\r\n");
    out.write(head.toString().getBytes(UTF8));
    // HEAD gets the same Content-Length as GET but no body.
    if (!req.method.equals("HEAD") && res.status != 204) out.write(res.body);
  }

  // ---------------------------------------------------------------
  // Routing.
  // ---------------------------------------------------------------

  private static Map<String, Object> err(String message) {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    map.put("ok", Boolean.FALSE);
    map.put("error", message);
    return map;
  }

  private static Map<String, String> params(String query) {
    Map<String, String> out = new HashMap<String, String>();
    if (query.isEmpty()) return out;
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      String key = decode(eq < 0 ? pair : pair.substring(0, eq), true);
      String value = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
      // The first value of a repeated key wins: "url=a&url=b" gives url = a.
      if (!out.containsKey(key)) out.put(key, value);
    }
    return out;
  }

  // Percent-decoding: only a well-formed %XX is decoded; anything else
  // passes through untouched. With plusIsSpace, '+' becomes a space,
  // as in a query string.
  static String decode(String value, boolean plusIsSpace) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // A %XX escape needs two characters after the '%'; "%4" at the end passes through unchanged.
      // parseInt would take a sign, so the first character must itself be a hex digit.
      if (c == '%' && i + 2 < value.length() && Character.digit(value.charAt(i + 1), 16) >= 0) {
        try {
          out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
          i += 2;
          continue;
        } catch (NumberFormatException e) {
          // not a valid escape: fall through and pass the % through
        }
      } else if (c == '+' && plusIsSpace) {
        out.write(' ');
        continue;
      }
      byte[] bytes = new StringBuilder().appendCodePoint(value.codePointAt(i)).toString().getBytes(UTF8);
      out.write(bytes, 0, bytes.length);
      // A supplementary character spans two chars, so both are encoded together and the low
      // surrogate is skipped.
      if (Character.isSupplementaryCodePoint(value.codePointAt(i))) i++;
    }
    return new String(out.toByteArray(), UTF8);
  }

  // Answer only when *accessed* under 127.0.0.1 / localhost — never
  // under a DNS name that merely resolves to the loopback address
  // (DNS rebinding).
  private boolean hostOk(Request req) {
    String host = req.header("host").toLowerCase(Locale.US);
    int colon = host.lastIndexOf(':');
    // Strip a trailing port but not the colons inside a bracketed IPv6 literal. "localhost:8080"
    // becomes "localhost", while "[::1]" keeps its colons because its ']' comes after the last
    // colon, so it is never accepted.
    if (colon > 0 && host.indexOf(']') < colon) host = host.substring(0, colon);
    return host.equals("127.0.0.1") || host.equals("localhost");
  }

  private boolean authorized(Request req) {
    String[] cookies = req.header("cookie").split(";");
    for (String raw : cookies) {
      String c = raw.trim();
      if (c.startsWith("suites_token=")
          && constantTimeEquals(c.substring("suites_token=".length()), token)) {
        return true;
      }
    }
    return false;
  }

  // Constant-time, so the token cannot be discovered one character
  // per timing measurement.
  private static boolean constantTimeEquals(String a, String b) {
    // Different lengths return at once; only equal-length strings are compared in full.
    if (a.length() != b.length()) return false;
    int diff = 0;
    for (int i = 0; i < a.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
    return diff == 0;
  }

  // A save must come from our own origin (or carry no origin at all,
  // as non-browser tooling does) — otherwise it is a cross-origin
  // form post trying to write to the device.
  private boolean sameOrigin(Request req) {
    String origin = req.header("origin");
    // Browsers send the literal "null" for opaque origins (sandboxed or redirected cross-site
    // contexts); it is not our origin, so it is refused.
    return origin.isEmpty() || origin.equals(origin())
        || origin.equals("http://localhost:" + port);
  }

  private Response route(Request req) throws IOException {
    if (!hostOk(req)) return Response.json(403, err("unknown host name"));
    String path = req.path;

    if (path.startsWith("/api/")) {
      if (!authorized(req)) return Response.json(403, err("not allowed"));
      if (path.equals("/api/backup/ping") && (req.method.equals("GET") || req.method.equals("HEAD"))) return ping();
      if (path.equals("/api/backup/list") && req.method.equals("GET")) return list(params(req.query));
      if (path.equals("/api/backup/save") && req.method.equals("POST")) return save(req);
      if (path.equals("/api/relay") && req.method.equals("GET")) return relay(req, params(req.query));
      return Response.json(404, err("not found"));
    }

    // Static site root: a path naming a backup file reaches our own
    // backups instead of being served from the page bundle.
    String rel = decode(path.startsWith("/") ? path.substring(1) : path, false);
    // Matched on the decoded path, so a percent-encoded backup name is recognised too. This branch
    // runs before the method check and the asset lookup.
    if (BackupStore.FILE.matcher(rel).matches()) {
      if (!authorized(req)) return Response.json(403, err("not allowed"));
      byte[] body = store.read(rel);
      if (body == null) return Response.json(404, err("not found"));
      Response ok = new Response();
      ok.body = body;   // served with the default JSON type
      return ok;
    }

    if (!req.method.equals("GET") && !req.method.equals("HEAD"))
      return Response.json(405, err("method not allowed"));
    // An empty path serves index.html.
    if (rel.isEmpty()) rel = "index.html";
    // Tested after decoding, so "%2e%2e/" is caught just like "../".
    if (rel.contains("..") || rel.contains("\\") || rel.startsWith("/") || rel.indexOf('\0') >= 0)
      return Response.json(404, err("not found"));

    byte[] file = assets.read(rel);
    if (file == null) {
      Response nf = new Response();
      nf.status = 404;
      nf.type = "text/plain; charset=utf-8";
      nf.body = ("Not found: " + rel).getBytes(UTF8);
      return nf;
    }
    Response ok = new Response();
    int dot = rel.lastIndexOf('.');
    String ext = dot < 0 ? "" : rel.substring(dot + 1).toLowerCase(Locale.US);
    ok.type = TYPES.containsKey(ext) ? TYPES.get(ext) : "application/octet-stream";
    ok.body = file;
    return ok;
  }

  private Response ping() {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    map.put("ok", Boolean.TRUE);
    map.put("dir", store.where());
    map.put("keep", store.keep);
    map.put("relay", !relayHosts.isEmpty());          // on while any host is allowed
    // The hosts themselves, so a page can say plainly WHICH hosts it
    // will let ask the network — never a host not listed here.
    map.put("relay_hosts", new ArrayList<String>(new TreeSet<>(relayHosts)));
    map.put("app", "android");
    return Response.json(200, map);
  }

  private Response list(Map<String, String> q) {
    // A missing suite is validated as "".
    String suite = q.containsKey("suite") ? q.get("suite") : "";
    String app = q.get("app");   // null = every bundle
    if (!BackupStore.SLUG.matcher(suite).matches() ||
        (app != null && !BackupStore.SLUG.matcher(app).matches())) {
      return Response.json(400, err("bad suite or app"));
    }
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    map.put("ok", Boolean.TRUE);
    map.put("files", new ArrayList<String>(store.list(suite, app)));
    return Response.json(200, map);
  }

  private Response save(Request req) throws IOException {
    // The cookie was already checked, in refuseEarly or in route, before the origin is.
    if (!sameOrigin(req)) return Response.json(403, err("wrong origin"));
    // A save that declared no body arrives here with the empty default array.
    if (req.body.length == 0) return Response.json(413, err("empty or too large"));

    Object parsed;
    try {
      parsed = MiniJson.parse(new String(req.body, UTF8));
    } catch (IllegalArgumentException e) {
      return Response.json(400, err("not JSON"));
    }
    if (!(parsed instanceof Map)) return Response.json(400, err("not a backup request"));
    Map<?, ?> b = (Map<?, ?>) parsed;
    Object suite = b.get("suite");
    Object appId = b.get("app");
    // A missing tag counts as ""; only "" and "pre-restore" are accepted.
    Object tag = b.containsKey("tag") ? b.get("tag") : "";
    Object payload = b.get("payload");
    if (!(suite instanceof String) || !(appId instanceof String) || !(tag instanceof String)
        || !(payload instanceof Map)
        || !BackupStore.SLUG.matcher((String) suite).matches()
        || !BackupStore.SLUG.matcher((String) appId).matches()
        || !(((String) tag).isEmpty() || tag.equals("pre-restore"))) {
      return Response.json(400, err("bad suite, app or payload"));
    }

    // What is stored is the payload re-serialized from the parsed map, not the uploaded text, and
    // "bytes" reports that length.
    byte[] bytes = MiniJson.stringify(payload).getBytes(UTF8);
    String file = store.save((String) suite, (String) appId, (String) tag, bytes);
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    map.put("ok", Boolean.TRUE);
    map.put("file", file);
    map.put("bytes", bytes.length);
    if (log != null) log.log("backup " + file);
    return Response.json(200, map);
  }

  // The relay is the ONLY way the page reaches outside the loopback
  // address. It fetches only from the allowed hosts, every hop of a
  // redirect is re-checked, and it speaks HTTPS only.
  // True when `url` is an https URL on an allowed host: no userinfo
  // (`https://host@evil` must not slip past a host check) and the
  // default HTTPS port only.
  private boolean relayAllowed(URL url) {
    return url != null
        && "https".equals(url.getProtocol())
        && url.getHost() != null
        && relayHosts.contains(url.getHost().toLowerCase(Locale.US))
        && url.getUserInfo() == null
        && url.getPort() == -1;
  }

  private Response relay(Request req, Map<String, String> q) throws IOException {
    // An empty allowlist means the relay is off.
    if (relayHosts.isEmpty())
      return Response.json(404, err("relay is off"));
    // A browser that announces a cross-site origin for this request is
    // refused outright.
    if (req.header("sec-fetch-site").equals("cross-site")) {
      return Response.json(403, err("wrong origin"));
    }

    String target = q.containsKey("url") ? q.get("url") : "";
    URL url;
    try {
      // toURL throws IllegalArgumentException for a URI that is not absolute, hence that catch.
      url = new URI(target).toURL();
    } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
      return Response.json(403, err("address not allowed"));
    }
    if (!relayAllowed(url)) return Response.json(403, err("address not allowed"));

    HttpURLConnection conn = null;
    try {
      for (int hop = 0; ; hop++) {
        conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(false);
        // Identify as the relay it is, not as a browser.
        conn.setRequestProperty("Accept", req.header("accept").isEmpty() ? "application/json" : req.header("accept"));
        conn.setRequestProperty("User-Agent", "Scienista relay");

        int code = conn.getResponseCode();
        // A 304 is not treated as a redirect and is relayed as it stands.
        if (code >= 300 && code <= 399 && code != 304) {
          String location = conn.getHeaderField("Location");
          conn.disconnect();
          if (location == null) return Response.json(502, err("redirect without an address"));
          // hop counts the responses already seen, so at most MAX_REDIRECTS (4) redirects are
          // followed and a fifth redirect response is refused.
          if (hop >= MAX_REDIRECTS) return Response.json(502, err("too many redirects"));
          // Every Location goes through the same allowlist check as the first URL.
          URL next = new URL(url, location);   // resolves relative redirects, too
          if (!relayAllowed(next)) return Response.json(403, err("redirected to an address that is not allowed"));
          url = next;
          continue;
        }

        InputStream src = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        byte[] body = new byte[0];
        if (src != null) {
          int declared = conn.getContentLength();
          if (declared > RELAY_MAX) {
            src.close();
            return Response.json(502, err("response too large"));
          }
          // With no declared length, start at 64 KiB and let the buffer grow.
          ByteArrayOutputStream buf = new ByteArrayOutputStream(declared > 0 ? declared : 64 * 1024);
          byte[] chunk = new byte[16384];
          for (int n; (n = src.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
            // Checked while streaming as well, since Content-Length may be absent (-1) or smaller
            // than what the upstream actually sends.
            if (buf.size() > RELAY_MAX) return Response.json(502, err("response too large"));
          }
          src.close();
          body = buf.toByteArray();
        }

        Response out = new Response();
        out.status = code;
        out.type = conn.getContentType() == null ? "application/octet-stream" : conn.getContentType();
        out.body = body;
        // A few headers a page may genuinely use; never Set-Cookie,
        // never the upstream's CORS.
        for (String h : new String[]{"X-Total-Results", "Link"}) {
          String v = conn.getHeaderField(h);
          if (v != null) out.extra.put(h, v);
        }
        // Relayed content is sandboxed so it cannot act as our origin.
        out.extra.put("Content-Security-Policy", "sandbox");
        return out;
      }
    } catch (IOException e) {
      return Response.json(502, err("could not reach " + url.getHost() + ": " + e.getMessage()));
    } finally {
      // Runs on every exit, including the returns inside the loop. Earlier hops were already
      // disconnected before following their redirect.
      if (conn != null) conn.disconnect();
    }
  }

  /** One line per fact of interest: the origin and where backups go. */
  List<String> describe() {
    List<String> out = new ArrayList<String>();
    out.add("origin " + origin());
    out.add("backups " + store.where());
    return out;
  }
}
