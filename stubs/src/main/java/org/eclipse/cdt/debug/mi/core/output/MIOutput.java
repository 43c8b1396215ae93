/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.output.MIOutput: the output of one gdb/MI
 * command, its result record parsed into c-strings, tuples and lists, and its console text.
 */
package org.eclipse.cdt.debug.mi.core.output;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The output of one MI command: the result record and the console stream text. In the results a
 * c-string is a String, a tuple a Map and a list a List (of the values; the names of a list of
 * results are left out).
 */
public class MIOutput {

	private final String resultClass;
	private final Map<String, Object> results;
	private final String consoleOutput;

	/**
	 * @param resultRecord the result record without its token, such as
	 *            <code>^done,value="0x1158 &lt;main&gt;"</code>
	 * @param consoleOutput the command's console stream text, decoded
	 */
	public MIOutput(String resultRecord, String consoleOutput) {
		// This stub keeps only the result class, the top-level results and the console text. CDT's
		// MIOutput holds a result record object and the out-of-band record objects.
		int comma = resultRecord.indexOf(',');
		resultClass = resultRecord.substring(1, (comma < 0) ? resultRecord.length() : comma);
		Parser parser = new Parser(resultRecord);
		parser.pos = (comma < 0) ? resultRecord.length() : comma + 1;
		results = parser.results('\0');
		this.consoleOutput = consoleOutput;
	}

	/**
	 * @return the result class: done, running, connected, error or exit
	 */
	public String getResultClass() {
		return resultClass;
	}

	/**
	 * @param name a top-level result's name, such as "value" or "msg"
	 * @return the result's c-string, or null if there is none
	 */
	public String getResultValue(String name) {
		Object value = results.get(name);
		return (value instanceof String) ? (String) value : null;
	}

	/**
	 * @return the console stream text of the command, decoded and concatenated
	 */
	public String getConsoleOutput() {
		return consoleOutput;
	}

	/** A top-level result: a String, a Map (tuple) or a List, or null. */
	Object getResult(String name) {
		return results.get(name);
	}

	/**
	 * @param cString an MI c-string, quotes included, such as <code>"Line 12\n"</code>
	 * @return its text
	 */
	public static String decode(String cString) {
		return new Parser(cString).cString();
	}

	/** Parses MI values from a text. */
	private static final class Parser {

		private final String text;
		private int pos = 0;

		Parser(String text) {
			this.text = text;
		}

		private char peek() {
			return (pos < text.length()) ? text.charAt(pos) : '\0';
		}

		/** name=value pairs separated by commas, up to the closing character (not consumed). */
		Map<String, Object> results(char close) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			while (peek() != close && peek() != '\0') {
				int equals = text.indexOf('=', pos);
				String name = text.substring(pos, equals);
				pos = equals + 1;
				map.put(name, value());
				if (peek() == ',') {
					pos++;
				}
			}
			return map;
		}

		Object value() {
			char c = peek();
			if (c == '"') {
				return cString();
			}
			pos++;
			if (c == '{') {
				Map<String, Object> tuple = results('}');
				pos++;
				return tuple;
			}
			List<Object> list = new ArrayList<Object>();
			while (peek() != ']' && peek() != '\0') {
				char first = peek();
				if (first != '"' && first != '{' && first != '[') {
					pos = text.indexOf('=', pos) + 1;
				}
				list.add(value());
				if (peek() == ',') {
					pos++;
				}
			}
			pos++;
			return list;
		}

		/** A quoted string with C escapes, octal ones included. */
		String cString() {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (pos < text.length() && text.charAt(pos) != '"') {
				char c = text.charAt(pos++);
				if (c == '\\' && pos < text.length()) {
					c = text.charAt(pos++);
					if (c >= '0' && c <= '7') {
						int end = pos - 1;
						while (end < pos + 2 && end < text.length() && text.charAt(end) >= '0' && text.charAt(end) <= '7') {
							end++;
						}
						c = (char) Integer.parseInt(text.substring(pos - 1, end), 8);
						pos = end;
					}
					else {
						int escape = "ntr".indexOf(c);
						c = (escape < 0) ? c : "\n\t\r".charAt(escape);
					}
				}
				sb.append(c);
			}
			pos++;
			return sb.toString();
		}
	}
}
