/*
 * When a wait activity expects to resume: its record's start date plus the evaluated duration.
 */
package org.ow2.orchestra.facade.runtime;

import java.io.Serializable;
import java.util.Date;

public class WaitingActivity implements Serializable {

	private final Date expectedStartedDate;

	public WaitingActivity(Date expectedStartedDate) {
		this.expectedStartedDate = expectedStartedDate;
	}

	public Date getExpectedStartedDate() {
		return expectedStartedDate;
	}
}
