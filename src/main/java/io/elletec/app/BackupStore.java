package io.elletec.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backups the pages save, one file each, in a folder of the app's own
 * storage: suite__app__time[__tag].json. Only the newest `keep` of one suite
 * and app stay.
 */
final class BackupStore {

  private static final String SLUG_TEXT = "(?=[a-z0-9-]{1,64}(?![a-z0-9-]))[a-z0-9]+(?:-[a-z0-9]+)*";
  /** A suite or app name: lowercase letters and digits, single inner hyphens, 1 to 64 long. */
  static final Pattern SLUG = Pattern.compile(SLUG_TEXT);
  /** Exactly the names save() makes; groups: suite, app, time. */
  static final Pattern FILE = Pattern.compile("(" + SLUG_TEXT + ")__(" + SLUG_TEXT + ")__"
      + "(\\d{8}-\\d{6}-\\d{3})(?:__pre-restore)?\\.json");

  final int keep;
  private final File dir;
  private long last;   // the time of the newest name made, so no two names share one

  BackupStore(File dir, int keep) {
    this.dir = dir;
    this.keep = keep;
  }

  String where() { return dir.getAbsolutePath(); }

  synchronized String save(String suite, String app, String tag, byte[] bytes) throws IOException {
    last = Math.max(System.currentTimeMillis(), last + 1);
    SimpleDateFormat time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US);
    time.setTimeZone(TimeZone.getTimeZone("UTC"));
    String name = suite + "__" + app + "__" + time.format(new Date(last))
        + (tag.isEmpty() ? "" : "__" + tag) + ".json";
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + where());
    try (OutputStream out = new FileOutputStream(new File(dir, name))) {
      out.write(bytes);
    }
    List<String> all = list(suite, app);
    for (String old : all.subList(Math.min(keep, all.size()), all.size())) {
      new File(dir, old).delete();
    }
    return name;
  }

  /** The names of one suite's backups (of one app, or of all when app is null), newest first. */
  List<String> list(String suite, String app) {
    List<String> out = new ArrayList<String>();
    String[] names = dir.list();
    if (names == null) return out;
    for (String name : names) {
      Matcher m = FILE.matcher(name);
      if (m.matches() && m.group(1).equals(suite) && (app == null || m.group(2).equals(app))) {
        out.add(name);
      }
    }
    Collections.sort(out, new Comparator<String>() {
      public int compare(String a, String b) { return time(b).compareTo(time(a)); }
    });
    return out;
  }

  private static String time(String name) {
    Matcher m = FILE.matcher(name);
    m.matches();
    return m.group(3);
  }

  /** A stored backup's bytes, or null when there is no such backup. */
  byte[] read(String name) throws IOException {
    File f = new File(dir, name);
    if (!f.isFile()) return null;
    try (InputStream in = new FileInputStream(f)) {
      return readAll(in);
    }
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[16384];
    for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
    return out.toByteArray();
  }
}
