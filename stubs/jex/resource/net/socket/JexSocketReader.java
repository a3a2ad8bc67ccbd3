// Stand-in for the JEX framework's class: one TCP socket, read as UTF-8 text; closing it closes the socket.
package jex.resource.net.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class JexSocketReader extends BufferedReader {
	private final Socket _socket;

	public JexSocketReader(Socket socket) throws IOException {
		super(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		_socket = socket;
	}

	public OutputStream getOutputStream() throws IOException {
		return _socket.getOutputStream();
	}
}
