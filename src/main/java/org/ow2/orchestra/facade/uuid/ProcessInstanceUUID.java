/*
 * Identifier of one process instance, used as the journal key.
 */
package org.ow2.orchestra.facade.uuid;

public class ProcessInstanceUUID extends AbstractUUID {
}
