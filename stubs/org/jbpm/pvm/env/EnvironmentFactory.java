// Stand-in for the jBPM PVM library's EnvironmentFactory.
package org.jbpm.pvm.env;

import java.util.ArrayList;
import java.util.List;

public class EnvironmentFactory {

	private final List<Object> objects = new ArrayList<Object>();

	public void add(Object object) {
		objects.add(object);
	}

	public <T> T get(Class<T> type) {
		for (Object object : objects) {
			if (type.isInstance(object)) {
				return type.cast(object);
			}
		}
		return null;
	}

	public Environment openEnvironment() {
		return new Environment(this);
	}
}
