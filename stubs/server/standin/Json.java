package standin;

import java.util.*;
import java.util.regex.*;

/**
 * The stand-in server's JSON reader and writer (no JSON library is on the test class path):
 * pairs reads the requests the app sends; obj and arr write objects and arrays.
 */
final class Json {
	/** Text that is already JSON, written as is. */
	static final class Raw {
		final String text;

		Raw(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private static final Pattern PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)");

	/**
	 * The name, value pairs of every object in the text, in order, values as text: enough for the
	 * flat requests the app sends, such as {"GetTokenRequest":{"APIKey":"..",..}}.
	 */
	static Map<String, String> pairs(String json) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Matcher r = PAIR.matcher(json); r.find();)
			m.put(unescape(r.group(1)), r.group(3) != null ? unescape(r.group(3)) : r.group(2));
		return m;
	}

	private static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && ++i < s.length()) {
				c = s.charAt(i);
				if ("bfnrt".indexOf(c) >= 0)
					c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
				else if (c == 'u')
					c = (char) Integer.parseInt(s.substring(i + 1, (i += 4) + 1), 16);
			}
			b.append(c);
		}
		return b.toString();
	}

	/** An object from name, value pairs; a null value leaves its name out. */
	static Raw obj(Object... pairs) {
		StringBuilder b = new StringBuilder("{");
		for (int k = 0; k < pairs.length; k += 2)
			if (pairs[k + 1] != null)
				b.append(b.length() > 1 ? "," : "").append(str((String) pairs[k])).append(':').append(write(pairs[k + 1]));
		return new Raw(b.append('}').toString());
	}

	/** An array of the values; a null value is left out. */
	static Raw arr(Object... items) {
		StringBuilder b = new StringBuilder("[");
		for (Object o : items)
			if (o != null)
				b.append(b.length() > 1 ? "," : "").append(write(o));
		return new Raw(b.append(']').toString());
	}

	private static String write(Object v) {
		return v instanceof Raw || v instanceof Number || v instanceof Boolean ? v.toString() : str(v.toString());
	}

	static String str(String v) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : v.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}
}
