// Stand-in for the app's backend (the real one can't be had here): minimal JSON, JDK only.
// Objects are LinkedHashMap<String,Object>, arrays ArrayList<Object>, numbers Long/Double.
package backend;

import java.util.*;

@SuppressWarnings("unchecked")
final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        if (p.ws() != p.s.length()) throw new IllegalArgumentException("JSON: trailing text at " + p.i);
        return v;
    }

    /** An object, or an empty map for anything else (bad bodies included). */
    static Map<String, Object> obj(String text) {
        try { return map(parse(text)); } catch (RuntimeException e) { return new LinkedHashMap<>(); }
    }

    private int ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i; }

    private char next() { ws(); return s.charAt(i++); }

    private Object value() {
        char c = s.charAt(ws());
        if (c == '{' || c == '[') {
            boolean isObj = c == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            i++;
            if (s.charAt(ws()) == (isObj ? '}' : ']')) { i++; return isObj ? m : l; }
            for (char d = ','; d == ','; d = next()) {
                if (!isObj) { l.add(value()); continue; }
                ws();
                String k = string();
                if (next() != ':') throw new IllegalArgumentException("JSON: ':' expected at " + i);
                m.put(k, value());
            }
            if (s.charAt(i - 1) != (isObj ? '}' : ']')) throw new IllegalArgumentException("JSON: bad separator at " + i);
            return isObj ? m : l;
        }
        if (c == '"') return string();
        for (String w : new String[] {"true", "false", "null"})
            if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
        int st = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(st, i);
        if (n.isEmpty()) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + i);
        // Only an optional minus followed by digits gives a Long, and anything containing a dot,
        // e, E or + gives a Double. An integer too long for a long makes Long.parseLong throw, and
        // obj turns that into an empty map.
        return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    }

    private String string() {
        if (s.charAt(i++) != '"') throw new IllegalArgumentException("JSON: string expected at " + i);
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(i++)) != '"'; ) {
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(i++);
            if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
            else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
        }
        return b.toString();
    }

    static String write(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        StringJoiner j;
        if (o instanceof Map) {
            j = new StringJoiner(",", "{", "}");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) j.add(write(e.getKey()) + ":" + write(e.getValue()));
        } else if (o instanceof Iterable) {
            j = new StringJoiner(",", "[", "]");
            for (Object v : (Iterable<Object>) o) j.add(write(v));
        } else {
            StringBuilder b = new StringBuilder("\"");
            for (char c : o.toString().toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c == '\r' ? "\\r" : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        return j.toString();
    }

    /** of("a", 1, "b", true): keys whose value is null are left out (the app reads optString). */
    static Map<String, Object> of(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) if (kv[k + 1] != null) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    static String str(Map<String, Object> m, String k) { Object v = m.get(k); return v == null ? "" : v.toString(); }

    static long num(Map<String, Object> m, String k, long def) {
        try { return m.get(k) instanceof Number ? ((Number) m.get(k)).longValue() : Long.parseLong(str(m, k).trim()); }
        catch (NumberFormatException e) { return def; }
    }

    static boolean bool(Map<String, Object> m, String k) { Object v = m.get(k); return Boolean.TRUE.equals(v) || "true".equals(v); }

    /**
     * copy round-trips maps and lists through write and parse, so a whole Double such as 4.0 comes
     * back as a Double. Values that are not a map or a list are returned as they are.
     */
    static Object copy(Object o) { return o instanceof Map || o instanceof List ? parse(write(o)) : o; }

    /** Deep merge: objects merge key by key; anything else (arrays too) replaces. */
    static void merge(Map<String, Object> dst, Map<String, Object> src) {
        for (Map.Entry<String, Object> e : src.entrySet()) {
            if (dst.get(e.getKey()) instanceof Map && e.getValue() instanceof Map) merge(map(dst.get(e.getKey())), map(e.getValue()));
            else dst.put(e.getKey(), copy(e.getValue()));
        }
    }
}
