/*
 * Callback an ad layout calls after placing and animating each new ad.
 */
package com.pririria.adlocus;

public interface AdListener {
	public abstract void onReceiveAd(AdLocusLayout view);
}
