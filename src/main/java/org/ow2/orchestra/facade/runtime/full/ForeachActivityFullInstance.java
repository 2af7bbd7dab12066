/*
 * Foreach record holding the counter bounds, both inclusive in Engine's loop and set before the
 * first pass.
 */
package org.ow2.orchestra.facade.runtime.full;

public class ForeachActivityFullInstance extends ActivityFullInstance {

	private int startValue;

	private int stopValue;

	public int getStartValue() {
		return startValue;
	}

	public void setStartValue(int startValue) {
		this.startValue = startValue;
	}

	public int getStopValue() {
		return stopValue;
	}

	public void setStopValue(int stopValue) {
		this.stopValue = stopValue;
	}
}
