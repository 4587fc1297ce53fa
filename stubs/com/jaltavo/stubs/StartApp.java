/*
 * Runs the launcher flow once, typing the btaddress property or the default handheld address, and
 * prints the toast or the main screen's first text.
 */
package com.jaltavo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dl.app.MainActivity;
import com.jaltavo.btapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (not a test): `mvn -q test -Dtest=StartApp [-Dbtaddress=...]` turns Bluetooth on,
 * opens the launcher screen, types the stand-in handheld's address, presses OK, lets the main
 * screen link and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AndroidHost host = new AndroidHost();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		SmartShell.address = "00:11:22:33:44:55";

		Activity launcher = Robolectric.setupActivity(MainActivity.class);
		((EditText) launcher.findViewById(R.id.txtbtaddress))
				.setText(System.getProperty("btaddress", SmartShell.address));
		launcher.findViewById(R.id.btnOk).performClick();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		if (next == null) {
			System.out.println(ShadowToast.getTextOfLatestToast());
			return;
		}
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		final TextView shown = (TextView) screen.setup().get().findViewById(R.id.receiveText);
		host.runUntil(() -> shown.getText().length() > 0);
		System.out.println(shown.getText());
		screen.pause().stop().destroy();
		host.run(50);
	}
}
