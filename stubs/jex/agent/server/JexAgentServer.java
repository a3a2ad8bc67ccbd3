// Stand-in for the JEX agent server, the host program: it loads the services named on its command line and serves them.
package jex.agent.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jex.agent.JexAgentUtil;
import jex.agent.annotation.JexAgentService;
import jex.agent.annotation.JexAgentWork;
import jex.agent.service.IJexAgentService;
import jex.exception.JexBIZException;
import jex.json.JSONObject;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.JexSystemConfig;

public class JexAgentServer {
	private static final String KEY_SERVER = "agent/server";
	private static final JexAgentServer INSTANCE = new JexAgentServer();

	public static JexAgentServer getInstance() {
		return INSTANCE;
	}

	public List<String> getBoxIds(String prjId) {
		return JexSystemConfig.keys(KEY_SERVER + "/" + prjId);
	}

	public List<String> getAgentIds(String prjId, String boxId) {
		return JexSystemConfig.keys(KEY_SERVER + "/" + prjId + "/" + boxId);
	}

	public boolean hasService(String prjId, String boxId, String agentId, String svcId) {
		return Arrays.asList(getAgent(prjId, boxId, agentId)[1].split(",")).contains(svcId);
	}

	/** host:port of the agent. */
	String getAddress(String prjId, String boxId, String agentId) {
		return getAgent(prjId, boxId, agentId)[0];
	}

	private String[] getAgent(String prjId, String boxId, String agentId) {
		return JexSystemConfig.get(KEY_SERVER + "/" + prjId + "/" + boxId, agentId).trim().split("\\s+");
	}

	/** args: the port, then the class names of the services. */
	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
	}

	/** Creates and starts each service, then serves agents on the port (0: any free one) until shutdown. */
	public static ServerSocket start(int port, String... classNames) throws Exception {
		Map<String, IJexAgentService> services = new HashMap<String, IJexAgentService>();
		for (String className : classNames) {
			Class<?> cls = Class.forName(className);
			IJexAgentService service = (IJexAgentService) cls.getDeclaredConstructor().newInstance();
			service.initiation();
			services.put(cls.getAnnotation(JexAgentService.class).id(), service);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> services.values().forEach(IJexAgentService::destroy)));
		ServerSocket server = new ServerSocket(port);
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> serve(socket, services)).start();
				}
			} catch (Exception e) {
				// the server socket is closed
			}
		}).start();
		return server;
	}

	/** Serves the requests of one connection, one after another. */
	private static void serve(Socket socket, Map<String, IJexAgentService> services) {
		try (JexSocketReader reader = new JexSocketReader(socket)) {
			JexAgentUtil.setJexSocketReader(reader);
			JSONObject request;
			while ((request = JexAgentUtil.toJSON(reader)) != null) {
				JSONObject header = JexAgentUtil.getHeader(request);
				JSONObject result;
				try {
					IJexAgentService service = services.get(header.getString("SVC_ID"));
					result = (JSONObject) getWork(service, header.getString("WORK_ID")).invoke(service, request);
				} catch (Throwable t) {
					if (t instanceof InvocationTargetException)
						t = t.getCause();
					result = new JSONObject();
					JexAgentUtil.setErrorCode(request, t instanceof JexBIZException ? ((JexBIZException) t).getCode() : t.getClass().getName(), t.getMessage());
				}
				if (result != null) {
					JexAgentUtil.setHeader(result, header);
					JexAgentUtil.sendData(reader, result, true);
				}
			}
		} catch (Exception e) {
			// the connection is lost
		}
	}

	private static Method getWork(IJexAgentService service, String workId) throws NoSuchMethodException {
		for (Method method : service.getClass().getMethods()) {
			JexAgentWork work = method.getAnnotation(JexAgentWork.class);
			if (work != null && work.id().equals(workId))
				return method;
		}
		throw new NoSuchMethodException(workId);
	}
}
