/*
 * Activity kinds, in the same order as Engine's list of activity element names.
 */
package org.ow2.orchestra.facade.runtime;

public enum ActivityType {
	PROCESS, SEQUENCE, SCOPE, ASSIGN, RECEIVE, REPLY, INVOKE, IF, WHILE, REPEAT_UNTIL, WAIT, FOR_EACH, EMPTY
}
