/*
 * Drives the session manager service end to end: two JexAgentServer instances run it on free
 * loopback ports, and one TestAgent thread stands in for every configured agent, keeping what the
 * service sends it. Each check opens a socket per request built with request(), then checks the
 * answer or reads session lists back through SS001 with sessions(). The servers start once for the
 * class, so sessions one test leaves stay for the next. Each test therefore uses its own user ids
 * and, for syncs, its own agent id, keeping their sets apart.
 */
package jex.session.manager;

import static jex.session.manager.TestAgent.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import jex.agent.JexAgentUtil;
import jex.agent.server.JexAgentServer;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.resource.net.socket.JexSocketReader;

/** The works SS001-SS005 and the duplicate-login notice, as agents call them over loopback. */
public class JexSessionManager_AgentTest {
	/**
	 * Project of every test but the duplicate-login one, which needs P1 to P3 and their
	 * duplication settings.
	 */
	private static final String PRJ = "P0";
	private static TestAgent _agent;
	private static int _port;
	/**
	 * Port of the second server, started after the dup/P3 and dataLoader settings were written.
	 */
	private static int _dupPort;

	@BeforeClass
	public static void start() throws Exception {
		_agent = new TestAgent();
		// All four agents point at the same TestAgent, since config turns ${port} into its port;
		// A2 holds OTHER rather than SESMGNT.
		String agents = "agent/server/P1/B1/A1=localhost:${port} SESMGNT\nagent/server/P1/B1/A2=localhost:${port} OTHER\n"
				+ "agent/server/P2/B1/A1=localhost:${port} SESMGNT\nagent/server/P3/B1/A1=localhost:${port} SESMGNT";
		_agent.config("agent/session/duplication/P1=true", "agent/session/duplication/P2=false", agents);
		// Port 0 lets the server socket take any free port, and getLocalPort gives the one it
		// took.
		_port = JexAgentServer.start(0, JexSessionManager_Agent.class.getName()).getLocalPort();
		// agents is written again because each config call points jex.config at the file it has
		// just written, so the agent addresses must be in this second file too, which is the one
		// read from now on.
		_agent.config("agent/session/dup/P3=true", "agent/session/dataLoader=" + TestAgent.Loader.class.getName(), agents);
		_dupPort = JexAgentServer.start(0, JexSessionManager_Agent.class.getName()).getLocalPort();
	}

	/**
	 * Every request carries box B1 and service SESMGNT; the fields are name/value pairs, as for
	 * object().
	 */
	private static JSONObject request(String prjId, String agentId, String workId, Object... fields) {
		JSONObject json = object(fields);
		JexAgentUtil.setHeader(json, object("PRJ_ID", prjId, "BOX_ID", "B1", "AGENT_ID", agentId, "SVC_ID", "SESMGNT", "WORK_ID", workId));
		return json;
	}

	/**
	 * Opens a fresh connection on each call and sends one line; the caller owns the reader and
	 * must close it.
	 */
	private static JexSocketReader send(int port, JSONObject request) throws IOException {
		JexSocketReader reader = new JexSocketReader(new Socket("localhost", port));
		JexAgentUtil.sendData(reader, request, true);
		return reader;
	}

	/** Sends the request, whose answer must be O. */
	private static void ok(int port, JSONObject request) throws IOException {
		try (JexSocketReader reader = send(port, request)) {
			// read() gives only the first character, as an int, so only that character of the
			// answer is checked.
			assertEquals('O', reader.read());
		}
	}

	private static void login(String prjId, String agentId, String usrId, String uuid) throws IOException {
		ok(_port, request(prjId, agentId, "SS002", "LGIN_ID", usrId, "LGIN_UUID", uuid, "LGIN_IP_ADR", "127.0.0.1"));
	}

	/** With SS001: boxId/agentId:uuid of each session of the user, else the error code. */
	private static String sessions(String usrId) throws IOException {
		// Always asks the first server as agent A1, yet sessions of A2 come back too, as the first
		// test shows, so the list is by user and not by the asking agent.
		try (JexSocketReader reader = send(_port, request(PRJ, "A1", "SS001", "LGIN_ID", usrId))) {
			JSONObject answer = JexAgentUtil.toJSON(reader);
			if (JexAgentUtil.isError(answer))
				return JexAgentUtil.getErrorCode(answer);
			List<String> list = new ArrayList<String>();
			JSONArray rec = answer.getJSONArray("REC");
			for (int i = 0; i < rec.size(); i++) {
				JSONObject session = rec.getJSONObject(i);
				list.add(session.getString("BOX_ID") + "/" + session.getString("AGENT_ID") + ":" + session.getString("LGIN_UUID"));
			}
			// Sorted so the order of the store doesn't matter: kim's sessions give [B1/A1:k1,
			// B1/A2:k2] whichever was stored first.
			Collections.sort(list);
			return list.toString();
		}
	}

	/**
	 * Sends on a connection that is already open, so every step of one SS005 goes over the same
	 * connection as its opening request.
	 */
	private static JSONObject step(JexSocketReader reader, JSONObject json) throws IOException {
		JexAgentUtil.sendData(reader, json, true);
		return JexAgentUtil.toJSON(reader);
	}

	private static JSONArray array(Object... items) {
		JSONArray array = new JSONArray();
		array.addAll(Arrays.asList(items));
		return array;
	}

	@Test
	public void sessionsOfOneUserFromTwoAgentsAreKept() throws Exception {
		login(PRJ, "A1", "kim", "k1");
		login(PRJ, "A2", "kim", "k2");
		assertEquals("[B1/A1:k1, B1/A2:k2]", sessions("kim"));
		// A user with no session gives the error code SES001 instead of an empty list.
		assertEquals("SES001", sessions("nobody"));
	}

	@Test
	public void logoutRemovesThatSessionOnly() throws Exception {
		login(PRJ, "A1", "lee", "l1");
		login(PRJ, "A2", "lee", "l2");
		// SS003 names only the uuid, so lee's other session, on A2, stays.
		ok(_port, request(PRJ, "A1", "SS003", "LGIN_UUID", "l1"));
		assertEquals("[B1/A2:l2]", sessions("lee"));
	}

	@Test
	public void bulkLogoutRemovesEachSession() throws Exception {
		login(PRJ, "A1", "park", "p1");
		login(PRJ, "A1", "park", "p2");
		// SS004 names each session by uuid in REC; once both are gone park has none, so SS001
		// answers SES001.
		ok(_port, request(PRJ, "A1", "SS004", "REC", array(object("LGIN_UUID", "p1"), object("LGIN_UUID", "p2"))));
		assertEquals("SES001", sessions("park"));
	}

	@Test
	public void syncReplacesTheAgentsSessions() throws Exception {
		login(PRJ, "A3", "choi", "c1");
		// The first SS005 request, with no STEP, opens the sync; its answer must carry no error
		// code.
		try (JexSocketReader reader = send(_port, request(PRJ, "A3", "SS005"))) {
			assertNull(JexAgentUtil.getErrorCode(JexAgentUtil.toJSON(reader)));
			JSONArray rec = array(object("LGIN_ID", "choi", "LGIN_UUID", "c2"), object("LGIN_ID", "choi", "LGIN_UUID", "c3"));
			// PROCESS and then COMPLETE go over the same connection; afterwards A3 holds exactly
			// the records sent, so c1 from the earlier login is gone.
			assertNull(JexAgentUtil.getErrorCode(step(reader, request(PRJ, "A3", "SS005", "STEP", "PROCESS", "REC", rec))));
			assertNull(JexAgentUtil.getErrorCode(step(reader, request(PRJ, "A3", "SS005", "STEP", "COMPLETE"))));
		}
		assertEquals("[B1/A3:c2, B1/A3:c3]", sessions("choi"));
	}

	/**
	 * The timeout bounds the take() calls, which block until the loader reports a failed sync.
	 */
	@Test(timeout = 10000)
	public void failedSyncKeepsTheOldSessions() throws Exception {
		login(PRJ, "A4", "jung", "j1");
		try (JexSocketReader reader = send(_port, request(PRJ, "A4", "SS005"))) {
			// The answer to the opening request is read and dropped, so that step() reads the
			// answer to PROCESS.
			JexAgentUtil.toJSON(reader);
			// A REC element that is a string rather than an object fails the sync with SES005.
			JSONObject answer = step(reader, request(PRJ, "A4", "SS005", "STEP", "PROCESS", "REC", array("not an object")));
			assertEquals("SES005", JexAgentUtil.getErrorCode(answer));
		}
		// j1 is still there: the failed sync did not replace A4's sessions.
		assertEquals("[B1/A4:j1]", sessions("jung"));
		// Waits for the error the Loader kept through endInsert with a Throwable.
		TestAgent.Loader.FAILED.take();
		// an agent that leaves before COMPLETE or END fails its sync too
		send(_port, request(PRJ, "A4", "SS005")).close();
		TestAgent.Loader.FAILED.take();
	}

	@Test
	public void duplicateLoginIsToldToTheProjectsSESMGNTAgentsOnly() throws Exception {
		login("P2", "A1", "dup0", "d0"); // duplication false: told to none
		login("P1", "A1", "dup1", "d1");
		login("P1", "A1", "dup2", "d2");
		// Every configured agent is this one TestAgent, so a notice wrongly sent for P2 or to A2
		// would be the next request here in place of the expected one.
		JSONObject notice = _agent.next();
		assertEquals("SC001", JexAgentUtil.getHeader(notice).getString("WORK_ID"));
		// DATA holds dup1's login id, uuid and address, compared as a whole object.
		assertEquals(object("TYPE", "DUP_LOGIN", "DATA", object("LGIN_ID", "dup1", "LGIN_UUID", "d1", "LGIN_IP_ADR", "127.0.0.1")), notice.get("CMD"));
		// not again to A2, whose services don't hold SESMGNT
		assertEquals("dup2", _agent.next().getString("LGIN_ID"));
		// with no duplication keys, agent/session/dup/<prjId>
		ok(_dupPort, request("P3", "A1", "SS002", "LGIN_ID", "dup3", "LGIN_UUID", "d3"));
		assertEquals("dup3", _agent.next().getString("LGIN_ID"));
	}
}
