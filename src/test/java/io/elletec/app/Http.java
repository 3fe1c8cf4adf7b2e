package io.elletec.app;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** One raw HTTP exchange with the app's server, with Host, Origin and Cookie as given. */
final class Http {
    static final String HOST = "Host: 127.0.0.1:" + SuitesApp.PORT + "\r\n";

    final int status;
    final String head;
    final byte[] body;

    /**
     * ISO-8859-1 maps each byte to one char, so the index of the blank line in the string is also
     * its byte offset, and end + 4 skips the CRLFCRLF. The status is the second space-separated
     * word, e.g. "200" from "HTTP/1.1 200 OK". A reply without a blank line gives end -1, and
     * substring throws.
     */
    private Http(byte[] response) {
        String all = new String(response, StandardCharsets.ISO_8859_1);
        int end = all.indexOf("\r\n\r\n");
        head = all.substring(0, end);
        status = Integer.parseInt(head.split(" ")[1]);
        body = java.util.Arrays.copyOfRange(response, end + 4, response.length);
    }

    /** The session cookie as the page sends it. */
    static String cookie() {
        return "Cookie: suites_token=" + AppCase.app().token() + "\r\n";
    }

    static Http call(String method, String target, String headers, byte[] body) throws IOException {
        try (Socket s = new Socket("127.0.0.1", SuitesApp.PORT)) {
            OutputStream out = s.getOutputStream();
            // Content-Length is written only for a non-empty body, so a GET carries no length
            // line.
            out.write((method + " " + target + " HTTP/1.1\r\n" + headers
                    + (body.length > 0 ? "Content-Length: " + body.length + "\r\n" : "")
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
            // readAllBytes returns only at end of stream, so this call blocks until the server
            // closes the socket after its answer.
            return new Http(s.getInputStream().readAllBytes());
        }
    }

    static Http get(String target, String headers) throws IOException {
        return call("GET", target, headers, new byte[0]);
    }

    /**
     * Matches "name:" case-insensitively and returns the first such line's value, trimmed, or null
     * when none matches. For example, "content-type: application/json" asked for as "Content-Type"
     * gives "application/json"; cutting at name.length() + 1 relies on lower-casing keeping the
     * length of ASCII names.
     */
    String header(String name) {
        for (String line : head.split("\r\n")) {
            if (line.toLowerCase(Locale.US).startsWith(name.toLowerCase(Locale.US) + ":")) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
