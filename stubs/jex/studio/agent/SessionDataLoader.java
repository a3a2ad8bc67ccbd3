// Stand-in for the JEX host's session store, the default IJexSessionDataLoder: in memory, one for the process.
package jex.studio.agent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.session.manager.IJexSessionDataLoder;

public class SessionDataLoader implements IJexSessionDataLoder {
	/** The sessions of each prjId/boxId/agentId. */
	private static final Map<String, List<JSONObject>> SESSIONS = new HashMap<String, List<JSONObject>>();
	/** The sessions of a sync, until it ends. */
	private final Map<String, JSONArray> _syncs = new HashMap<String, JSONArray>();

	private static String key(String prjId, String boxId, String agentId) {
		return prjId + "/" + boxId + "/" + agentId;
	}

	/** The fields of json without HEADER, and where it logged in. */
	private static JSONObject toSession(String boxId, String agentId, JSONObject json) {
		JSONObject session = new JSONObject();
		session.putAll(json);
		session.remove("HEADER");
		session.put("BOX_ID", boxId);
		session.put("AGENT_ID", agentId);
		return session;
	}

	@Override
	public JSONArray getSessionInfo(String prjId, String usrId) {
		JSONArray result = new JSONArray();
		synchronized (SESSIONS) {
			for (Map.Entry<String, List<JSONObject>> e : SESSIONS.entrySet()) {
				if (!e.getKey().startsWith(prjId + "/"))
					continue;
				for (JSONObject session : e.getValue()) {
					if (usrId.equals(session.getString("LGIN_ID")))
						result.add(session);
				}
			}
		}
		return result.isEmpty() ? null : result;
	}

	@Override
	public void insertSession(String prjId, String boxId, String agentId, JSONObject json) {
		synchronized (SESSIONS) {
			SESSIONS.computeIfAbsent(key(prjId, boxId, agentId), k -> new JSONArray()).add(toSession(boxId, agentId, json));
		}
	}

	@Override
	public void deleteSession(String prjId, String boxId, String agentId, JSONObject json) {
		String strUUId = json.getString("LGIN_UUID");
		synchronized (SESSIONS) {
			List<JSONObject> sessions = SESSIONS.get(key(prjId, boxId, agentId));
			if (sessions != null)
				sessions.removeIf(session -> strUUId.equals(session.getString("LGIN_UUID")));
		}
	}

	@Override
	public void initInsert(String prjId, String boxId, String agentId) {
		_syncs.put(key(prjId, boxId, agentId), new JSONArray());
	}

	@Override
	public void insert(String prjId, String boxId, String agentId, JSONArray records) {
		JSONArray sync = _syncs.get(key(prjId, boxId, agentId));
		for (int i = 0; i < records.size(); i++)
			sync.add(toSession(boxId, agentId, records.getJSONObject(i)));
	}

	@Override
	public void endInsert(String prjId, String boxId, String agentId) {
		JSONArray sync = _syncs.remove(key(prjId, boxId, agentId));
		synchronized (SESSIONS) {
			SESSIONS.put(key(prjId, boxId, agentId), sync);
		}
	}

	@Override
	public void endInsert(String prjId, String boxId, String agentId, Throwable t) {
		_syncs.remove(key(prjId, boxId, agentId));
	}
}
