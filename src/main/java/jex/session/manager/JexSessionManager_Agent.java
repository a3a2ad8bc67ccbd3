/*
 * Serves the SESMGNT agent service: it stores, returns and removes user sessions through a
 * pluggable data loader and streams bulk session syncs into it. SS001 to SS004 use one lazily
 * created loader kept by the instance, while each SS005 sync builds its own. initiation reads
 * per-project duplicate-login flags and starts the notifier thread; SS002 queues new logins to it
 * only for projects whose flag is true, and destroy stops it.
 */
package jex.session.manager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jex.agent.JexAgentUtil;
import jex.agent.annotation.JexAgentService;
import jex.agent.annotation.JexAgentWork;
import jex.agent.service.IJexAgentService;
import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.JexSystemConfig;
import jex.util.JexUtil;
import jex.util.StringUtil;

@JexAgentService(id = "SESMGNT", name = "세션 관리")
public class JexSessionManager_Agent implements IJexAgentService {

	public static final String KEY_SESSION = "agent/session";
	private JexSessionManagerNotify _notify = null;
	private IJexSessionDataLoder _dataLoader = null;
	/**
	 * Project ID to duplicate-login flag; a project with no entry counts as disabled.
	 */
	private Map<String, Boolean> _mapDupCheck = new HashMap<String, Boolean>();

	public JexSessionManager_Agent() {

	}

	@Override
	public void initiation() {
		String strKey = "agent/session/duplication";
		List<String> keys = JexSystemConfig.keys(strKey);
		// The short key is read only when the long key has no entries.
		if (keys == null || keys.size() < 1) {
			strKey = "agent/session/dup";
			keys = JexSystemConfig.keys(strKey);
		}
		if (keys != null && keys.size() > 0) {
			for (String s : keys) {
				_mapDupCheck.put(s, JexUtil.toBoolean(JexSystemConfig.get(strKey, s), false));
			}
		}
		_notify = new JexSessionManagerNotify();
		_notify.start();
	}

	@Override
	public void destroy() {
		if (_notify != null) {
			_notify.stopNotify();
			_notify = null;
		}
	}

	/**
	 * Instantiates the class named by agent/session dataLoader, or the built-in default when that
	 * setting is blank; the class needs an accessible no-argument constructor.
	 */
	private IJexSessionDataLoder createSessionDataLoader() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		String strClassName = JexSystemConfig.get(KEY_SESSION, "dataLoader");
		if (StringUtil.isBlank(strClassName))
			strClassName = "jex.studio.agent.SessionDataLoader";
		return (IJexSessionDataLoder) Class.forName(strClassName.trim()).newInstance();
	}

	private IJexSessionDataLoder getSessionDataLoader() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		if (_dataLoader == null) {
			_dataLoader = createSessionDataLoader();
		}
		return _dataLoader;
	}

	@JexAgentWork(id = "SS001", name = "등록된 사용자 정보 반환")
	public JSONObject getUserInfo(JSONObject json) throws Throwable {
		JSONObject result = new JSONObject();
		String strPrjId = JexAgentUtil.getProjectId(json);
		String strUsrId = json.getString("LGIN_ID");
		JSONArray rec = getSessionDataLoader().getSessionInfo(strPrjId, strUsrId);
		// A null result means the user is unknown and becomes business error SES001; an empty
		// array is still returned as REC.
		if (rec == null)
			throw new JexBIZException("SES001", new String[] { "해당사용자를 찾을수 없습니다." });
		result.put("REC", rec);
		return result;
	}

	@JexAgentWork(id = "SS002", name = "사용자 정보 등록")
	public JSONObject regUserInfo(JSONObject json) throws Throwable {
		String strPrjId = JexAgentUtil.getProjectId(json);
		String strBoxId = JexAgentUtil.getBoxId(json);
		String strAgentId = JexAgentUtil.getAgentId(json);

		getSessionDataLoader().insertSession(strPrjId, strBoxId, strAgentId, json);

		// The single 'O' byte is written straight to the socket, so the caller is acknowledged
		// before the login is queued for duplicate-login notices.
		sendOK();

		if (_notify != null && _mapDupCheck.get(strPrjId) != null && _mapDupCheck.get(strPrjId).booleanValue()) {
			_notify.add(json);
		}
		return null;
	}

	@JexAgentWork(id = "SS003", name = "사용자 로그아웃 처리")
	public JSONObject delUserInfo(JSONObject json) throws Throwable {
		String strPrjId = JexAgentUtil.getProjectId(json);
		String strBoxId = JexAgentUtil.getBoxId(json);
		String strAgentId = JexAgentUtil.getAgentId(json);
		getSessionDataLoader().deleteSession(strPrjId, strBoxId, strAgentId, json);

		sendOK();
		return null;
	}

	@JexAgentWork(id = "SS004", name = "대량사용자 로그아웃 처리")
	public JSONObject delUserInfos(JSONObject json) throws Throwable {
		String strPrjId = JexAgentUtil.getProjectId(json);
		String strBoxId = JexAgentUtil.getBoxId(json);
		String strAgentId = JexAgentUtil.getAgentId(json);
		JSONArray records = json.getJSONArray("REC");
		// A request without REC deletes nothing but is still acknowledged.
		if (records != null) {
			for (int i = 0; i < records.size(); i++) {
				getSessionDataLoader().deleteSession(strPrjId, strBoxId, strAgentId, records.getJSONObject(i));
			}
		}
		sendOK();
		return null;
	}

	/**
	 * One-byte acknowledgement used by SS002 to SS004, unlike the header-echoing JSON reply of the
	 * overload below.
	 */
	private void sendOK() throws IOException {
		JexSocketReader reader = JexAgentUtil.getJexSocketReader();
		reader.getOutputStream().write('O');
		reader.getOutputStream().flush();
	}

	@JexAgentWork(id = "SS005", name = "대량 자료 Sync")
	public JSONObject processSync(JSONObject input) throws JexException, JexBIZException, IOException {
		JexSocketReader reader = null;
		IJexSessionDataLoder loader = null;
		String strPrjId = JexAgentUtil.getProjectId(input);
		String strBoxId = JexAgentUtil.getBoxId(input);
		String strAgentId = JexAgentUtil.getAgentId(input);

		try {
			// A fresh loader per sync rather than the cached one, so each sync works on its own
			// instance.
			loader = createSessionDataLoader();
			reader = JexAgentUtil.getJexSocketReader();

			JSONObject json = null;
			String strStep = null;

			loader.initInsert(strPrjId, strBoxId, strAgentId);

			// Acknowledges the start; each PROCESS batch and the closing step are acknowledged
			// too, one reply per message.
			sendOK(reader, input);

			// Steps other than PROCESS, COMPLETE and END are ignored and get no reply.
			while ((json = JexAgentUtil.toJSON(reader)) != null) {
				strStep = json.getString("STEP");
				if ("PROCESS".equals(strStep)) {
					// A PROCESS step whose REC is not an array inserts nothing but is still
					// acknowledged.
					if (json.get("REC") instanceof JSONArray) {
						loader.insert(strPrjId, strBoxId, strAgentId, json.getJSONArray("REC"));
					}
					sendOK(reader, json);
				} else if ("COMPLETE".equals(strStep)) {
					loader.endInsert(strPrjId, strBoxId, strAgentId);
					sendOK(reader, json);
					break;
				} else if ("END".equals(strStep)) {
					loader.endInsert(strPrjId, strBoxId, strAgentId);
					sendOK(reader, json);
					break;
				}
			}
			// json is null here only when the stream ran out before a closing step, which is
			// turned into a failure so the loader is ended with an error.
			if (json == null) {
				throw new IOException("Sync ended before COMPLETE or END");
			}
		} catch (Throwable t) {
			// Any failure, including one from endInsert, sends SES005 to the peer, and the finally
			// ends the loader with the cause even if sending the error fails.
			try {
				sendError(reader, input, "SES005", StringUtil.toString(t));
			} finally {
				if (loader != null) {
					loader.endInsert(strPrjId, strBoxId, strAgentId, t);
				}
			}
		}
		return null;
	}

	private void sendError(JexSocketReader reader, JSONObject request, String errorCd, String errmsg) throws IOException {
		JSONObject json = new JSONObject();
		// The reply carries the request's header plus the error code.
		JexAgentUtil.setHeader(json, JexAgentUtil.getHeader(request));
		JexAgentUtil.setErrorCode(json, errorCd, errmsg);
		JexAgentUtil.sendData(reader, json, true);
	}

	private void sendOK(JexSocketReader reader, JSONObject request) throws IOException {
		JSONObject json = new JSONObject();
		JexAgentUtil.setHeader(json, JexAgentUtil.getHeader(request));
		JexAgentUtil.sendData(reader, json, true);
	}
}
