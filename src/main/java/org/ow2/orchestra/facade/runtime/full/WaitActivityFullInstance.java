/*
 * Wait record holding the expected resume date; the waiting activity stays null until the wait has
 * evaluated its duration.
 */
package org.ow2.orchestra.facade.runtime.full;

import org.ow2.orchestra.facade.runtime.WaitingActivity;

public class WaitActivityFullInstance extends ActivityFullInstance {

	private WaitingActivity waitingActivity;

	public WaitingActivity getWaitingActivity() {
		return waitingActivity;
	}

	public void setWaitingActivity(WaitingActivity waitingActivity) {
		this.waitingActivity = waitingActivity;
	}
}
