// Stand-in for the JEX framework's class.
package jex.exception;

/** A business error: its code, and the arguments joined as its message (the code where there are none). */
public class JexBIZException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String _code;

	public JexBIZException(String code, String... args) {
		super(args.length > 0 ? String.join(" ", args) : code);
		_code = code;
	}

	public String getCode() {
		return _code;
	}
}
