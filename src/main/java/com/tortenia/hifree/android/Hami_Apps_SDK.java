/*
 * Lets the Hami Apps SDK forward the launch to PrecursorActivity, returning true from
 * passOnUnavailableDataNetwork.
 */
package com.tortenia.hifree.android;

import net.emome.hamiapps.sdk.ForwardActivity;

public class Hami_Apps_SDK extends ForwardActivity {

	@Override
	public Class getTargetActivity() {
		return PrecursorActivity.class;
	}

    @Override
    public boolean passOnUnavailableDataNetwork() {
        return true;
    }
}
