/*
 * Supplies its superclass with the Querier that EnvTool gets from the current environment.
 */
package org.ow2.orchestra.test.services;

import org.ow2.orchestra.services.Querier;
import org.ow2.orchestra.util.EnvTool;

public class JournalSubTypesTest extends AbstractSubTypesTest {

	@Override
	public Querier getQuerier() {
		return EnvTool.getJournalQueriers();
	}
}
