/*
 * A queue entry that pairs a task type number with a payload object, both set once by the
 * constructor.
 */
package com.belrabex.boopsie.lgpl.view;

// One entry of BPSocket's task queue
public class BPTask {
	public int iTaskType;
	public Object oData;

	public BPTask(int iTaskType, Object oData) {
		this.iTaskType = iTaskType;
		this.oData = oData;
	}
}
