// Stand-in for the JEX framework's class.
package jex.util;

public class JexUtil {

	public static boolean toBoolean(String value, boolean defaultValue) {
		return StringUtil.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
