/*
 * Deploys a BPEL process with a stub string web service, drives one instance through its
 * operations, then reads back the recorded full instance tree and asserts what each kind of
 * activity logged. A test run calls deploy, launch and undeploy in that order. launch sends the
 * value "5" through submit and, in a first command, stores the UUID of the running instance. It
 * then calls receiveTest and continue, and in a second command loads that instance through the
 * subclass's querier, walks the tree with the per-type check methods and deletes the instance.
 */
package org.ow2.orchestra.test.services;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import junit.framework.Assert;

import org.jbpm.pvm.env.Environment;
import org.jbpm.pvm.internal.cmd.Command;
import org.jbpm.pvm.internal.cmd.CommandService;
import org.jbpm.pvm.internal.util.XmlUtil;
import org.ow2.orchestra.facade.runtime.ActivityType;
import org.ow2.orchestra.facade.runtime.CorrelationSetInitialization;
import org.ow2.orchestra.facade.runtime.PartnerLinkUpdate;
import org.ow2.orchestra.facade.runtime.ProcessState;
import org.ow2.orchestra.facade.runtime.VariableUpdate;
import org.ow2.orchestra.facade.runtime.full.ActivityFullInstance;
import org.ow2.orchestra.facade.runtime.full.ForeachActivityFullInstance;
import org.ow2.orchestra.facade.runtime.full.IfActivityFullInstance;
import org.ow2.orchestra.facade.runtime.full.ProcessActivityFullInstance;
import org.ow2.orchestra.facade.runtime.full.ProcessFullInstance;
import org.ow2.orchestra.facade.runtime.full.RepeatUntilActivityFullInstance;
import org.ow2.orchestra.facade.runtime.full.ScopeActivityFullInstance;
import org.ow2.orchestra.facade.runtime.full.SequenceActivityFullInstance;
import org.ow2.orchestra.facade.runtime.full.WaitActivityFullInstance;
import org.ow2.orchestra.facade.runtime.full.WhileActivityFullInstance;
import org.ow2.orchestra.facade.uuid.ActivityInstanceUUID;
import org.ow2.orchestra.facade.uuid.ProcessInstanceUUID;
import org.ow2.orchestra.services.Querier;
import org.ow2.orchestra.test.BpelTestCase;
import org.ow2.orchestra.test.WSRepository;
import org.ow2.orchestra.test.activities.wait.WaitTestCase;
import org.ow2.orchestra.test.wsutils.StringWS;
import org.ow2.orchestra.util.BpelUtil;
import org.ow2.orchestra.util.EnvTool;
import org.ow2.orchestra.var.Message;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public abstract class AbstractSubTypesTest extends WaitTestCase {

	/**
	 * Supplies the querier that the final check loads the instance through; the running instance
	 * is first located with the journal queriers from EnvTool instead.
	 */
	public abstract Querier getQuerier();

	public AbstractSubTypesTest() {
		// The process name given here is reused by getProcessName() for the WSDL resource name and
		// for the port type "subtypestestPT".
		super("http://orchestra.ow2.org/subtypestest", "subtypestest");
	}

	/**
	 * The stub service is only registered by deploy and removed by undeploy, so launch must run
	 * between them.
	 */
	public void testSubTypes() {
		deploy();

		launch();

		undeploy();
	}

	@Override
	public void deploy() {
		// Both resources are resolved relative to this class's package, so the BPEL and WSDL files
		// must sit beside the concrete subclass.
		deploy(getClass().getResource("subtypestest.bpel"), getClass()
				.getResource(getProcessName() + ".wsdl"));

		String suffix = "-response";
		// The stub answers with its input plus this suffix, which is why checkScopeInvoke expects
		// "5-response" for the input "5".
		WSRepository.addWS(StringWS.PORTTYPE_QNAME, new StringWS(suffix));
	}

	@Override
	public void undeploy() {
		// The stub is unregistered before the parent undeploys the process, so its registration
		// ends with this test.
		WSRepository.removeWS(StringWS.PORTTYPE_QNAME);
		super.undeploy();
	}

	/**
	 * Written inside the first command of launch and read inside the second, so both commands see
	 * the same instance.
	 */
	private ProcessInstanceUUID processFullInstanceUUID;

	public void launch() {
		// This value reaches the correlation property checked in checkProcess and every message
		// variable checked later.
		String inputValue = "5";
		QName messageElementName = new QName(
				"http://orchestra.ow2.org/subtypestest", "subtypestest");
		Element inputElement = BpelUtil
				.getDocumentWithOneElement(messageElementName);
		Text textNode = inputElement.getOwnerDocument().createTextNode(
				inputValue);
		inputElement.appendChild(textNode);

		HashMap<String, Element> parts = new HashMap<String, Element>();
		parts.put("input", inputElement);

		QName portTypeName = new QName(getProcessNamespace(), getProcessName()
				+ "PT");
		// The reply to submit is not read here; it is read only inside the second command, after
		// receiveTest and continue have been sent.
		final BpelTestCase.CallResult callResult = call(parts, portTypeName, "submit");

		CommandService commandService = getEnvironmentFactory()
				.get(CommandService.class);

		commandService.execute(new Command<Object>() {
			@SuppressWarnings("synthetic-access")
			public Object execute(Environment environment) throws Exception {
				Querier querier = EnvTool.getJournalQueriers();
				Set<ProcessFullInstance> processFullInstances = querier
						.findProcessInstances(ProcessState.RUNNING);

				Iterator<ProcessFullInstance> processFullInstancesIterator = processFullInstances
						.iterator();
				// Takes whichever RUNNING instance the set yields first, so this relies on the
				// test's own instance being the only one running; an empty set makes next() throw
				// NoSuchElementException.
				AbstractSubTypesTest.this.processFullInstanceUUID = processFullInstancesIterator
						.next().getUUID();
				return null;
			}
		});

		// These two calls move the instance past its remaining message points; only then does the
		// second command check the journal.
		call(parts, portTypeName, "receiveTest");
		call(parts, portTypeName, "continue").getMessageCarrier().getMessage();

		commandService.execute(new Command<Object>() {
			@SuppressWarnings("synthetic-access")
			public Object execute(Environment environment) throws Exception {
				// Reads the submit reply before querying, inside the same environment as the
				// checks that follow.
				callResult.getMessageCarrier().getMessage();

				Querier querier = getQuerier();

				ProcessFullInstance processFullInstance = querier
						.getProcessInstance(processFullInstanceUUID);
				List<ActivityType> activityTypeDBJournalList = new ArrayList<ActivityType>();

				ActivityFullInstance bpelMain = processFullInstance
						.getEnclosedActivity().fullCopy();
				Assert.assertEquals(ActivityType.PROCESS, bpelMain.getType());
				checkProcess(bpelMain);
				ActivityFullInstance sequence = ((ProcessActivityFullInstance) bpelMain)
						.getEnclosedActivity();
				Assert.assertEquals(ActivityType.SEQUENCE, sequence.getType());
				SequenceActivityFullInstance sequenceFullInstance = (SequenceActivityFullInstance) sequence;
				Collection<ActivityFullInstance> sequenceEnclosedActivities = sequenceFullInstance
						.getEnclosedActivities();

				// Each direct child of the top-level sequence is sent to the check for its type.
				// ASSIGN, RECEIVE and REPLY need no check, and any other type is only printed, not
				// failed.
				for (Iterator<ActivityFullInstance> iterator = sequenceEnclosedActivities
						.iterator(); iterator.hasNext();) {
					ActivityFullInstance activityFullInstance = iterator.next();
					activityTypeDBJournalList.add(activityFullInstance
							.getType());
					switch (activityFullInstance.getType()) {
					case SCOPE:
						checkScope(activityFullInstance);
						break;
					case IF:
						checkIf(activityFullInstance);
						break;
					case REPEAT_UNTIL:
						checkRepeatUntil(activityFullInstance);
						break;
					case WHILE:
						checkWhile(activityFullInstance);
						break;
					case WAIT:
						checkWait(activityFullInstance);
						break;
					case SEQUENCE:
						checkSequence(activityFullInstance);
						break;
					case FOR_EACH:
						checkForeach(activityFullInstance);
						break;
					case ASSIGN:
					case RECEIVE:
					case REPLY:
						break;

					default:
						System.out.println("Type not found: "
								+ activityFullInstance.getType());
					}
				}
				// The instance is deleted inside the same command, after all assertions have
				// passed.
				deleteInstance(callResult);
				return null;
			}
		});

	}

	/**
	 * Trims each line and joins the lines with nothing between them, so serialized XML that
	 * carries line breaks or indentation can be compared with single-line expected strings. For
	 * example "<a>\n  <b/>\n</a>" becomes "<a><b/></a>". Leading and trailing spaces inside text
	 * on a line are lost as well.
	 */
	private String removeIndentation(String string) {
		BufferedReader reader = new BufferedReader(new StringReader(string));
		StringBuilder sb = new StringBuilder();
		try {
			String line = reader.readLine();
			while (line != null) {
				sb.append(line.trim());
				line = reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	public void checkIf(ActivityFullInstance activityFullInstance) {
		// Expects the if activity to have recorded an EMPTY activity as its enclosed activity.
		assertEquals(ActivityType.EMPTY,
				((IfActivityFullInstance) activityFullInstance)
						.getEnclosedActivity().getType());
	}

	/**
	 * Checks the correlation sets and partner link updates recorded on the process activity. Both
	 * lists are compared by position, so the order in which they were recorded matters.
	 */
	private void checkProcess(ActivityFullInstance activityFullInstance) {
		ProcessActivityFullInstance processFullInstance = ((ProcessActivityFullInstance) activityFullInstance);
		List<CorrelationSetInitialization> correlationSetInitializationList = processFullInstance
				.getCorrelationSet();
		// The first correlation set takes its auctionId from the input element holding 5. The
		// second takes auctionId2 from a suffix element in the string service namespace that also
		// holds 5.
		assertEquals(2, correlationSetInitializationList.size());
		CorrelationSetInitialization correlationSetInitialization = correlationSetInitializationList
				.get(0);
		assertEquals("auctionCS", correlationSetInitialization.getName());
		Map<QName, Node> propertyValues = correlationSetInitialization
				.getPropertyValues();
		assertEquals(1, propertyValues.size());
		Map.Entry<QName, Node> entry = propertyValues.entrySet().iterator()
				.next();
		assertEquals("{http://orchestra.ow2.org/subtypestest}auctionId",
				entry.getKey().toString());
		assertEquals(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><subtypestest xmlns=\"http://orchestra.ow2.org/subtypestest\">5</subtypestest>",
				XmlUtil.toString(entry.getValue()));
		correlationSetInitialization = correlationSetInitializationList.get(1);
		assertEquals("auctionCS2", correlationSetInitialization.getName());
		propertyValues = correlationSetInitialization.getPropertyValues();
		assertEquals(1, propertyValues.size());
		entry = propertyValues.entrySet().iterator().next();
		assertEquals("{http://orchestra.ow2.org/subtypestest}auctionId2",
				entry.getKey().toString());
		assertEquals(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><suffix xmlns=\"http://orchestra.ow2.org/stringWS\">5</suffix>",
				XmlUtil.toString(entry.getValue()));

		// Four partner link updates are expected: two first updates with no reference, then one
		// update for each link that carries the endpoint reference.
		assertEquals(4, processFullInstance.getPartnerLink().size());
		// Names are removed as they are seen, so the list being empty afterwards proves the first
		// two updates named both links once each, in either order.
		List<String> partnersExpected = new ArrayList<String>();
		partnersExpected.addAll(Arrays.asList(new String[] { "stringWSPL",
				"stringWSPLCopy" }));
		Iterator<PartnerLinkUpdate> iterator = processFullInstance
				.getPartnerLink().iterator();
		PartnerLinkUpdate nextPartnerLink = iterator.next();
		assertNotNull(partnersExpected.remove(nextPartnerLink.getName()));
		assertNull(nextPartnerLink.getPartnerLinkReference());
		nextPartnerLink = iterator.next();
		assertNotNull(partnersExpected.remove(nextPartnerLink.getName()));
		assertNull(nextPartnerLink.getPartnerLinkReference());
		assertEquals(0, partnersExpected.size());
		// From here the order is fixed: stringWSPL first, then stringWSPLCopy, both with the same
		// endpoint reference.
		nextPartnerLink = iterator.next();
		assertEquals("stringWSPL", nextPartnerLink.getName());
		String expectedEpr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Orchestra_BPEL_Prefix:ORCHESTRA_anonymous_element xmlns:Orchestra_BPEL_Prefix=\"http://docs.oasis-open.org/wsbpel/2.0/process/executable\" xmlns:sref=\"http://docs.oasis-open.org/wsbpel/2.0/serviceref\" xmlns:tns=\"http://example.com/partnerLink\"><addr:EndpointReference xmlns:addr=\"http://www.w3.org/2005/08/addressing\"><addr:Address>http://localhost:8080/partnerLinkService</addr:Address><addr:ServiceName>tns:partnerLinkService</addr:ServiceName></addr:EndpointReference></Orchestra_BPEL_Prefix:ORCHESTRA_anonymous_element>";
		// Indentation is stripped before comparing because the expected reference is written on
		// one line.
		assertEquals(expectedEpr, removeIndentation(XmlUtil
				.toString(nextPartnerLink.getPartnerLinkReference())));
		nextPartnerLink = iterator.next();
		assertEquals("stringWSPLCopy", nextPartnerLink.getName());
		assertEquals(
				expectedEpr,
				removeIndentation(XmlUtil.toString(nextPartnerLink
						.getPartnerLinkReference())));

	}

	/**
	 * Handles three scope shapes. A scope around a sequence must hold two variable updates,
	 * matched against the receive and the invoking scope in that sequence. A scope around an
	 * invoke is not checked. Any other scope must wrap an assign that made three updates.
	 */
	public void checkScope(ActivityFullInstance activityFullInstance) {
		ScopeActivityFullInstance scopeFullInstance = (ScopeActivityFullInstance) activityFullInstance;
		if (scopeFullInstance.getEnclosedActivity().getType()
				.equals(ActivityType.SEQUENCE)) {
			List<VariableUpdate> variables = scopeFullInstance.getVariables();
			assertEquals(2, variables.size());
			Iterator<ActivityFullInstance> sequenceEnclosedActivity = ((SequenceActivityFullInstance) scopeFullInstance
					.getEnclosedActivity()).getEnclosedActivities().iterator();
			// the last enclosed activity is not checked
			ActivityFullInstance nextActivity = sequenceEnclosedActivity.next();
			// The first child is fetched before the loop and each pass fetches the next one after
			// checking. With children A, B and C, A and B are checked, then C is fetched and the
			// loop ends.
			while (sequenceEnclosedActivity.hasNext()) {
				// A fresh iterator for each child lets each check search the two updates from the
				// start.
				Iterator<VariableUpdate> variableIterator = variables
						.iterator();
				if (ActivityType.SCOPE.equals(nextActivity.getType())) {
					checkScopeInvoke(nextActivity, variableIterator);
				}
				if (ActivityType.RECEIVE.equals(nextActivity.getType())) {
					checkScopeReceive(nextActivity, variableIterator);
				}
				nextActivity = sequenceEnclosedActivity.next();
			}
		}

		// scope around an invoke: nothing to check
		else if (scopeFullInstance.getEnclosedActivity().getType()
				.equals(ActivityType.INVOKE)) {

		}
		// scope around an assign
		else {
			// The three updates must all come from the enclosed assign, in the order 10, 3, then
			// the input message holding 5.
			assertEquals(ActivityType.ASSIGN, scopeFullInstance
					.getEnclosedActivity().getType());
			List<VariableUpdate> variables = scopeFullInstance.getVariables();
			assertEquals(3, variables.size());
			Iterator<VariableUpdate> variableIterator = variables.iterator();
			VariableUpdate next = variableIterator.next();
			assertTrue(next.getActivityUUID().equals(
					scopeFullInstance.getEnclosedActivity().getUUID()));
			assertEquals(
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?><Orchestra_BPEL_Prefix:ORCHESTRA_anonymous_element xmlns:Orchestra_BPEL_Prefix=\"http://docs.oasis-open.org/wsbpel/2.0/process/executable\">10</Orchestra_BPEL_Prefix:ORCHESTRA_anonymous_element>",
					XmlUtil.toString((Element) next.getValue()));
			next = variableIterator.next();
			assertTrue(next.getActivityUUID().equals(
					scopeFullInstance.getEnclosedActivity().getUUID()));
			assertEquals(
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?><Orchestra_BPEL_Prefix:ORCHESTRA_anonymous_element xmlns:Orchestra_BPEL_Prefix=\"http://docs.oasis-open.org/wsbpel/2.0/process/executable\">3</Orchestra_BPEL_Prefix:ORCHESTRA_anonymous_element>",
					XmlUtil.toString((Element) next.getValue()));
			next = variableIterator.next();
			assertTrue(next.getActivityUUID().equals(
					scopeFullInstance.getEnclosedActivity().getUUID()));
			assertEquals(
					"<message><input><?xml version=\"1.0\" encoding=\"UTF-8\"?><subtypestest xmlns=\"http://orchestra.ow2.org/subtypestest\">5</subtypestest></input></message>",
					((Message) next.getValue()).toString());
		}
	}

	/**
	 * Scans at most two updates for varReceiveTest. The counter starts at 2; a first mismatch
	 * lowers it to 1 and moves on, and a second mismatch lowers it to 0 and fails. With updates
	 * [stringWSResponse, varReceiveTest], one step finds the match. The match must have been made
	 * by the given receive and hold the input message with 5.
	 */
	public void checkScopeReceive(ActivityFullInstance receiveActivityFullInstance, Iterator<VariableUpdate> variableIterator) {
		ActivityInstanceUUID receiveActivityFullInstanceUUID = receiveActivityFullInstance.getUUID();
		VariableUpdate actualVariable = variableIterator.next();
		int numberOfVariables = 2;
		while (!actualVariable.getName().equals("varReceiveTest")) {
			if(--numberOfVariables == 0) {
				fail("No variable named " + actualVariable.getName());
			}
			actualVariable = variableIterator.next();
			
		}
		assertTrue(actualVariable.getActivityUUID().equals(receiveActivityFullInstanceUUID));
		assertEquals("varReceiveTest", actualVariable.getName());
		assertEquals(
				"<message><input><?xml version=\"1.0\" encoding=\"UTF-8\"?><subtypestest xmlns=\"http://orchestra.ow2.org/subtypestest\">5</subtypestest></input></message>",
				((Message) actualVariable.getValue()).toString());
	}
	
	public void checkScopeInvoke(ActivityFullInstance invokeMainProcessActivityFullInstance, Iterator<VariableUpdate> variableIterator) {
		// The update is matched against the UUID of the activity enclosed by the scope, not the
		// UUID of the scope itself.
		ActivityInstanceUUID invokeMainProcessActivityInstanceUUID = ((ScopeActivityFullInstance) invokeMainProcessActivityFullInstance).getEnclosedActivityUUID();
		VariableUpdate actualVariable = variableIterator.next();
		int numberOfVariables = 2;
		// Uses the same two-step search as checkScopeReceive. The value found must be the stub's
		// reply, so the stub's suffix is appended to the input.
		while (!actualVariable.getName().equals("stringWSResponse")) {
			if(--numberOfVariables == 0) {
				fail("No variable named " + actualVariable.getName());
			}
			actualVariable = variableIterator.next();
		}
		assertTrue(actualVariable.getActivityUUID().equals(invokeMainProcessActivityInstanceUUID));
		assertEquals("stringWSResponse", actualVariable.getName());
		assertEquals("<message><output><?xml version=\"1.0\" encoding=\"UTF-8\"?><suffix xmlns=\"http://orchestra.ow2.org/stringWS\">5-response</suffix></output></message>", ((Message) actualVariable.getValue()).toString());
	}

	public void checkRepeatUntil(ActivityFullInstance activityFullInstance) {
		RepeatUntilActivityFullInstance repeatUntilActivityFullInstance = (RepeatUntilActivityFullInstance) activityFullInstance;
		// All twelve activities recorded under the repeatUntil must be assigns.
		assertEquals(12, repeatUntilActivityFullInstance
				.getEnclosedActivities().size());
		Iterator<ActivityFullInstance> iterator = repeatUntilActivityFullInstance
				.getEnclosedActivities().iterator();
		while (iterator.hasNext()) {
			ActivityFullInstance enclosedActivity = iterator.next();
			assertEquals(ActivityType.ASSIGN, enclosedActivity.getType());
		}
	}

	public void checkWhile(ActivityFullInstance activityFullInstance) {
		WhileActivityFullInstance whileActivityFullInstance = (WhileActivityFullInstance) activityFullInstance;
		// All seven activities recorded under the while must be assigns.
		assertEquals(7, whileActivityFullInstance.getEnclosedActivities()
				.size());
		Iterator<ActivityFullInstance> iterator = whileActivityFullInstance
				.getEnclosedActivities().iterator();
		while (iterator.hasNext()) {
			ActivityFullInstance enclosedActivity = iterator.next();
			assertEquals(ActivityType.ASSIGN, enclosedActivity.getType());
		}
	}

	public void checkWait(ActivityFullInstance activityFullInstance) {
		WaitActivityFullInstance waitActivityFullInstance = (WaitActivityFullInstance) activityFullInstance;
		// The waiting activity's expected start time must fall between the wait's own start and
		// end times, both ends included.
		assertNotNull(waitActivityFullInstance.getWaitingActivity().getExpectedStartedDate());
		assertTrue(waitActivityFullInstance.getWaitingActivity().getExpectedStartedDate()
				.getTime() <= waitActivityFullInstance.getEndedDate()
				.getTime());
		assertTrue(waitActivityFullInstance.getWaitingActivity().getExpectedStartedDate()
				.getTime() >= waitActivityFullInstance.getStartedDate()
				.getTime());
	}

	public void checkForeach(ActivityFullInstance activityFullInstance) {
		ForeachActivityFullInstance foreach = (ForeachActivityFullInstance) activityFullInstance;
		// The forEach must have recorded a start counter value of 2 and a final counter value of
		// 6.
		assertEquals(2, foreach.getStartValue());
		assertEquals(6, foreach.getStopValue());
	}

	/**
	 * The cast throws ClassCastException when the instance is not a sequence activity.
	 */
	public void checkSequence(ActivityFullInstance activityFullInstance) {
		// only the type is checked
		SequenceActivityFullInstance sequenceActivityFullInstance = (SequenceActivityFullInstance) activityFullInstance;
	}

}
