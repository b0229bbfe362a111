// Stands in for the operator's business server (part of it): the smallest JSON reader and writer
// it needs. Objects become LinkedHashMap, arrays ArrayList, strings String; a bare token (number,
// true, false) is kept as its text and null as null. The writer writes every leaf as a string.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json j = new Json(text);
        Object v = j.value();
        while (j.i < text.length() && text.charAt(j.i) <= ' ') {
            j.i++;
        }
        if (j.i != text.length()) {
            throw new IllegalArgumentException("JSON: text after the value at " + j.i);
        }
        return v;
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    /** Skips white space and returns the next character without taking it. */
    private char peek() {
        while (i < s.length() && s.charAt(i) <= ' ') {
            i++;
        }
        if (i == s.length()) {
            throw new IllegalArgumentException("JSON: unexpected end");
        }
        return s.charAt(i);
    }

    private void expect(char c) {
        if (peek() != c) {
            throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
        }
        i++;
    }

    /** Takes ',' (true: another member follows) or the closing character (false). */
    private boolean more(char close) {
        char c = peek();
        i++;
        if (c == ',' || c == close) {
            return c == ',';
        }
        throw new IllegalArgumentException("JSON: ',' or '" + close + "' expected at " + (i - 1));
    }

    private Object value() {
        char c = peek();
        if (c == '{') {
            i++;
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            if (peek() == '}') {
                i++;
                return m;
            }
            do {
                String k = string();
                expect(':');
                m.put(k, value());
            } while (more('}'));
            return m;
        }
        if (c == '[') {
            i++;
            List<Object> l = new ArrayList<Object>();
            if (peek() == ']') {
                i++;
                return l;
            }
            do {
                l.add(value());
            } while (more(']'));
            return l;
        }
        if (c == '"') {
            return string();
        }
        // Any run of characters up to white space or one of {}[]:," is taken as a bare value and
        // kept as its text. So 12 gives "12", true gives "true", and a word that JSON does not
        // define, such as abc, also gives "abc". A JSON parser following the standard gives
        // numbers and booleans as typed values and refuses other words.
        int start = i;
        while (i < s.length() && "{}[]:,\"".indexOf(s.charAt(i)) < 0 && s.charAt(i) > ' ') {
            i++;
        }
        if (start == i) {
            throw new IllegalArgumentException("JSON: value expected at " + i);
        }
        String word = s.substring(start, i);
        return word.equals("null") ? null : word;
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
            // After a backslash, u reads four hex digits and b, f, n, r or t give their control
            // character. Any other character is kept as it stands, so \" \\ and \/ read as the
            // standard defines them, while an escape the standard does not define, such as \x, is
            // read as x instead of being refused.
            if (c == '\\') {
                c = s.charAt(i++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                quote(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                b.append(sep);
                write(o, b);
                sep = ",";
            }
            b.append(']');
        } else if (v == null) {
            b.append("null");
        } else {
            quote(v.toString(), b);
        }
    }

    private static void quote(String t, StringBuilder b) {
        b.append('"');
        for (int k = 0; k < t.length(); k++) {
            char c = t.charAt(k);
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < ' ') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        b.append('"');
    }
}
