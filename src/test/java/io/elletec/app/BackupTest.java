package io.elletec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BackupTest extends AppCase {
    private static Http save(String headers, String json) throws Exception {
        return Http.call("POST", "/api/backup/save", Http.HOST + headers,
                json.getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(String query) throws Exception {
        Http r = Http.get("/api/backup/list?" + query, Http.HOST + Http.cookie());
        assertEquals(r.text(), 200, r.status);
        return (List<String>) ((Map<?, ?>) MiniJson.parse(r.text())).get("files");
    }

    @Test
    public void saveStoresThePayloadAndTellsItsName() throws Exception {
        Http r = save(Http.cookie() + OWN,
                "{\"suite\":\"lab-notebook\",\"app\":\"notes\",\"payload\":{\"a\":[1,\"x\"]}}");
        assertEquals(200, r.status);
        Map<?, ?> answer = (Map<?, ?>) MiniJson.parse(r.text());
        String file = (String) answer.get("file");
        assertTrue(file, BackupStore.FILE.matcher(file).matches());
        assertEquals((long) "{\"a\":[1,\"x\"]}".length(), answer.get("bytes"));
        assertEquals(200, save(Http.cookie(), "{\"suite\":\"a\",\"app\":\"b\",\"payload\":{}}").status);
    }

    @Test
    public void listGivesTheNewestFirst() throws Exception {
        String older = saved("lab", "notes", "");
        String newer = saved("lab", "notes", "pre-restore");
        String other = saved("lab", "plots", "");
        assertEquals(Arrays.asList(newer, older), list("suite=lab&app=notes"));
        assertEquals(Arrays.asList(other, newer, older), list("suite=lab"));
    }

    @Test
    public void backupFileGivesItsPayload() throws Exception {
        String file = saved("paper-kit", "drafts", "");
        Http r = Http.get("/" + file, Http.HOST + Http.cookie());
        assertEquals(200, r.status);
        assertEquals("{\"n\":1}", r.text());
    }

    @Test
    public void pingTellsTheSetUp() throws Exception {
        Map<?, ?> ping = (Map<?, ?>) MiniJson.parse(
                Http.get("/api/backup/ping", Http.HOST + Http.cookie()).text());
        assertEquals(Boolean.TRUE, ping.get("ok"));
        assertEquals(app().getFilesDir() + "/backups", ping.get("dir"));
        assertEquals((long) SuitesApp.KEEP, ping.get("keep"));
        assertEquals(Boolean.TRUE, ping.get("relay"));
        assertEquals(new java.util.ArrayList<>(LocalServer.DEFAULT_RELAY), ping.get("relay_hosts"));
        assertEquals("android", ping.get("app"));
        Http head = Http.call("HEAD", "/api/backup/ping", Http.HOST + Http.cookie(), new byte[0]);
        assertEquals(200, head.status);
        assertEquals(0, head.body.length);
    }

    @Test
    public void onlyTheNewestKeepOfASuiteAndAppStay() throws Exception {
        String first = saved("hpc-workbench", "jobs", "");
        String second = saved("hpc-workbench", "jobs", "");
        String elsewhere = saved("hpc-workbench", "queues", "");
        for (int i = 0; i < SuitesApp.KEEP - 1; i++) saved("hpc-workbench", "jobs", "");
        List<String> jobs = list("suite=hpc-workbench&app=jobs");
        assertEquals(SuitesApp.KEEP, jobs.size());
        assertFalse(jobs.contains(first));
        assertTrue(jobs.contains(second));
        assertEquals(Arrays.asList(elsewhere), list("suite=hpc-workbench&app=queues"));
        assertEquals(404, Http.get("/" + first, Http.HOST + Http.cookie()).status);
    }

    @Test
    public void aSuiteThatBeginsAnothersNameGetsOnlyItsOwn() throws Exception {
        String lab = saved("lab", "notes", "");
        saved("lab-notebook", "notes", "");
        assertEquals(Arrays.asList(lab), list("suite=lab"));
    }

    @Test
    public void badNamesAndTagsAreRefused() throws Exception {
        for (String bad : new String[] {"Lab", "lab--notebook", "-lab", "",
                "a123456789a123456789a123456789a123456789a123456789a123456789abcde"}) {
            assertEquals(bad, 400, save(Http.cookie(),
                    "{\"suite\":\"" + bad + "\",\"app\":\"a\",\"payload\":{}}").status);
            assertEquals(bad, 400, save(Http.cookie(),
                    "{\"suite\":\"s\",\"app\":\"" + bad + "\",\"payload\":{}}").status);
            assertEquals(bad, 400, Http.get("/api/backup/list?suite=" + bad,
                    Http.HOST + Http.cookie()).status);
        }
        assertEquals(400, save(Http.cookie(),
                "{\"suite\":\"s\",\"app\":\"a\",\"tag\":\"daily\",\"payload\":{}}").status);
        assertEquals(400, save(Http.cookie(), "{\"suite\":\"s\",\"app\":\"a\",\"payload\":[]}").status);
        assertEquals(400, Http.get("/api/backup/list?suite=s&app=A", Http.HOST + Http.cookie()).status);
    }

    @Test
    public void aSaveFromAnotherOriginOrWithoutTheCookieIsRefused() throws Exception {
        String body = "{\"suite\":\"s\",\"app\":\"a\",\"payload\":{}}";
        assertEquals(403, save(Http.cookie() + "Origin: http://evil.example\r\n", body).status);
        assertEquals(403, save(Http.cookie() + "Origin: http://127.0.0.1:1\r\n", body).status);
        assertEquals(403, save(Http.cookie() + "Origin: null\r\n", body).status);
        assertEquals(200, save(Http.cookie() + "Origin: http://localhost:" + SuitesApp.PORT + "\r\n",
                body).status);
        assertEquals(403, save(OWN, body).status);
        assertEquals(403, save("Cookie: suites_token=wrong\r\n", body).status);
        assertEquals(403, Http.get("/api/backup/list?suite=s", Http.HOST).status);
    }

    @Test
    public void emptyTooLargeOrMisplacedBodiesAreRefused() throws Exception {
        assertEquals(413, save(Http.cookie(), "").status);
        assertEquals(413, save(Http.cookie() + "Content-Length: 52428801\r\n", "").status);
        assertEquals(413, save(Http.cookie() + "Content-Length: x\r\n", "").status);
        assertEquals(413, Http.call("POST", "/api/backup/list", Http.HOST + Http.cookie(),
                new byte[] {'{', '}'}).status);
        assertEquals(413, Http.call("PUT", "/index.html", Http.HOST, new byte[] {1}).status);
    }

    @Test
    public void backupFileNeedsTheCookieAndMustExist() throws Exception {
        String file = saved("paper-kit", "drafts", "");
        assertEquals(403, Http.get("/" + file, Http.HOST).status);
        assertEquals(403, Http.get("/" + file, Http.HOST + "Cookie: suites_token=x\r\n").status);
        assertEquals(404, Http.get("/" + file.replace("drafts", "other"), Http.HOST + Http.cookie()).status);
    }

    @Test
    public void bodiesThatAreNotJsonAreRefused() throws Exception {
        for (String bad : new String[] {"{", "nope", "{\"suite\":\"s\"} x", "[1,]", "{\"a\" 1}", "\"\\q\"",
                // A signed escape and a number beyond a double would be stored as other text.
                "{\"suite\":\"s\",\"app\":\"a\",\"payload\":{\"x\":\"\\u+041\"}}",
                "{\"suite\":\"s\",\"app\":\"a\",\"payload\":{\"x\":1e999}}"}) {
            assertEquals(bad, 400, save(Http.cookie(), bad).status);
        }
    }

    @Test
    public void nestedValuesWithEscapesComeBackWhole() {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("quote\"back\\slash", "line\nbreak\ttab\u0001\u00e9\u2028");
        inner.put("numbers", Arrays.asList(0L, -12L, 3.5, 1.0E-7, 12345678901234L));
        inner.put("flags", Arrays.asList(true, false, null));
        Map<String, Object> outer = new LinkedHashMap<>();
        outer.put("inner", inner);
        outer.put("empty", new LinkedHashMap<>());
        outer.put("none", Arrays.asList());
        assertEquals(outer, MiniJson.parse(MiniJson.stringify(outer)));
        assertEquals("\u00e9/", MiniJson.parse(" \"\\u00e9\\/\" "));
        try {
            MiniJson.parse("\"a\nb\"");
            fail("a raw line break in a string parsed");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
