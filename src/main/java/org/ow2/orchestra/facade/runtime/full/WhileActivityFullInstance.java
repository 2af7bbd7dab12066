/*
 * Record for a while activity; it carries nothing beyond the base record.
 */
package org.ow2.orchestra.facade.runtime.full;

public class WhileActivityFullInstance extends ActivityFullInstance {
}
