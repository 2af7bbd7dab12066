// Stand-in for the jBPM PVM library's XmlUtil.
package org.jbpm.pvm.internal.util;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public final class XmlUtil {

	public static String toString(Node node) {
		StringWriter writer = new StringWriter();
		try {
			TransformerFactory.newInstance().newTransformer().transform(
					new DOMSource(node), new StreamResult(writer));
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
		return writer.toString();
	}
}
