/*
 * Callback that takes one raw pushed ad message as a string.
 */
package com.pririria.adlocus.push;

public interface AdMessageHandler {
	public void onAdReceived(String msg);
}
