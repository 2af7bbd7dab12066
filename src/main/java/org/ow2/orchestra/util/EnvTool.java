/*
 * Fetches the Querier registered in the current Environment.
 */
package org.ow2.orchestra.util;

import org.jbpm.pvm.env.Environment;
import org.ow2.orchestra.services.Querier;

public final class EnvTool {

	public static Querier getJournalQueriers() {
		return Environment.getCurrent().get(Querier.class);
	}
}
