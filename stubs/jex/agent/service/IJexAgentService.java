// Stand-in for the JEX framework's interface.
package jex.agent.service;

public interface IJexAgentService {
	void initiation();

	void destroy();
}
