/*
 * Test web service that answers with its input part's text followed by a fixed suffix.
 */
package org.ow2.orchestra.test.wsutils;

import java.util.Collections;

import javax.xml.namespace.QName;

import org.ow2.orchestra.test.WSRepository;
import org.ow2.orchestra.util.BpelUtil;
import org.ow2.orchestra.var.Message;
import org.w3c.dom.Element;

public class StringWS implements WSRepository.WebService {

	public static final String NAMESPACE = "http://orchestra.ow2.org/stringWS";

	public static final QName PORTTYPE_QNAME = new QName(NAMESPACE, "stringWSPT");

	private final String suffix;

	public StringWS(String suffix) {
		this.suffix = suffix;
	}

	public Message call(Message request) {
		Element output = BpelUtil.getDocumentWithOneElement(new QName(NAMESPACE, "suffix"));
		// Input text "abc" with suffix "-x" gives an output part, an element named suffix in
		// NAMESPACE, whose text is "abc-x".
		output.setTextContent(request.getPart("input").getTextContent() + suffix);
		return new Message(Collections.singletonMap("output", output));
	}
}
