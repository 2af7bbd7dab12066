/*
 * Journal entry for an initiated correlation set: the set name and its property values, keyed by
 * property QName, taken from the message that initiated it.
 */
package org.ow2.orchestra.facade.runtime;

import java.io.Serializable;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

public class CorrelationSetInitialization implements Serializable {

	private final String name;

	private final Map<QName, Node> propertyValues;

	public CorrelationSetInitialization(String name, Map<QName, Node> propertyValues) {
		this.name = name;
		this.propertyValues = propertyValues;
	}

	public String getName() {
		return name;
	}

	public Map<QName, Node> getPropertyValues() {
		return propertyValues;
	}
}
