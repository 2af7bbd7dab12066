/*
 * Parts keep insertion order, which getParts and toString follow.
 */
package org.ow2.orchestra.var;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jbpm.pvm.internal.util.XmlUtil;
import org.ow2.orchestra.util.BpelUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Named parts, each in a document of its own.
public class Message implements Serializable {

	private final Map<String, Element> parts = new LinkedHashMap<String, Element>();

	public Message(Map<String, Element> parts) {
		for (Map.Entry<String, Element> part : parts.entrySet()) {
			setPart(part.getKey(), part.getValue());
		}
	}

	/**
	 * The live map; putting into it directly bypasses the copy that setPart makes.
	 */
	public Map<String, Element> getParts() {
		return parts;
	}

	public Element getPart(String name) {
		return parts.get(name);
	}

	public void setPart(String name, Element value) {
		Document document = BpelUtil.getDocumentBuilder().newDocument();
		// A deep import into a new document, so later changes to the caller's element do not reach
		// the message, and the stored part is that document's root.
		document.appendChild(document.importNode(value, true));
		parts.put(name, document.getDocumentElement());
	}

	@Override
	public String toString() {
		String message = "<message>";
		for (Map.Entry<String, Element> part : parts.entrySet()) {
			// Each part is wrapped in tags named after the part.
			message += "<" + part.getKey() + ">" + XmlUtil.toString(part.getValue()) + "</"
					+ part.getKey() + ">";
		}
		return message + "</message>";
	}
}
