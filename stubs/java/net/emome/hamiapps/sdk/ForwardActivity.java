/*
 * Stand-in for the app market's SDK entry activity, which checks the market licence before
 * forwarding to the app's own start activity. The market cannot be had here, so this stand-in
 * always refuses: it says so and finishes, and never starts the target activity.
 */
package net.emome.hamiapps.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public abstract class ForwardActivity extends Activity {

	public static final String LICENSE_REFUSED = "The market refused the licence of this app.";

	public abstract Class getTargetActivity();

	public abstract boolean passOnUnavailableDataNetwork();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, LICENSE_REFUSED, Toast.LENGTH_LONG).show();
		finish();
	}
}
