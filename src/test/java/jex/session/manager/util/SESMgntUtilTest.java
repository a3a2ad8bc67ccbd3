/*
 * Checks the requests SESMgntUtil sends and how it reads the answers, with a TestAgent standing in
 * for agent A1 of project P1. Each test gets a new agent and a config pointing A1 at its port.
 * next() takes the request the agent received, checks its WORK_ID and strips the header. Setting
 * answer decides what the util gets back.
 */
package jex.session.manager.util;

import static jex.session.manager.TestAgent.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Before;
import org.junit.Test;

import jex.agent.JexAgentUtil;
import jex.exception.JexBIZException;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.session.manager.TestAgent;

/** SESMgntUtil's queries and commands, to an agent played by the test. */
public class SESMgntUtilTest {
	private final SESMgntUtil _util = SESMgntUtil.createSVCMgntUtil("P1");
	private TestAgent _agent;

	@Before
	public void startAgent() throws Exception {
		// A new agent for each test, so its queue holds no requests left by another test.
		_agent = new TestAgent();
		_agent.config("agent/server/P1/B1/A1=localhost:${port} SESMGNT");
	}

	/** The next request that reached the agent, without its HEADER, whose WORK_ID must be workId. */
	private JSONObject next(String workId) throws InterruptedException {
		// A null after the ten-second wait makes the next line throw, which fails the test.
		JSONObject request = _agent.next();
		// With HEADER removed, the rest can be compared whole with an object() of the expected
		// fields.
		assertEquals(workId, ((JSONObject) request.remove("HEADER")).getString("WORK_ID"));
		return request;
	}

	@Test
	public void getUserInfoAsksByUuidElseById() throws Exception {
		JSONArray rec = new JSONArray();
		rec.add(object("LGIN_ID", "kim", "LGIN_UUID", "u1"));
		_agent.answer = object("REC", rec);
		assertEquals(rec, _util.getUserInfo("B1", "A1", "u1", "kim"));
		// Given a uuid it asks by UUID, and the id is not sent.
		assertEquals(object("TYPE", "UUID", "LGIN_UUID", "u1"), next("SC002"));
		// A blank uuid, here one space, makes it ask by id instead.
		_util.getUserInfo("B1", "A1", " ", "kim");
		assertEquals(object("TYPE", "ID", "LGIN_ID", "kim"), next("SC002"));
	}

	@Test
	public void commandsReachTheAgent() throws Exception {
		// A null message goes out as an empty MSG.
		_util.sendLogout("B1", "A1", "u1", null);
		assertEquals(object("TYPE", "UUID", "LGIN_UUID", "u1", "CMD", object("TYPE", "LOGOUT", "DATA", object("TYPE", "UUID", "LGIN_UUID", "u1", "MSG", ""))), next("SC001"));
		_util.sendMsg("B1", "A1", "u1", "hello");
		assertEquals(object("TYPE", "MSG", "DATA", object("TYPE", "UUID", "LGIN_UUID", "u1", "MSG", "hello")), next("SC001").get("CMD"));
		_util.sendURL("B1", "A1", "u1", "http://localhost/notice", "see");
		// The URL command's DATA holds URL and MSG but no TYPE.
		assertEquals(object("TYPE", "URL", "DATA", object("URL", "http://localhost/notice", "MSG", "see")), next("SC001").get("CMD"));
		_util.sendDupLogout("B1", "A1", "kim", "u2", "127.0.0.1");
		JSONObject data = object("LGIN_ID", "kim", "LGIN_UUID", "u2", "LGIN_IP_ADR", "127.0.0.1");
		// The duplicate-login command is addressed by user id, not by uuid.
		assertEquals(object("TYPE", "ID", "LGIN_ID", "kim", "CMD", object("TYPE", "DUP_LOGIN", "DATA", data)), next("SC001"));
	}

	@Test
	public void errorsBecomeJexBIZException() throws Exception {
		// A null uuid together with an empty id is rejected with JexBIZException.
		assertThrows(JexBIZException.class, () -> _util.getUserInfo("B1", "A1", null, ""));
		// setErrorCode writes into the HEADER, so the answer is given an empty one first.
		JSONObject answer = object("HEADER", object());
		JexAgentUtil.setErrorCode(answer, "SES001", "none");
		_agent.answer = answer;
		// The error code in the agent's answer becomes the exception's code.
		assertEquals("SES001", assertThrows(JexBIZException.class, () -> _util.sendMsg("B1", "A1", "u1", "hi")).getCode());
	}
}
