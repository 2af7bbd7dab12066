/*
 * Top of one process instance's journal entry: a random UUID, the root process record created with
 * it, and a state that starts as RUNNING.
 */
package org.ow2.orchestra.facade.runtime.full;

import org.ow2.orchestra.facade.runtime.ActivityType;
import org.ow2.orchestra.facade.runtime.ProcessState;
import org.ow2.orchestra.facade.uuid.ProcessInstanceUUID;

public class ProcessFullInstance {

	private final ProcessInstanceUUID uuid = new ProcessInstanceUUID();

	/**
	 * newInstance(PROCESS) returns a ProcessActivityFullInstance, so this cast holds.
	 */
	private final ProcessActivityFullInstance enclosedActivity = (ProcessActivityFullInstance) ActivityFullInstance
			.newInstance(ActivityType.PROCESS);

	/**
	 * Volatile because the instance's own thread writes it while journal queries read it from
	 * other threads.
	 */
	private volatile ProcessState state = ProcessState.RUNNING;

	public ProcessInstanceUUID getUUID() {
		return uuid;
	}

	public ProcessActivityFullInstance getEnclosedActivity() {
		return enclosedActivity;
	}

	public ProcessState getState() {
		return state;
	}

	public void setState(ProcessState state) {
		this.state = state;
	}
}
