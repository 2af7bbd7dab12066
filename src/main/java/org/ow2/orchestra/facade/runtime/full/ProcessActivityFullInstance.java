/*
 * Root activity record of a process instance: besides the scope's variable journal it keeps
 * correlation set initializations and partner link updates, each list in the order the changes
 * happened.
 */
package org.ow2.orchestra.facade.runtime.full;

import java.util.ArrayList;
import java.util.List;

import org.ow2.orchestra.facade.runtime.CorrelationSetInitialization;
import org.ow2.orchestra.facade.runtime.PartnerLinkUpdate;

public class ProcessActivityFullInstance extends ScopeActivityFullInstance {

	private final List<CorrelationSetInitialization> correlationSet = new ArrayList<CorrelationSetInitialization>();

	/**
	 * Starts with one entry with a null reference for each partner link that has a partner role,
	 * followed by assignments.
	 */
	private final List<PartnerLinkUpdate> partnerLink = new ArrayList<PartnerLinkUpdate>();

	public List<CorrelationSetInitialization> getCorrelationSet() {
		return correlationSet;
	}

	public List<PartnerLinkUpdate> getPartnerLink() {
		return partnerLink;
	}
}
