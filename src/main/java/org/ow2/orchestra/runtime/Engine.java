/*
 * Interprets a BPEL process against its WSDL by walking the parsed DOM, running each process
 * instance on a thread of its own and recording it in the Journal. call wraps a request in a
 * MessageCarrier, starts an Instance for each instance-creating receive of that operation, and
 * queues the carrier in pendingMessages. An Instance's receive takes a matching carrier from that
 * queue under the Engine's monitor, and its reply hands the response back through the carrier,
 * waking the caller blocked in getMessage. Variables, correlation values and partner links belong
 * to each Instance; the parsed documents, the queue and the journal are shared between threads.
 */
package org.ow2.orchestra.runtime;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.ow2.orchestra.facade.runtime.ActivityType;
import org.ow2.orchestra.facade.runtime.CorrelationSetInitialization;
import org.ow2.orchestra.facade.runtime.PartnerLinkUpdate;
import org.ow2.orchestra.facade.runtime.ProcessState;
import org.ow2.orchestra.facade.runtime.VariableUpdate;
import org.ow2.orchestra.facade.runtime.WaitingActivity;
import org.ow2.orchestra.facade.runtime.full.ActivityFullInstance;
import org.ow2.orchestra.facade.runtime.full.ForeachActivityFullInstance;
import org.ow2.orchestra.facade.runtime.full.ProcessFullInstance;
import org.ow2.orchestra.facade.runtime.full.ScopeActivityFullInstance;
import org.ow2.orchestra.facade.runtime.full.WaitActivityFullInstance;
import org.ow2.orchestra.facade.uuid.ProcessInstanceUUID;
import org.ow2.orchestra.test.WSRepository;
import org.ow2.orchestra.util.BpelUtil;
import org.ow2.orchestra.var.Message;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Runs a deployed BPEL process, each instance on its own thread, writing the journal as it goes.
public class Engine {

	/**
	 * Namespace given to the wrapper elements that value builds for literals and expression
	 * results.
	 */
	private static final String BPEL_NS = "http://docs.oasis-open.org/wsbpel/2.0/process/executable";

	private static final String ANONYMOUS_ELEMENT = "Orchestra_BPEL_Prefix:ORCHESTRA_anonymous_element";

	// the element of each activity type, in the order of ActivityType
	private static final List<String> ACTIVITIES = Arrays.asList("process", "sequence", "scope", "assign",
			"receive", "reply", "invoke", "if", "while", "repeatUntil", "wait", "forEach", "empty");

	/**
	 * Shared with the caller; each Instance adds its ProcessFullInstance here when it is
	 * constructed.
	 */
	private final Journal journal;

	private final Element process;

	private final Element definitions;

	/**
	 * Requests that no receive has taken yet; guarded by this Engine's monitor, which call and
	 * take both lock and use for wait and notify.
	 */
	private final List<MessageCarrier> pendingMessages = new ArrayList<MessageCarrier>();

	/**
	 * Both documents are parsed from the URLs' string form with a namespace-aware builder; parse
	 * failures propagate as the declared Exception.
	 */
	public Engine(URL bpel, URL wsdl, Journal journal) throws Exception {
		this.journal = journal;
		process = BpelUtil.getDocumentBuilder().parse(bpel.toString()).getDocumentElement();
		definitions = BpelUtil.getDocumentBuilder().parse(wsdl.toString()).getDocumentElement();
	}

	/**
	 * Returns at once; the caller gets the reply through getMessage on the returned carrier, which
	 * blocks until a reply activity answers it.
	 */
	public MessageCarrier call(Message request, String operation) {
		MessageCarrier carrier = new MessageCarrier(request, operation);
		// Each receive that creates instances and serves this operation starts one new instance; a
		// request with no such receive starts none and waits in the queue for an existing instance
		// to take it.
		for (Element receive : descendants(process, "receive")) {
			if ("yes".equals(receive.getAttribute("createInstance"))
					&& operation.equals(receive.getAttribute("operation"))) {
				// The Instance constructor runs here, on the caller's thread, so the carrier's
				// instance UUID is set before the carrier is queued below; if the new thread
				// reaches take first, it waits until notified.
				new Thread(new Instance(carrier)).start();
			}
		}
		synchronized (this) {
			// Queued under the monitor, and every thread blocked in take is woken to rescan the
			// list.
			pendingMessages.add(carrier);
			notifyAll();
		}
		return carrier;
	}

	// each property's value is the part that its WSDL alias names
	private Map<QName, Node> propertyValues(String set, Message message) {
		// The first correlationSet with this name anywhere in the process is used, whichever scope
		// declares it.
		Element correlationSet = named(process, "correlationSet", set);
		Map<QName, Node> values = new HashMap<QName, Node>();
		// The attribute is a whitespace-separated list of prefixed names; for example " tns:a
		// tns:b " trims and splits to tns:a and tns:b.
		for (String property : correlationSet.getAttribute("properties").trim().split("\\s+")) {
			QName propertyName = qname(correlationSet, property);
			for (Element alias : descendants(definitions, "propertyAlias")) {
				// Set and alias may use different prefixes; comparing resolved QNames matches them
				// by namespace URI and local name.
				if (qname(alias, alias.getAttribute("propertyName")).equals(propertyName)) {
					// If several aliases name the same property, the last one in the WSDL wins; a
					// property with no alias is absent from the map.
					values.put(propertyName, message.getPart(alias.getAttribute("part")));
				}
			}
		}
		return values;
	}

	private static QName qname(Element context, String prefixedName) {
		// Precondition: the name has a prefix. "tns:order" gives the namespace bound to tns at the
		// context element with local part "order"; a name without a colon makes name[1] throw
		// ArrayIndexOutOfBoundsException.
		String[] name = prefixedName.split(":");
		return new QName(context.lookupNamespaceURI(name[0]), name[1]);
	}

	private static List<Element> descendants(Element root, String localName) {
		// The wildcard namespace matches the local name in any namespace, so BPEL and WSDL
		// elements are found whatever their prefix; the result holds descendants in document
		// order, never the root itself.
		NodeList nodes = root.getElementsByTagNameNS("*", localName);
		// Copied into a list so callers iterate a fixed snapshot instead of the live NodeList.
		List<Element> elements = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	private static Element named(Element root, String localName, String name) {
		for (Element element : descendants(root, localName)) {
			if (name.equals(element.getAttribute("name"))) {
				return element;
			}
		}
		// Reached when no descendant with that local name carries the name.
		return null;
	}

	// the child elements of that name; the activities for null
	private static List<Element> children(Node parent, String localName) {
		List<Element> children = new ArrayList<Element>();
		// Only direct children are scanned; activities nested deeper are reached through the
		// recursion in execute.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Local names are compared without their namespace; for an if holding a condition and
			// a sequence, a null localName yields only the sequence.
			if (child instanceof Element && (localName == null ? ACTIVITIES.contains(child.getLocalName())
					: localName.equals(child.getLocalName()))) {
				children.add((Element) child);
			}
		}
		return children;
	}

	private static Element child(Node parent, String localName) {
		List<Element> children = children(parent, localName);
		return children.isEmpty() ? null : children.get(0);
	}

	private static Element declaration(Node node, String name) {
		Element declaration = null;
		// Starts at the node itself and climbs through its ancestors, checking each one's direct
		// variables child, so the nearest enclosing scope wins and an inner variable hides an
		// outer one of the same name.
		for (; declaration == null; node = node.getParentNode()) {
			Element variables = child(node, "variables");
			if (variables != null) {
				declaration = named(variables, "variable", name);
			}
		}
		return declaration;
	}

	/**
	 * Carries one request from a caller to a receive and the reply back; getMessage and setMessage
	 * synchronize on the carrier itself.
	 */
	public static class MessageCarrier {

		private final Message request;

		private final String operation;

		/**
		 * Set by the Instance constructor only for the request that created that instance; take
		 * then gives the carrier to no other instance. It stays null for requests meant for
		 * existing instances.
		 */
		private ProcessInstanceUUID instanceUUID;

		/**
		 * The reply; null until a reply activity answers.
		 */
		private Message message;

		MessageCarrier(Message request, String operation) {
			this.request = request;
			this.operation = operation;
		}

		public ProcessInstanceUUID getInstanceUUID() {
			return instanceUUID;
		}

		public synchronized Message getMessage() {
			try {
				// Loops because wait can return before setMessage has run; an interrupt surfaces
				// as IllegalStateException instead of InterruptedException.
				while (message == null) {
					wait();
				}
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return message;
		}

		synchronized void setMessage(Message message) {
			this.message = message;
			// Wakes every caller blocked in getMessage on this carrier.
			notifyAll();
		}
	}

	/**
	 * One running process instance. Its maps are used only from its own thread, by execute and the
	 * helpers it calls.
	 */
	private class Instance implements Runnable {

		private final ProcessFullInstance processInstance = new ProcessFullInstance();

		// by declaration
		private final Map<Element, Object> variables = new HashMap<Element, Object>();

		/**
		 * Maps a process or scope element to its record, so setVariable can journal an update into
		 * the scope that declares the variable.
		 */
		private final Map<Node, ScopeActivityFullInstance> scopes = new HashMap<Node, ScopeActivityFullInstance>();

		private final Map<String, Element> partnerLinks = new HashMap<String, Element>();

		/**
		 * Property values captured when a set is initiated; matches compares later incoming
		 * messages against them.
		 */
		private final Map<String, Map<QName, Node>> correlationSets = new HashMap<String, Map<QName, Node>>();

		// received, not yet replied to
		private final Map<String, MessageCarrier> openCalls = new HashMap<String, MessageCarrier>();

		/**
		 * Runs on the calling thread inside Engine.call, before the thread starts, so queries see
		 * the instance as RUNNING right away.
		 */
		Instance(MessageCarrier first) {
			first.instanceUUID = processInstance.getUUID();
			journal.add(processInstance);
		}

		public void run() {
			for (Element partnerLink : descendants(process, "partnerLink")) {
				if (partnerLink.hasAttribute("partnerRole")) {
					processInstance.getEnclosedActivity().getPartnerLink().add(
							new PartnerLinkUpdate(partnerLink.getAttribute("name"), null));
				}
			}
			try {
				execute(process, processInstance.getEnclosedActivity());
			} catch (Exception e) {
				// The exception escapes on this thread and setState below is skipped, so a failed
				// instance stays RUNNING in the journal.
				throw new IllegalStateException(e);
			}
			processInstance.setState(ProcessState.FINISHED);
		}

		/**
		 * Creates this activity's record under the record passed in, runs the activity by type,
		 * then stamps the end date; the process element reuses the instance's own process record
		 * instead of creating one.
		 */
		private void execute(Element activity, ActivityFullInstance record) throws Exception {
			// An activity's index in ACTIVITIES is its ActivityType ordinal, so both must keep the
			// same order; "while" is index 8, which gives WHILE.
			ActivityType type = ActivityType.values()[ACTIVITIES.indexOf(activity.getLocalName())];
			if (type != ActivityType.PROCESS) {
				ActivityFullInstance parent = record;
				record = ActivityFullInstance.newInstance(type);
				// Added before the activity runs, so the journal shows it in progress with a null
				// end date.
				parent.getEnclosedActivities().add(record);
			}
			switch (type) {
			case PROCESS:
			case SCOPE:
				// No break: process and scope register their record, then run their children like
				// a sequence.
				scopes.put(activity, (ScopeActivityFullInstance) record);
			case SEQUENCE:
				executeChildren(activity, record);
				break;
			case IF:
				// The direct activity children run once when the condition is true; otherwise only
				// the record's dates are set.
				if (test(activity)) {
					executeChildren(activity, record);
				}
				break;
			case WHILE:
				// The condition is checked before each pass, so a false condition runs no pass;
				// each pass adds new child records under this same record.
				while (test(activity)) {
					executeChildren(activity, record);
				}
				break;
			case REPEAT_UNTIL:
				// Runs at least once and stops as soon as the condition is true.
				do {
					executeChildren(activity, record);
				} while (!test(activity));
				break;
			case FOR_EACH:
				ForeachActivityFullInstance foreach = (ForeachActivityFullInstance) record;
				// Both bounds are evaluated once and are inclusive: start 1 and final 3 give three
				// passes, start 4 and final 3 give none.
				foreach.setStartValue(number(activity, "startCounterValue"));
				foreach.setStopValue(number(activity, "finalCounterValue"));
				for (int counter = foreach.getStartValue(); counter <= foreach.getStopValue(); counter++) {
					executeChildren(activity, record);
				}
				break;
			case WAIT:
				// Copied because Duration.addTo changes the Date it is given, and the record's
				// start date must stay as it was.
				Date expected = new Date(record.getStartedDate().getTime());
				// The for expression must yield an XML Schema duration; 'PT5S' puts the expected
				// date five seconds after the start.
				DatatypeFactory.newInstance().newDuration(evaluate(child(activity, "for"), XPathConstants.STRING)
						.toString()).addTo(expected);
				((WaitActivityFullInstance) record).setWaitingActivity(new WaitingActivity(expected));
				// Clamped at zero, so a date that has already passed returns at once.
				Thread.sleep(Math.max(0, expected.getTime() - System.currentTimeMillis()));
				break;
			case ASSIGN:
				for (Element copy : children(activity, "copy")) {
					// Each copy runs in document order, with its from value computed before its
					// target is written.
					copy(child(copy, "to"), value(child(copy, "from")), record);
				}
				break;
			case RECEIVE:
				MessageCarrier carrier = take(activity);
				initiate(activity, carrier.request);
				setVariable(activity, activity.getAttribute("variable"), carrier.request, record);
				// Keyed by operation alone, so a second receive on the same operation before its
				// reply replaces the earlier carrier.
				openCalls.put(carrier.operation, carrier);
				break;
			case REPLY:
				// Removing the open call pairs this reply with exactly one receive; setMessage
				// wakes the caller waiting on that carrier.
				openCalls.remove(activity.getAttribute("operation")).setMessage(
						(Message) read(activity, activity.getAttribute("variable")));
				break;
			case INVOKE:
				Message request = (Message) read(activity, activity.getAttribute("inputVariable"));
				// Correlations marked to initiate take their values from the outgoing request.
				initiate(activity, request);
				// The call is synchronous: the web service registered under the portType QName
				// runs on this thread, and its response becomes the output variable.
				setVariable(activity, activity.getAttribute("outputVariable"),
						WSRepository.getWS(qname(activity, activity.getAttribute("portType"))).call(request),
						record);
				break;
			default:
			}
			// Set for every type, including empty and the default case, which do no work.
			record.setEndedDate(new Date());
		}

		private void executeChildren(Element activity, ActivityFullInstance record) throws Exception {
			for (Element child : children(activity, null)) {
				execute(child, record);
			}
		}

		// waits for a message for the receive, for no other instance, with this instance's values
		private MessageCarrier take(Element receive) throws InterruptedException {
			// Holds the Engine monitor while scanning; wait releases it so call can queue
			// carriers, and each notifyAll causes a full rescan.
			synchronized (Engine.this) {
				while (true) {
					for (MessageCarrier carrier : pendingMessages) {
						if ((carrier.instanceUUID == null || carrier.instanceUUID.equals(processInstance.getUUID()))
								&& carrier.operation.equals(receive.getAttribute("operation"))
								&& matches(receive, carrier.request)) {
							// The return follows the removal at once, so the loop never advances
							// over the changed list.
							pendingMessages.remove(carrier);
							return carrier;
						}
					}
					Engine.this.wait();
				}
			}
		}

		/**
		 * Checks only correlations that do not initiate: each property value taken from the
		 * message must be node-equal to the value stored when the set was initiated. A receive
		 * with no such correlation accepts any message.
		 */
		private boolean matches(Element receive, Message message) {
			for (Element correlation : descendants(receive, "correlation")) {
				String set = correlation.getAttribute("set");
				if (!"yes".equals(correlation.getAttribute("initiate"))) {
					for (Map.Entry<QName, Node> value : propertyValues(set, message).entrySet()) {
						// isEqualNode compares structure and content rather than identity, since
						// stored and incoming parts live in different documents.
						if (!correlationSets.get(set).get(value.getKey()).isEqualNode(value.getValue())) {
							return false;
						}
					}
				}
			}
			return true;
		}

		/**
		 * For each correlation with initiate="yes", stores the message's property values under the
		 * set name, replacing earlier ones, and journals the same map.
		 */
		private void initiate(Element activity, Message message) {
			for (Element correlation : descendants(activity, "correlation")) {
				String set = correlation.getAttribute("set");
				if ("yes".equals(correlation.getAttribute("initiate"))) {
					correlationSets.put(set, propertyValues(set, message));
					processInstance.getEnclosedActivity().getCorrelationSet().add(
							new CorrelationSetInitialization(set, correlationSets.get(set)));
				}
			}
		}

		/**
		 * Tries the sources in a fixed order: partnerLink, then variable with an optional part,
		 * then a literal child, then the element's own text as an XPath expression.
		 */
		private Object value(Element from) throws Exception {
			if (from.hasAttribute("partnerLink")) {
				return partnerLinks.get(from.getAttribute("partnerLink"));
			}
			if (from.hasAttribute("variable")) {
				// variable="msg" with part="input" reads "msg.input", the input part element of
				// that message.
				return read(from, from.getAttribute("variable")
						+ (from.hasAttribute("part") ? "." + from.getAttribute("part") : ""));
			}
			Document document = BpelUtil.getDocumentBuilder().newDocument();
			Element literal = child(from, "literal");
			if (literal != null) {
				// The literal is deep-copied into a new document and renamed to the anonymous
				// wrapper, so the process DOM is left untouched; appendChild returns the appended
				// element.
				return document.appendChild(document.renameNode(document.importNode(literal, true), BPEL_NS,
						ANONYMOUS_ELEMENT));
			}
			Element value = (Element) document.appendChild(document.createElementNS(BPEL_NS, ANONYMOUS_ELEMENT));
			// An expression such as concat('a','b') gives a wrapper element whose text is "ab".
			value.setTextContent(evaluate(from, XPathConstants.STRING).toString());
			return value;
		}

		private void copy(Element to, Object value, ActivityFullInstance record) {
			String name = to.getAttribute("variable");
			String part = to.getAttribute("part");
			// A partner link target stores the value as an Element and journals it; no variable is
			// written.
			if (to.hasAttribute("partnerLink")) {
				name = to.getAttribute("partnerLink");
				partnerLinks.put(name, (Element) value);
				processInstance.getEnclosedActivity().getPartnerLink().add(
						new PartnerLinkUpdate(name, (Element) value));
				return;
			}
			// getAttribute returns an empty string for a missing attribute, so a non-zero length
			// means a part was named.
			if (part.length() > 0) {
				// the part becomes the element that its WSDL part names
				Element declaration = declaration(to, name);
				Message old = (Message) variables.get(declaration);
				// The constructor re-imports every old part into new documents, so the previous
				// value, which earlier VariableUpdate records also hold, stays unchanged.
				Message message = new Message(old == null ? new HashMap<String, Element>()
						: old.getParts());
				// The variable's messageType names a WSDL message by local name; that message's
				// part of this name gives, through its element attribute, the QName of the new
				// part element.
				Element partElement = named(named(definitions, "message",
						qname(declaration, declaration.getAttribute("messageType")).getLocalPart()), "part", part);
				Element element = BpelUtil.getDocumentWithOneElement(qname(partElement,
						partElement.getAttribute("element")));
				// Only the value's text content is kept; any child structure it had is dropped.
				element.setTextContent(((Node) value).getTextContent());
				message.setPart(part, element);
				value = message;
			}
			setVariable(to, name, value, record);
		}

		private void setVariable(Element activity, String name, Object value, ActivityFullInstance record) {
			Element declaration = declaration(activity, name);
			variables.put(declaration, value);
			// The variable element's parent is variables, and its parent is the declaring scope or
			// process, which execute registered in scopes before running its children.
			scopes.get(declaration.getParentNode().getParentNode()).getVariables()
					.add(new VariableUpdate(name, value, record.getUUID()));
		}

		// "name" or "name.part"
		private Object read(Element context, String name) {
			String[] names = name.split("\\.");
			Object value = variables.get(declaration(context, names[0]));
			// "order.id" reads the variable order and returns its id part; a plain name returns
			// the whole value.
			return names.length == 1 ? value : ((Message) value).getPart(names[1]);
		}

		/**
		 * Evaluates the element's text content with no context node, so only variable references
		 * and functions supply data; each $name is resolved through read relative to the
		 * expression element, ignoring its namespace.
		 */
		private Object evaluate(final Element expression, QName returnType) throws Exception {
			XPath xpath = XPathFactory.newInstance().newXPath();
			xpath.setXPathVariableResolver(new XPathVariableResolver() {
				public Object resolveVariable(QName variableName) {
					// A reference such as $msg.part has that whole local name, which read splits
					// into variable and part.
					return read(expression, variableName.getLocalPart());
				}
			});
			return xpath.evaluate(expression.getTextContent(), (Object) null, returnType);
		}

		private boolean test(Element activity) throws Exception {
			// Uses XPath boolean conversion, so a non-empty string or a non-zero number counts as
			// true.
			return (Boolean) evaluate(child(activity, "condition"), XPathConstants.BOOLEAN);
		}

		private int number(Element activity, String name) throws Exception {
			// NUMBER results are Doubles; intValue truncates toward zero, so 2.9 gives 2 and NaN
			// gives 0.
			return ((Double) evaluate(child(activity, name), XPathConstants.NUMBER)).intValue();
		}
	}
}
