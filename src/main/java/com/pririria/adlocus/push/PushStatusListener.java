/*
 * Callback for an integer status change and for a raw string message.
 */
package com.pririria.adlocus.push;

public interface PushStatusListener {
	public void onStatusChanged(int status);
	public void onMessage(String msg);
}
