/*
 * Checks the launcher's refusal path: a five-pair address fails the check, so a toast shows,
 * nothing is stored and no activity starts.
 */
package com.dl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import com.jaltavo.btapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void refusesABadAddress() {
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		((EditText) launcher.findViewById(R.id.txtbtaddress)).setText("00:11:22:33:44");
		launcher.findViewById(R.id.btnOk).performClick();

		assertEquals("蓝牙地址不规范", ShadowToast.getTextOfLatestToast());
		// A null default tells an absent key apart from a stored empty string.
		assertNull(launcher.getSharedPreferences("data", Context.MODE_PRIVATE).getString("btaddress", null));
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}
}
