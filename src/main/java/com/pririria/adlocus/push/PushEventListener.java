/*
 * Callback for a recorded event with its month, index and timestamp, and for the end of a check.
 */
package com.pririria.adlocus.push;

public interface PushEventListener {

	public void onEventRecorded(String event, int whichMonth, int index,
			long eventTs);

	public void onCheckComplete();

}
