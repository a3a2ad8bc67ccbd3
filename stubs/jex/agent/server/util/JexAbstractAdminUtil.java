// Stand-in for the JEX framework's class.
package jex.agent.server.util;

public abstract class JexAbstractAdminUtil {
	private final String _prjId;

	protected JexAbstractAdminUtil(String prjId, String boxId, String agentId) {
		_prjId = prjId;
	}

	public String getProjectId() {
		return _prjId;
	}
}
