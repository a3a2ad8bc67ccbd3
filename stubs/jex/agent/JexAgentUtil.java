// Stand-in for the JEX framework's class.
package jex.agent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.resource.net.socket.JexSocketReader;

public class JexAgentUtil {
	private static final ThreadLocal<JexSocketReader> READER = new ThreadLocal<JexSocketReader>();
	private static final ContainerFactory FACTORY = new ContainerFactory() {
		@Override
		public Map createObjectContainer() {
			return new JSONObject();
		}

		@Override
		public List creatArrayContainer() {
			return new JSONArray();
		}
	};

	public static String getProjectId(JSONObject json) {
		return getHeader(json).getString("PRJ_ID");
	}

	public static String getBoxId(JSONObject json) {
		return getHeader(json).getString("BOX_ID");
	}

	public static String getAgentId(JSONObject json) {
		return getHeader(json).getString("AGENT_ID");
	}

	public static JSONObject createJSON(String svcId, String workId) {
		JSONObject header = new JSONObject();
		header.put("SVC_ID", svcId);
		header.put("WORK_ID", workId);
		JSONObject json = new JSONObject();
		setHeader(json, header);
		return json;
	}

	public static JSONObject getHeader(JSONObject json) {
		return (JSONObject) json.get("HEADER");
	}

	public static void setHeader(JSONObject json, JSONObject header) {
		json.put("HEADER", header);
	}

	public static void setErrorCode(JSONObject json, String errorCd, String errorMsg) {
		getHeader(json).put("ERR_CD", errorCd);
		getHeader(json).put("ERR_MSG", errorMsg);
	}

	public static boolean isError(JSONObject json) {
		return getErrorCode(json) != null;
	}

	public static String getErrorCode(JSONObject json) {
		return getHeader(json) == null ? null : getHeader(json).getString("ERR_CD");
	}

	public static String getErrorMessage(JSONObject json) {
		return getHeader(json) == null ? null : getHeader(json).getString("ERR_MSG");
	}

	public static void sendData(JexSocketReader reader, JSONObject json, boolean flush) throws IOException {
		OutputStream out = reader.getOutputStream();
		out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
		if (flush)
			out.flush();
	}

	/** The next message, null at the end of the stream. */
	public static JSONObject toJSON(JexSocketReader reader) throws IOException {
		String line = reader.readLine();
		if (line == null)
			return null;
		try {
			return (JSONObject) new JSONParser().parse(line, FACTORY);
		} catch (ParseException e) {
			throw new IOException("not a JSON object: " + line, e);
		}
	}

	/** The reader of the request being served on this thread. */
	public static JexSocketReader getJexSocketReader() {
		return READER.get();
	}

	public static void setJexSocketReader(JexSocketReader reader) {
		READER.set(reader);
	}
}
