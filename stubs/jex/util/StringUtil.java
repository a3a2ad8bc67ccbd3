// Stand-in for the JEX framework's class.
package jex.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static String null2void(String s) {
		return s == null ? "" : s;
	}

	/** The stack trace of t as text. */
	public static String toString(Throwable t) {
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
