/*
 * Identifier of one activity record; never equal to a process identifier.
 */
package org.ow2.orchestra.facade.uuid;

public class ActivityInstanceUUID extends AbstractUUID {
}
