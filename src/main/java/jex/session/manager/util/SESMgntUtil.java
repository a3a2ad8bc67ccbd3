package jex.session.manager.util;

import jex.agent.JexAgentUtil;
import jex.agent.server.JexAgentServerConnection;
import jex.agent.server.util.JexAbstractAdminUtil;
import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.util.StringUtil;

/**
 * Builds SESMGNT requests and sends them to one agent of one box, under the project id given at
 * creation.
 */
public class SESMgntUtil extends JexAbstractAdminUtil{

	public static SESMgntUtil createSVCMgntUtil(String prjId) { return new SESMgntUtil(prjId); }

	private SESMgntUtil(String prjId){ super(prjId, null, null); }

	/**
	 * Looks up one user's sessions. A non-blank uuid wins over usrId, and if both are blank it
	 * throws before any connection is made.
	 */
	public JSONArray getUserInfo(String box,String agent,String uuid, String usrId) throws JexException, JexBIZException  {
		JSONObject request = JexAgentUtil.createJSON("SESMGNT", "SC002"); // [OAE][SESMGNT] [SC002] 해당 유저의 세션 정보 요청하기
		if(!StringUtil.isBlank(uuid)) {
			request.put("TYPE", "UUID"); // 로그인 구분 (ID : 로그인 ID, UUID : XTRF_LGIN_UUID)
			request.put("LGIN_UUID", uuid); // 동일 유저가 로그인한 session 이 여러 개 일 경우 동일한 LGIN_ID 로 남아있기에 고유 키인 XTRF_LGIN_UUID 로 처리
		}else if(!StringUtil.isBlank(usrId)) {
			request.put("TYPE", "ID"); // 로그인 구분 (ID : 로그인 ID, UUID : XTRF_LGIN_UUID)
			request.put("LGIN_ID", usrId);
		}else {
			throw new JexBIZException("usrId & uuid null");
		}
		JSONObject result = this.send(box, agent, request);
		// Returns the agent's REC array unchanged.
		return result.getJSONArray("REC"); 
	}

	public void sendLogout(String box,String agent,String uuid, String msg) throws JexException, JexBIZException  {
		JSONObject request = new JSONObject(); 
		// The target is repeated inside DATA, on top of the TYPE and LGIN_UUID that sendCommand
		// sets at the top level.
		request.put("TYPE", "UUID"); // 로그인 구분 (ID : 로그인 ID, UUID : XTRF_LGIN_UUID)
		request.put("LGIN_UUID", uuid); // 동일 유저가 로그인한 session 이 여러 개 일 경우 동일한 LGIN_ID 로 남아있기에 고유 키인 XTRF_LGIN_UUID 로 처리
		request.put("MSG", StringUtil.null2void(msg));
		this.sendCommand(box, agent, null, uuid, SessionCommand.LOGOUT, request);
	}

	public void sendMsg(String box,String agent,String uuid, String msg) throws JexException, JexBIZException  {
		JSONObject request = new JSONObject(); 
		request.put("TYPE", "UUID"); // 로그인 구분 (ID : 로그인 ID, UUID : XTRF_LGIN_UUID)
		request.put("LGIN_UUID", uuid); // 동일 유저가 로그인한 session 이 여러 개 일 경우 동일한 LGIN_ID 로 남아있기에 고유 키인 XTRF_LGIN_UUID 로 처리
		request.put("MSG", StringUtil.null2void(msg));
		this.sendCommand(box, agent, null, uuid, SessionCommand.MSG, request);
	}
	public void sendURL(String box,String agent,String uuid, String url, String msg) throws JexException, JexBIZException  {
		JSONObject request = new JSONObject(); 
		request.put("URL", url);
		request.put("MSG", StringUtil.null2void(msg)); 
		this.sendCommand(box, agent, null, uuid, SessionCommand.URL, request);
	}

	/**
	 * Passes no uuid to sendCommand, so the target is chosen by login ID. The uuid and IP travel
	 * only inside DATA.
	 */
	public void sendDupLogout(String box,String agent,String id, String uuid, String userIP) throws JexException, JexBIZException  {
		JSONObject request = new JSONObject(); 
		request.put("LGIN_ID", id);
		request.put("LGIN_UUID", uuid);
		request.put("LGIN_IP_ADR", userIP);
		this.sendCommand(box, agent, id, null, SessionCommand.DUP_LOGIN, request);
	}

	/**
	 * Targets by uuid first, then usrId, and otherwise throws JexBIZException. DATA is attached as
	 * given.
	 */
	public void sendCommand(String box,String agent,String usrId,String uuid, SessionCommand command, JSONObject data) throws JexException, JexBIZException  {
		JSONObject request = JexAgentUtil.createJSON("SESMGNT", "SC001"); // [OAE][SESMGNT] [SC001] 해당 유저에게 명령 전달
		if(!StringUtil.isBlank(uuid)) {
			request.put("TYPE", "UUID"); // 로그인 구분 (ID : 로그인 ID, UUID : XTRF_LGIN_UUID)
			request.put("LGIN_UUID", uuid); // 동일 유저가 로그인한 session 이 여러 개 일 경우 동일한 LGIN_ID 로 남아있기에 고유 키인 XTRF_LGIN_UUID 로 처리
		}else if(!StringUtil.isBlank(usrId)) {
			request.put("TYPE", "ID"); // 로그인 구분 (ID : 로그인 ID, UUID : XTRF_LGIN_UUID)
			request.put("LGIN_ID", usrId);
		}else {
			throw new JexBIZException("usrId & uuid null");
		}
		// 아래와 같은 객체로 구성
		JSONObject jsonCMD = new JSONObject();
		// The enum constant name is the wire value, so renaming a constant changes what the agent
		// receives.
		jsonCMD.put("TYPE", command.toString()); // LOGOUT(강제 로그아웃), DUP_LOGIN(중복 로그인), MSG(메시지 전달), URL(URL 열기)
		jsonCMD.put("DATA", data); // 명령에 대한 부가 데이터 ( 예 .. LOGOUT 시에는 사유 등록, DUP_LOGIN 에서는 중복 로그인 IP 주소 등)
		request.put("CMD", jsonCMD);
		this.send(box, agent, request);
	}

	private JSONObject send(String boxId, String agentId, JSONObject json)throws JexBIZException, JexException {
		try {
			JexAgentServerConnection con = JexAgentServerConnection.createConnection(this.getProjectId(), boxId, agentId);
			JSONObject result = con.execute(json);
			// An error reply from the agent becomes a JexBIZException carrying the agent's code
			// and message.
			if (JexAgentUtil.isError(result))	throw new JexBIZException(JexAgentUtil.getErrorCode(result), JexAgentUtil.getErrorMessage(result));
			return result;

		} catch (JexBIZException je) {
			throw je;
		} catch (Throwable t) {
			throw new JexException(t);
		}

	}

}
