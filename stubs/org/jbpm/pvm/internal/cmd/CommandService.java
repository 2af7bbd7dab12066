// Stand-in for the jBPM PVM library's CommandService.
package org.jbpm.pvm.internal.cmd;

import org.jbpm.pvm.env.Environment;
import org.jbpm.pvm.env.EnvironmentFactory;

public class CommandService {

	private final EnvironmentFactory environmentFactory;

	public CommandService(EnvironmentFactory environmentFactory) {
		this.environmentFactory = environmentFactory;
	}

	public <T> T execute(Command<T> command) {
		Environment environment = environmentFactory.openEnvironment();
		try {
			return command.execute(environment);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			environment.close();
		}
	}
}
