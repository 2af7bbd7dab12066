/*
 * In-memory store of process instances keyed by UUID, and the Querier over them; every method
 * locks the journal. Insertion order is kept, so findProcessInstances lists instances in the order
 * they were added.
 */
package org.ow2.orchestra.runtime;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.ow2.orchestra.facade.runtime.ProcessState;
import org.ow2.orchestra.facade.runtime.full.ProcessFullInstance;
import org.ow2.orchestra.facade.uuid.ProcessInstanceUUID;
import org.ow2.orchestra.services.Querier;

public class Journal implements Querier {

	private final Map<ProcessInstanceUUID, ProcessFullInstance> processInstances
			= new LinkedHashMap<ProcessInstanceUUID, ProcessFullInstance>();

	public synchronized void add(ProcessFullInstance processInstance) {
		// Adding an existing UUID again replaces the instance but keeps its original position in
		// the order.
		processInstances.put(processInstance.getUUID(), processInstance);
	}

	public synchronized void remove(ProcessInstanceUUID processInstanceUUID) {
		processInstances.remove(processInstanceUUID);
	}

	public synchronized Set<ProcessFullInstance> findProcessInstances(ProcessState state) {
		// A new set on each call, so callers iterate it without holding the lock; the instances in
		// it are the live objects their threads keep updating.
		Set<ProcessFullInstance> found = new LinkedHashSet<ProcessFullInstance>();
		for (ProcessFullInstance processInstance : processInstances.values()) {
			if (processInstance.getState() == state) {
				found.add(processInstance);
			}
		}
		return found;
	}

	public synchronized ProcessFullInstance getProcessInstance(ProcessInstanceUUID processInstanceUUID) {
		return processInstances.get(processInstanceUUID);
	}
}
