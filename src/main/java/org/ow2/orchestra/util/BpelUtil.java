/*
 * DOM helpers: a new namespace-aware builder on each call, and a document holding one empty
 * element.
 */
package org.ow2.orchestra.util;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class BpelUtil {

	public static DocumentBuilder getDocumentBuilder() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness gives nodes local names and namespace URIs, which Engine's
		// getElementsByTagNameNS and getLocalName lookups depend on.
		factory.setNamespaceAware(true);
		try {
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Element getDocumentWithOneElement(QName elementName) {
		Document document = getDocumentBuilder().newDocument();
		// The element gets the QName's namespace and local part, but no prefix.
		document.appendChild(document.createElementNS(elementName.getNamespaceURI(),
				elementName.getLocalPart()));
		return document.getDocumentElement();
	}
}
