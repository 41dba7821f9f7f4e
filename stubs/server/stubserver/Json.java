// STAND-IN for the app's server (a replacement written for tests, not the real server).
// Tiny JSON writer, and a reader for the flat objects the app sends (customFieldsJson, propertiesJson).
package stubserver;

import java.util.*;
import java.util.regex.*;

final class Json {
  private static final String STR = "\"((?:\\\\.|[^\"\\\\])*)\"";
  private static final Pattern PAIR = Pattern.compile("\\s*[{,]\\s*" + STR + "\\s*:\\s*(?:" + STR + "|(-?[\\w.+]+))\\s*");

  /** An ordered map from key, value, key, value... */
  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
    return m;
  }

  static String write(Object o) {
    if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
    StringJoiner j;
    if (o instanceof Map<?, ?> m) {
      j = new StringJoiner(",", "{", "}");
      m.forEach((k, v) -> j.add(write(String.valueOf(k)) + ":" + write(v)));
    } else if (o instanceof Collection<?> c) {
      j = new StringJoiner(",", "[", "]");
      c.forEach(v -> j.add(write(v)));
    } else {
      StringBuilder b = new StringBuilder("\"");
      for (char c : o.toString().toCharArray())
        b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      return b.append('"').toString();
    }
    return j.toString();
  }

  /** Reads {"k":"v" or number/true/false/null, ...} into strings; anything else is an error. */
  static Map<String, String> flat(String s) {
    Map<String, String> m = new LinkedHashMap<>();
    Matcher x = PAIR.matcher(s);
    int at = 0;
    while (x.find(at) && x.start() == at) {
      m.put(unescape(x.group(1)), x.group(2) != null ? unescape(x.group(2)) : x.group(3).equals("null") ? "" : x.group(3));
      at = x.end();
    }
    if (m.isEmpty() ? !s.strip().matches("\\{\\s*}") : !s.substring(at).strip().equals("}"))
      throw new IllegalArgumentException("not a flat JSON object: " + s);
    return m;
  }

  private static String unescape(String s) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\') { b.append(c); continue; }
      c = s.charAt(++i);
      if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
      else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
    }
    return b.toString();
  }
}
