/*
 * Reads and writes a small JSON subset. parse() makes a one-shot parser whose cursor `at` only
 * moves forward through the text. value() chooses object, array, string, literal or number from
 * the first non-space character, and each of these consumes exactly its own text. Errors are
 * IllegalArgumentException with the cursor position appended. stringify() walks maps, collections,
 * strings, numbers and booleans recursively and writes anything else as null, in a form parse
 * reads back for the types parse itself returns.
 */
package io.elletec.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Just enough JSON: objects as LinkedHashMap, arrays as ArrayList, strings,
 * numbers as Long or Double, booleans and null.
 */
final class MiniJson {

  private final String text;
  /**
   * Index of the next unread character; every helper advances it past what it consumed.
   */
  private int at;

  private MiniJson(String text) { this.text = text; }

  /** The one JSON value in text; IllegalArgumentException for anything else. */
  static Object parse(String text) {
    MiniJson p = new MiniJson(text);
    Object value = p.value();
    p.space();
    // Without this check, "{} x" would parse as an empty object and silently drop the rest.
    if (p.at != text.length()) throw p.fail("trailing text");
    return value;
  }

  static String stringify(Object value) {
    StringBuilder out = new StringBuilder();
    write(out, value);
    return out.toString();
  }

  private static void write(StringBuilder out, Object value) {
    if (value instanceof Map) {
      out.append('{');
      // Keys are written through String.valueOf, so a non-string key becomes its text; order
      // follows the map's iteration.
      Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<?, ?> e = it.next();
        quote(out, String.valueOf(e.getKey()));
        out.append(':');
        write(out, e.getValue());
        if (it.hasNext()) out.append(',');
      }
      out.append('}');
    } else if (value instanceof Collection) {
      out.append('[');
      Iterator<?> it = ((Collection<?>) value).iterator();
      while (it.hasNext()) {
        write(out, it.next());
        if (it.hasNext()) out.append(',');
      }
      out.append(']');
    } else if (value instanceof String) {
      quote(out, (String) value);
    } else if (value instanceof Number || value instanceof Boolean) {
      // Numbers use their toString, e.g. 1.0E-7, which number() reads back because it accepts an
      // upper-case E.
      out.append(value);
    } else {
      // Null, and any type not handled above, is written as null.
      out.append("null");
    }
  }

  private static void quote(StringBuilder out, String s) {
    out.append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') out.append('\\').append(c);
      else if (c == '\n') out.append("\\n");
      else if (c == '\r') out.append("\\r");
      else if (c == '\t') out.append("\\t");
      else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
      else out.append(c);
    }
    out.append('"');
  }

  private IllegalArgumentException fail(String why) {
    return new IllegalArgumentException(why + " at " + at);
  }

  private void space() {
    while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
  }

  private char next() {
    // Reading past the end fails here, so an unclosed object, array or string ends with
    // "unexpected end".
    if (at >= text.length()) throw fail("unexpected end");
    return text.charAt(at++);
  }

  private void expect(String word) {
    if (!text.startsWith(word, at)) throw fail("expected " + word);
    at += word.length();
  }

  private Object value() {
    space();
    if (at >= text.length()) throw fail("no value");
    char c = text.charAt(at);
    if (c == '{') return object();
    if (c == '[') return array();
    if (c == '"') return string();
    if (c == 't') { expect("true"); return Boolean.TRUE; }
    if (c == 'f') { expect("false"); return Boolean.FALSE; }
    if (c == 'n') { expect("null"); return null; }
    // Anything unmatched, e.g. a stray ']' or a letter, falls through to number(), which then
    // fails in digits().
    return number();
  }

  private Map<String, Object> object() {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    // Steps over the '{' that value() only peeked at.
    at++;
    space();
    // Only the empty case returns early. "{" and a trailing comma such as {"a":1,} both fail with
    // "expected a name".
    if (at < text.length() && text.charAt(at) == '}') { at++; return map; }
    while (true) {
      space();
      if (at >= text.length() || text.charAt(at) != '"') throw fail("expected a name");
      String key = string();
      space();
      if (next() != ':') throw fail("expected :");
      map.put(key, value());
      space();
      char c = next();
      if (c == '}') return map;
      if (c != ',') throw fail("expected , or }");
    }
  }

  private List<Object> array() {
    List<Object> list = new ArrayList<Object>();
    at++;
    space();
    // Without this, "[]" would reach value() and fail. "[1,]" still fails, because value() finds
    // ']' and number() finds no digit.
    if (at < text.length() && text.charAt(at) == ']') { at++; return list; }
    while (true) {
      list.add(value());
      space();
      char c = next();
      if (c == ']') return list;
      if (c != ',') throw fail("expected , or ]");
    }
  }

  private String string() {
    StringBuilder out = new StringBuilder();
    at++;
    while (true) {
      char c = next();
      if (c == '"') return out.toString();
      // A raw line break inside quotes is refused here; only its \n escape is accepted.
      if (c < 0x20) throw fail("control character in a string");
      if (c != '\\') { out.append(c); continue; }
      char e = next();
      switch (e) {
        case '"': case '\\': case '/': out.append(e); break;
        case 'b': out.append('\b'); break;
        case 'f': out.append('\f'); break;
        case 'n': out.append('\n'); break;
        case 'r': out.append('\r'); break;
        case 't': out.append('\t'); break;
        case 'u':
          if (at + 4 > text.length()) throw fail("short \\u escape");
          // Four hex digits exactly: parseInt alone would also take a sign.
          String hex = text.substring(at, at + 4);
          if (!hex.matches("[0-9a-fA-F]{4}")) throw fail("bad \\u escape");
          // Each escape gives one UTF-16 unit, so a surrogate pair arrives as two escapes that are
          // appended in turn.
          out.append((char) Integer.parseInt(hex, 16));
          at += 4;
          break;
        default: throw fail("bad escape");
      }
    }
  }

  private Object number() {
    int start = at;
    if (at < text.length() && text.charAt(at) == '-') at++;
    digits();
    boolean whole = true;
    if (at < text.length() && text.charAt(at) == '.') { at++; digits(); whole = false; }
    if (at < text.length() && (text.charAt(at) == 'e' || text.charAt(at) == 'E')) {
      at++;
      if (at < text.length() && (text.charAt(at) == '+' || text.charAt(at) == '-')) at++;
      digits();
      whole = false;
    }
    String n = text.substring(start, at);
    // Whole numbers become Long, e.g. "12" gives 12L. "12.0" or "1e2" set whole to false and
    // become Double.
    if (whole) {
      try {
        return Long.parseLong(n);
      } catch (NumberFormatException tooLong) {
        // beyond a long: kept as a double
      }
    }
    // A whole number too long for a long, e.g. twenty nines, ends up here as a Double near 1.0E20.
    double d = Double.parseDouble(n);
    // Beyond a double it would be written back as "Infinity", which is not JSON.
    if (Double.isInfinite(d)) throw fail("number out of range");
    return d;
  }

  private void digits() {
    int start = at;
    while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') at++;
    // Each run needs at least one digit, so "-", "1." and "1e+" all fail.
    if (at == start) throw fail("expected a digit");
  }
}
