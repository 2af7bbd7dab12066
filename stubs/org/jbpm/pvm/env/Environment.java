// Stand-in for the jBPM PVM library's Environment.
package org.jbpm.pvm.env;

public class Environment {

	private static final ThreadLocal<Environment> CURRENT = new ThreadLocal<Environment>();

	private final EnvironmentFactory environmentFactory;

	Environment(EnvironmentFactory environmentFactory) {
		this.environmentFactory = environmentFactory;
		CURRENT.set(this);
	}

	public static Environment getCurrent() {
		return CURRENT.get();
	}

	public <T> T get(Class<T> type) {
		return environmentFactory.get(type);
	}

	public void close() {
		// In this stub, closing clears the current environment outright, whereas jBPM restores any
		// enclosing one.
		CURRENT.remove();
	}
}
