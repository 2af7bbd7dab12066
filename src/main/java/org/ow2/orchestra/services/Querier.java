/*
 * Read-only queries over journaled process instances; Journal implements them, and EnvTool fetches
 * an implementation from the environment.
 */
package org.ow2.orchestra.services;

import java.util.Set;

import org.ow2.orchestra.facade.runtime.ProcessState;
import org.ow2.orchestra.facade.runtime.full.ProcessFullInstance;
import org.ow2.orchestra.facade.uuid.ProcessInstanceUUID;

public interface Querier {

	Set<ProcessFullInstance> findProcessInstances(ProcessState state);

	ProcessFullInstance getProcessInstance(ProcessInstanceUUID processInstanceUUID);
}
