/*
 * States of a process instance: RUNNING from creation until execution completes, then FINISHED.
 */
package org.ow2.orchestra.facade.runtime;

public enum ProcessState {
	RUNNING, FINISHED
}
