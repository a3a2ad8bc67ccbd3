/*
 * Runs a background thread that turns queued login records into duplicate-login notices for
 * agents. Callers hand records to add. run takes them one at a time, waiting up to three seconds
 * per poll, and passes each to sendData, which sends one SESMGNT/SC001 request to every agent of
 * the record's project that offers the SESMGNT service. stopNotify ends the loop.
 */
package jex.session.manager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jex.agent.JexAgentUtil;
import jex.agent.server.JexAgentServer;
import jex.agent.server.JexAgentServerConnection;
import jex.json.JSONObject;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexSocketReader;
import jex.session.manager.util.SessionCommand;

public class JexSessionManagerNotify extends Thread {
	protected final static JexLogger LOG = JexLogFactory.getLogger(JexSessionManagerNotify.class);

	/**
	 * Unbounded, so add never blocks the caller.
	 */
	private BlockingQueue<JSONObject> _queue = new LinkedBlockingQueue<JSONObject>();
	private JexSocketReader _reader = null;
	private boolean _bRun = true;

	public JexSessionManagerNotify() {
		super();
	}

	public void add(JSONObject json) {
		_queue.add(json);
	}

	private boolean isRun() {
		if (_bRun && !isInterrupted())
			return true;
		return false;
	}

	public void stopNotify() {
		_bRun = false;
		// The interrupt wakes a poll that may be waiting up to three seconds, so the loop sees the
		// cleared flag at once.
		interrupt();
		close();
	}

	@Override
	public void run() {
		JSONObject json = null;

		while (isRun()) {
			try {
				json = _queue.poll(3, TimeUnit.SECONDS); // QUEUE 대기시간 3초

				if (json == null)
					continue;

				sendData(json);

				json = null;
			} catch (Throwable t) {

				if (LOG.isError())
					LOG.error(t);

				close();
			}
			// json is still set only when sendData threw before clearing it, so the failed record
			// goes back on the queue and is retried on a later pass.
			if (json != null)
				_queue.add(json);
		}
	}

	private void close() {
		if (_reader != null) {
			try {
				_reader.close();

			} catch (Throwable t) {
			}
			_reader = null;
		}
	}

	protected void sendData(JSONObject json) throws IOException {

		System.out.println(JexSessionManagerNotify.class + " :: Send Data ::" + json);

		JexAgentServer server = JexAgentServer.getInstance();
		String strPrjId = JexAgentUtil.getProjectId(json);
		String strUsrId = json.getString("LGIN_ID");
		String strUUId = json.getString("LGIN_UUID");
		String strUserIp = json.getString("LGIN_IP_ADR");

		// The top-level fields carry only the login ID; the ID, UUID and IP of the new login
		// travel in the DATA of a DUP_LOGIN command.
		JSONObject request = JexAgentUtil.createJSON("SESMGNT", "SC001");
		request.put("TYPE", "ID");
		request.put("LGIN_ID", strUsrId);

		JSONObject jsonCMD = new JSONObject();
		jsonCMD.put("TYPE", SessionCommand.DUP_LOGIN.toString());

		JSONObject data = new JSONObject();
		data.put("LGIN_ID", strUsrId);
		data.put("LGIN_UUID", strUUId);
		data.put("LGIN_IP_ADR", strUserIp);
		jsonCMD.put("DATA", data);

		request.put("CMD", jsonCMD);

		System.out.println(JexSessionManagerNotify.class + " :: request Data ::" + request);

		List<String> listBox = server.getBoxIds(strPrjId);

		// With no boxes for the project nothing is sent and the record counts as handled.
		if (listBox == null)
			return;

		JexAgentServerConnection conn = null;
		for (String boxId : listBox) {
			List<String> listAgent = server.getAgentIds(strPrjId, boxId);
			if (listAgent == null)
				continue;
			for (String agentId : listAgent) {
				if (server.hasService(strPrjId, boxId, agentId, "SESMGNT") == false)
					continue;
				// A failing agent is skipped silently, so the notice still reaches the rest and
				// the record is not requeued.
				try {
					System.out.println(JexSessionManagerNotify.class + " :: Send ::" + strPrjId + "::" + boxId + "::" + agentId);
					conn = JexAgentServerConnection.createConnection(strPrjId, boxId, agentId);
					conn.setSoTimeout(10000);

					conn.execute(request);

				} catch (Throwable t) {

				}
			}
		}

	}
}
