// Stand-in for the JEX framework's class.
package jex.exception;

public class JexException extends Exception {
	private static final long serialVersionUID = 1L;

	public JexException(Throwable t) {
		super(t);
	}
}
