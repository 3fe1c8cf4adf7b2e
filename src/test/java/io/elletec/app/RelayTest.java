/*
 * Tests the app's /api/relay endpoint against an Upstream HTTPS server that serves a temporary
 * folder holding entry/1abc.json. Extra handlers on that server add redirect chains, a redirect to
 * a host off the allowlist and an oversized answer. Each test sends raw requests through Http,
 * with Host and the session cookie added by relay, and checks status, headers and body. Upstream
 * is given the trust store named by the javax.net.ssl system properties, so those must be set
 * before setup runs. The last test restarts the app's server with an empty host set.
 */
package io.elletec.app;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import upstream.Upstream;

public class RelayTest extends AppCase {
    private File folder;
    private Upstream upstream;

    @Before
    public void startUpstream() throws Exception {
        folder = Files.createTempDirectory("upstream").toFile();
        new File(folder, "entry").mkdir();
        // This exact JSON is what the tests expect the relay to return byte for byte.
        Files.write(new File(folder, "entry/1abc.json").toPath(), "{\"id\":\"1ABC\"}".getBytes(StandardCharsets.UTF_8));
        upstream = new Upstream(folder.toPath(), System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword"));
        // /hop/N answers with N redirects, between two allowed hosts, before the file.
        upstream.server.createContext("/hop/", exchange -> {
            int n = Integer.parseInt(exchange.getRequestURI().getPath().substring("/hop/".length()));
            // For /hop/4 the chain is: 4 (even) to the files host /hop/3, 3 to the data host
            // /hop/2, 2 to /hop/1, and 1 to the relative /entry/1abc.json, which is four 302s in
            // all before the file.
            String host = n % 2 == 0 ? "https://files.rcsb.org" : "https://data.rcsb.org";
            exchange.getResponseHeaders().set("Location", n == 1 ? "/entry/1abc.json" : host + "/hop/" + (n - 1));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        upstream.server.createContext("/away", exchange -> {
            exchange.getResponseHeaders().set("Location", "https://example.org/entry/1abc.json");
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        });
        upstream.server.createContext("/huge", exchange -> {
            // The answer announces a 31 MiB body in its length header and closes without writing
            // it; crossSiteFetchesAndHugeAnswersAreRefused expects 502 for it.
            exchange.sendResponseHeaders(200, 31 * 1024 * 1024);
            exchange.close();
        });
    }

    @After
    public void stopUpstream() {
        upstream.stop();
    }

    private static Http relay(String url, String headers) throws Exception {
        // The target is URL-encoded so that characters such as ?, & and # stay inside the url
        // parameter; Host and the cookie are always sent, with the test's own headers after them.
        return Http.get("/api/relay?url=" + URLEncoder.encode(url, "UTF-8"), Http.HOST + Http.cookie() + headers);
    }

    @Test
    public void anAllowedFileComesBackSandboxed() throws Exception {
        Http r = relay("https://data.rcsb.org/entry/1abc.json", "");
        assertEquals(200, r.status);
        assertEquals("application/json", r.header("Content-Type"));
        assertEquals("sandbox", r.header("Content-Security-Policy"));
        assertEquals("{\"id\":\"1ABC\"}", r.text());
        // The host is allowed but the file is absent from the folder, so the upstream's 404 and
        // its "not found" body come back unchanged.
        Http missing = relay("https://alphafold.ebi.ac.uk/entry/none.json", "");
        assertEquals(404, missing.status);
        assertEquals("not found", missing.text());
    }

    @Test
    public void addressesOffTheAllowlistAreRefused() throws Exception {
        // Each entry is refused for a different reason: a plain http scheme, a host off the list,
        // an allowed name used as a prefix of another host, an explicit port, user info, no scheme
        // at all, and an empty string. The url is passed as the assertion message, so a failure
        // names the entry.
        for (String url : new String[] {"http://data.rcsb.org/entry/1abc.json",
                "https://example.org/entry/1abc.json", "https://data.rcsb.org.example.org/",
                "https://data.rcsb.org:8443/entry/1abc.json", "https://me@data.rcsb.org/entry/1abc.json",
                "data.rcsb.org/entry/1abc.json", ""}) {
            assertEquals(url, 403, relay(url, "").status);
        }
    }

    @Test
    public void eachRedirectIsCheckedAndAFifthIsRefused() throws Exception {
        Http followed = relay("https://data.rcsb.org/hop/4", "");
        assertEquals(200, followed.status);
        assertEquals("{\"id\":\"1ABC\"}", followed.text());
        // Four redirects are followed, but /hop/5 needs a fifth and is refused with 502. /away
        // starts on an allowed host yet redirects off the list, so each hop is checked again and
        // the answer is 403.
        assertEquals(502, relay("https://data.rcsb.org/hop/5", "").status);
        assertEquals(403, relay("https://search.rcsb.org/away", "").status);
    }

    @Test
    public void crossSiteFetchesAndHugeAnswersAreRefused() throws Exception {
        assertEquals(403, relay("https://data.rcsb.org/entry/1abc.json", "Sec-Fetch-Site: cross-site\r\n").status);
        assertEquals(200, relay("https://data.rcsb.org/entry/1abc.json", "Sec-Fetch-Site: same-origin\r\n").status);
        assertEquals(502, relay("https://rest.uniprot.org/huge", "").status);
        // This request carries no cookie, so it is refused with 403 even though the target is
        // allowed.
        assertEquals(403, Http.get("/api/relay?url=https://data.rcsb.org/entry/1abc.json", Http.HOST).status);
    }

    @Test
    public void anEmptyAllowlistTurnsTheRelayOff() throws Exception {
        // The running server is stopped first because the replacement binds the same
        // SuitesApp.PORT.
        stopServer();
        LocalServer off = new LocalServer(SuitesApp.PORT, app().token(), null,
                new BackupStore(folder, 1), Collections.<String>emptySet(), null);
        off.start();
        try {
            // With an empty host set, ping reports the relay as off with no hosts, and the
            // endpoint answers 404 rather than 403.
            Map<?, ?> ping = (Map<?, ?>) MiniJson.parse(Http.get("/api/backup/ping", Http.HOST + Http.cookie()).text());
            assertEquals(Boolean.FALSE, ping.get("relay"));
            assertEquals(Collections.emptyList(), ping.get("relay_hosts"));
            assertEquals(404, relay("https://data.rcsb.org/entry/1abc.json", "").status);
        } finally {
            // This sits in finally so the port is released even when an assertion fails.
            off.stop();
        }
    }
}
