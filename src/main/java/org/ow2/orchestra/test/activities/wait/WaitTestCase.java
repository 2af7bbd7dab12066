/*
 * Wait tests deploy the process from the .bpel and .wsdl resources named after the process, found
 * in the concrete test class's package.
 */
package org.ow2.orchestra.test.activities.wait;

import org.ow2.orchestra.test.BpelTestCase;

public abstract class WaitTestCase extends BpelTestCase {

	public WaitTestCase(String processNamespace, String processName) {
		super(processNamespace, processName);
	}

	public void deploy() {
		// A missing resource yields a null URL, which deploy reports as IllegalStateException.
		deploy(getClass().getResource(getProcessName() + ".bpel"), getClass().getResource(
				getProcessName() + ".wsdl"));
	}
}
