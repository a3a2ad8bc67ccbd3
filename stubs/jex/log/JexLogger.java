// Stand-in for the JEX framework's class: writes through java.util.logging.
package jex.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JexLogger {
	private final Logger _logger;

	JexLogger(String name) {
		_logger = Logger.getLogger(name);
	}

	public boolean isError() {
		return _logger.isLoggable(Level.SEVERE);
	}

	public void error(Throwable t) {
		_logger.log(Level.SEVERE, String.valueOf(t), t);
	}
}
