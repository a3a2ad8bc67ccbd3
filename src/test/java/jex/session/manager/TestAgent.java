package jex.session.manager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jex.agent.JexAgentUtil;
import jex.json.JSONObject;
import jex.resource.net.socket.JexSocketReader;
import jex.studio.agent.SessionDataLoader;

/** An agent played by a socket of the test on localhost: keeps each request and answers it with {@link #answer}. */
public class TestAgent extends Thread {
	/**
	 * Port 0 binds any free port. The socket exists before the constructor starts the thread.
	 */
	public final ServerSocket server = new ServerSocket(0);
	/**
	 * Set by the test thread and read by the agent thread, hence volatile.
	 */
	public volatile JSONObject answer = new JSONObject();
	private final BlockingQueue<JSONObject> _requests = new LinkedBlockingQueue<JSONObject>();

	public TestAgent() throws IOException {
		// As a daemon it never keeps the JVM alive; nothing else stops it.
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		try {
			// One request per connection: one line is read, answered, then the socket is closed.
			while (true) {
				try (JexSocketReader reader = new JexSocketReader(server.accept())) {
					_requests.add(JexAgentUtil.toJSON(reader));
					JexAgentUtil.sendData(reader, answer, true);
				}
			}
		} catch (IOException e) {
		}
	}

	/** The next request that reached this agent. */
	public JSONObject next() throws InterruptedException {
		// Waits up to 10 seconds and gives null if nothing came.
		return _requests.poll(10, TimeUnit.SECONDS);
	}

	/** Writes the settings, each line with ${port} as this agent's port, and points jex.config at them. */
	public void config(String... lines) throws IOException {
		File file = File.createTempFile("jex", ".properties");
		file.deleteOnExit();
		// ${port} is replaced in every line.
		Files.write(file.toPath(), String.join("\n", lines).replace("${port}", "" + server.getLocalPort()).getBytes());
		// The property is JVM-wide, so servers started earlier also read this file from now on.
		System.setProperty("jex.config", file.getPath());
	}

	/** A JSON object of the fields: name, value, name, value... */
	public static JSONObject object(Object... fields) {
		JSONObject json = new JSONObject();
		// Fields come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2)
			json.put(fields[i], fields[i + 1]);
		return json;
	}

	/** The session store of the tests, which keeps the error of each sync that ends in one. */
	public static class Loader extends SessionDataLoader {
		/**
		 * Static, so failures of every sync of every test gather in one queue until taken.
		 */
		static final BlockingQueue<Throwable> FAILED = new LinkedBlockingQueue<Throwable>();

		@Override
		public void endInsert(String prjId, String boxId, String agentId, Throwable t) {
			FAILED.add(t);
		}
	}
}
