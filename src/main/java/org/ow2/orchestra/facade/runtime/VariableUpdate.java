/*
 * One journaled assignment: the variable name, the value as stored (a Message or an Element in
 * Engine's use), and the UUID of the activity record that made the change.
 */
package org.ow2.orchestra.facade.runtime;

import java.io.Serializable;

import org.ow2.orchestra.facade.uuid.ActivityInstanceUUID;

public class VariableUpdate implements Serializable {

	private final String name;

	private final Object value;

	private final ActivityInstanceUUID activityUUID;

	public VariableUpdate(String name, Object value, ActivityInstanceUUID activityUUID) {
		this.name = name;
		this.value = value;
		this.activityUUID = activityUUID;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public ActivityInstanceUUID getActivityUUID() {
		return activityUUID;
	}
}
