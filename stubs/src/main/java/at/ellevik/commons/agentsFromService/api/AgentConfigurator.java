// Stand-in for the maker's agentsFromService API (not served): the plug-in type that the agent loads.
package at.ellevik.commons.agentsFromService.api;

import net.bytebuddy.agent.builder.AgentBuilder;

public interface AgentConfigurator {

    int getOrder();

    AgentBuilder install(AgentBuilder agentBuilder);
}
