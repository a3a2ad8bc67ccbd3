// Stand-in for the JEX framework's class: one request to one agent, over TCP to the address that JexAgentServer has for it.
package jex.agent.server;

import java.io.IOException;
import java.net.Socket;

import jex.agent.JexAgentUtil;
import jex.json.JSONObject;
import jex.resource.net.socket.JexSocketReader;

public class JexAgentServerConnection {
	private final Socket _socket;

	private JexAgentServerConnection(Socket socket) {
		_socket = socket;
	}

	public static JexAgentServerConnection createConnection(String prjId, String boxId, String agentId) throws IOException {
		String[] address = JexAgentServer.getInstance().getAddress(prjId, boxId, agentId).split(":");
		return new JexAgentServerConnection(new Socket(address[0], Integer.parseInt(address[1])));
	}

	public void setSoTimeout(int timeout) throws IOException {
		_socket.setSoTimeout(timeout);
	}

	/** Sends json and returns the agent's answer; the connection is closed after it. */
	public JSONObject execute(JSONObject json) throws IOException {
		try (JexSocketReader reader = new JexSocketReader(_socket)) {
			JexAgentUtil.sendData(reader, json, true);
			return JexAgentUtil.toJSON(reader);
		}
	}
}
