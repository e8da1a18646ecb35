// Stand-in for the maker's agentsFromService Java agent (not served): installs every AgentConfigurator found by ServiceLoader.
package at.ellevik.commons.agentsFromService;

import at.ellevik.commons.agentsFromService.api.AgentConfigurator;

import java.lang.instrument.Instrumentation;
import java.util.Comparator;
import java.util.ServiceLoader;

import net.bytebuddy.agent.builder.AgentBuilder;

public class AgentsFromService {

    public static void premain(String arguments, Instrumentation instrumentation) {
        AgentBuilder agentBuilder = new AgentBuilder.Default();
        for (AgentConfigurator configurator : ServiceLoader.load(AgentConfigurator.class).stream()
                .map(ServiceLoader.Provider::get)
                .sorted(Comparator.comparingInt(AgentConfigurator::getOrder))
                .toList()) {
            agentBuilder = configurator.install(agentBuilder);
        }
        agentBuilder.installOn(instrumentation);
    }
}
