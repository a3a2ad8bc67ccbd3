// Stand-in for the JEX framework's class.
package jex.log;

public class JexLogFactory {

	public static JexLogger getLogger(Class<?> cls) {
		return new JexLogger(cls.getName());
	}
}
