/*
 * Record for an if activity; it carries nothing beyond the base record.
 */
package org.ow2.orchestra.facade.runtime.full;

public class IfActivityFullInstance extends ActivityFullInstance {
}
