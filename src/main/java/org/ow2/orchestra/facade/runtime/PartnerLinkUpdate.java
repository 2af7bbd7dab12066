/*
 * One journaled partner link change: the link name and its endpoint reference element, which is
 * null in the entry a partner role gets before any assignment.
 */
package org.ow2.orchestra.facade.runtime;

import java.io.Serializable;

import org.w3c.dom.Element;

public class PartnerLinkUpdate implements Serializable {

	private final String name;

	private final Element partnerLinkReference;

	public PartnerLinkUpdate(String name, Element partnerLinkReference) {
		this.name = name;
		this.partnerLinkReference = partnerLinkReference;
	}

	public String getName() {
		return name;
	}

	public Element getPartnerLinkReference() {
		return partnerLinkReference;
	}
}
