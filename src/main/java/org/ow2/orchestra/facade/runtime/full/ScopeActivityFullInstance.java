/*
 * Scope record that adds, in order, the updates made to variables declared directly in this scope.
 */
package org.ow2.orchestra.facade.runtime.full;

import java.util.ArrayList;
import java.util.List;

import org.ow2.orchestra.facade.runtime.VariableUpdate;
import org.ow2.orchestra.facade.uuid.ActivityInstanceUUID;

public class ScopeActivityFullInstance extends ActivityFullInstance {

	private final List<VariableUpdate> variables = new ArrayList<VariableUpdate>();

	public List<VariableUpdate> getVariables() {
		return variables;
	}

	/**
	 * Throws when the scope has no child record yet.
	 */
	public ActivityInstanceUUID getEnclosedActivityUUID() {
		return getEnclosedActivity().getUUID();
	}
}
