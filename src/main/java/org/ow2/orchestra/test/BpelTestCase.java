/*
 * Base for BPEL tests. The constructor places a Journal and a CommandService in an
 * EnvironmentFactory, deploy builds an Engine over that same journal, and call sends a request
 * whose CallResult holds the carrier used to await the reply or delete the instance. deploy must
 * run before call.
 */
package org.ow2.orchestra.test;

import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;

import junit.framework.TestCase;

import org.jbpm.pvm.env.EnvironmentFactory;
import org.jbpm.pvm.internal.cmd.CommandService;
import org.ow2.orchestra.runtime.Engine;
import org.ow2.orchestra.runtime.Journal;
import org.ow2.orchestra.var.Message;
import org.w3c.dom.Element;

public abstract class BpelTestCase extends TestCase {

	private final String processNamespace;

	private final String processName;

	private final EnvironmentFactory environmentFactory = new EnvironmentFactory();

	private final Journal journal = new Journal();

	private Engine engine;

	public BpelTestCase(String processNamespace, String processName) {
		this.processNamespace = processNamespace;
		this.processName = processName;
		environmentFactory.add(journal);
		environmentFactory.add(new CommandService(environmentFactory));
	}

	public String getProcessNamespace() {
		return processNamespace;
	}

	public String getProcessName() {
		return processName;
	}

	public EnvironmentFactory getEnvironmentFactory() {
		return environmentFactory;
	}

	public void deploy(URL bpel, URL wsdl) {
		try {
			// Any parse or read failure is rethrown as IllegalStateException.
			engine = new Engine(bpel, wsdl, journal);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void undeploy() {
		engine = null;
	}

	public CallResult call(Map<String, Element> parts, QName portType, String operation) {
		return new CallResult(engine.call(new Message(parts), operation));
	}

	public void deleteInstance(CallResult callResult) {
		// Only a request that created an instance has a UUID on its carrier; for any other, the
		// key is null and nothing is removed.
		journal.remove(callResult.getMessageCarrier().getInstanceUUID());
	}

	public static class CallResult {

		private final Engine.MessageCarrier messageCarrier;

		CallResult(Engine.MessageCarrier messageCarrier) {
			this.messageCarrier = messageCarrier;
		}

		public Engine.MessageCarrier getMessageCarrier() {
			return messageCarrier;
		}
	}
}
