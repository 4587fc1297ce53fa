/*
 * Robolectric tests that drive the launcher and BtDemoActivity against the SmartShell shadow of
 * the handheld. Each test resets the shadow's static state, sets the handheld address and goes
 * through open(), which saves the address and builds the main screen from the launcher's intent.
 * Replies arrive on background threads, so AndroidHost starts requested services, fires alarms and
 * idles the main looper while assertShows polls the receive text.
 */
package com.dl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltavo.bluetooth.BluetoothService;
import com.jaltavo.btapp.R;
import com.jaltavo.stubs.AndroidHost;
import com.jaltavo.stubs.SmartShell;

import java.io.OutputStream;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BtDemoActivityTest {
	private static final String HANDHELD = "00:11:22:33:44:55";
	private static final String METER = "000000123456";

	private AndroidHost host;
	private BluetoothAdapter adapter;
	private ActivityController<BtDemoActivity> screen;

	@Before
	public void setUp() {
		// SmartShell keeps the handheld's state in statics, so each test must start from an empty
		// one.
		SmartShell.reset();
		host = new AndroidHost();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		SmartShell.address = HANDHELD;
	}

	@After
	public void tearDown() throws Exception {
		// Tests that destroy the screen themselves must not have it destroyed a second time.
		if (screen != null && !screen.get().isDestroyed()) {
			screen.pause().stop().destroy();
		}
		// Running the host once more lets a stopService sent during destroy be handled, so the
		// service is destroyed too.
		host.run(20);
	}

	/** The launcher saves the address and opens the main screen, which starts the link. */
	private void open(String address) {
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		((EditText) launcher.findViewById(R.id.txtbtaddress)).setText(address);
		launcher.findViewById(R.id.btnOk).performClick();
		// Robolectric does not start the next activity itself, so the screen is built from the
		// recorded intent.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(BtDemoActivity.class.getName(), next.getComponent().getClassName());
		screen = Robolectric.buildActivity(BtDemoActivity.class, next).setup();
	}

	private void openLinked() throws InterruptedException {
		open(HANDHELD);
		assertShows("bluetooth link OK");
	}

	private String shown() {
		return ((TextView) screen.get().findViewById(R.id.receiveText)).getText().toString();
	}

	private void assertShows(final String text) throws InterruptedException {
		// runUntil polls for up to 5 s; on a timeout, the failure message is the whole shown text.
		assertTrue(shown(), host.runUntil(() -> shown().contains(text)));
	}

	private void click(int id) {
		screen.get().findViewById(id).performClick();
	}

	private void type(int id, String text) {
		((EditText) screen.get().findViewById(id)).setText(text);
	}

	private static void meter(String order, String value) {
		// Keys are the order as the handheld receives it, so a read with a number uses
		// "order,number", as in "S107,2".
		SmartShell.meters.computeIfAbsent(METER, m -> new HashMap<>()).put(order, value);
	}

	private static boolean commandSent() {
		// Any broadcast with the command action counts, whoever sent it.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.jaltavo.device.command".equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void linksWithAPairedHandheld() throws Exception {
		shadowOf(adapter.getRemoteDevice(HANDHELD)).setBondState(BluetoothDevice.BOND_BONDED);
		openLinked();
	}

	@Test
	public void pairsAnUnpairedHandheldFirst() throws Exception {
		BluetoothDevice device = adapter.getRemoteDevice(HANDHELD);
		// An unpaired handheld must end up bonded, which SmartShell's createBond does at once.
		assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
		openLinked();
		assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
	}

	@Test
	public void showsLinkErrWhenBluetoothIsOff() throws Exception {
		shadowOf(adapter).setEnabled(false);
		open(HANDHELD);
		assertShows("bluetooth link err");
		assertFalse(shown().contains("bluetooth link OK"));
	}

	@Test
	public void showsLinkErrWhenTheHandheldDoesNotAnswer() throws Exception {
		// A valid address other than SmartShell.address gets a socket whose connect fails.
		open("66:55:44:33:22:11");
		assertShows("bluetooth link err");
		assertEquals(BluetoothService.STATE_DISCONN, BluetoothService.btService.getState());
	}

	@Test
	public void smartlinkReconnectsAfterTheLinkIsLost() throws Exception {
		openLinked();
		// Closing the feeder ends the app's input from the socket, so the link counts as lost.
		shadowOf(SmartShell.socket).getInputStreamFeeder().close();
		assertShows("bluetooth link err");
		assertFalse(shown().startsWith("bluetooth link OK"));

		// Advancing the clock 5 s fires the alarms that fall due, after which a new "bluetooth
		// link OK" must head the text.
		host.advance(5000);
		assertTrue(shown(), host.runUntil(() -> shown().startsWith("bluetooth link OK")));
	}

	@Test
	public void scanButtonShowsTheBarcode() throws Exception {
		SmartShell.barcode = "6901234567892";
		openLinked();
		click(R.id.scanButton);
		assertShows("6901234567892");
	}

	@Test
	public void rfidButtonsShowTidAndEpc() throws Exception {
		SmartShell.tid = "E2003412B802011A";
		SmartShell.epc = "3000E20034120000";
		openLinked();
		click(R.id.rfidtidButton);
		assertShows("E2003412B802011A");
		click(R.id.rfidepcButton);
		assertShows("3000E20034120000");
	}

	@Test
	public void menuActivatesRfid() throws Exception {
		openLinked();
		// The only way to get "RFID activated" is for SmartShell to receive command 0x0E with data
		// 0xB4, so menu item 91 must send that.
		shadowOf(screen.get()).clickMenuItem(91);
		assertShows("RFID activated");
	}

	@Test
	public void commandsFromAnotherAppAreIgnored() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		// A context of another installed package, so the broadcasts below come from a sender other
		// than the app.
		Context otherApp = RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0);
		SmartShell.barcode = "6901234567892";
		openLinked();
		// Command 6 and a forged meter reply from that package must leave no trace on the screen.
		otherApp.sendBroadcast(new Intent("com.jaltavo.device.command").putExtra("cmd", 6));
		otherApp.sendBroadcast(new Intent("action.broadcast.jaltavo.data")
				.putExtra("jaltavo_data", "add:" + METER + " T0:0.00").putExtra("kind", 3));
		// the handheld answers in order, so an acted-on activation would show before the barcode
		click(R.id.scanButton);
		assertShows("6901234567892");
		assertFalse(shown().contains("RFID activated"));
		assertFalse(shown().contains(METER));
	}

	@Test
	public void clearButtonClearsTheText() throws Exception {
		openLinked();
		click(R.id.cleanButton);
		assertEquals("", shown());
	}

	@Test
	public void leavingStopsTheServiceAndClosesTheLink() throws Exception {
		openLinked();
		BluetoothSocket link = SmartShell.socket;
		// Destroying the screen must stop the service, and the host run lets that stop be handled
		// before the checks.
		screen.pause().stop().destroy();
		host.run(20);
		assertNull(BluetoothService.btService);
		assertFalse(link.isConnected());
	}

	@Test
	public void dropsBadFramesAndJoinsSplitOnes() throws Exception {
		openLinked();
		OutputStream handheld = shadowOf(SmartShell.socket).getInputStreamFeeder();
		// "NO" with a wrong sum, then with a wrong end byte, then "OK" in two reads
		handheld.write(new byte[] {0x0A, 0x07, 0x02, 'N', 'O', 0x00, 0x0B});
		// 0x0A+0x07+0x02+'N'+'O' = 176 = 0xB0, so the frame above fails on its 0x00 sum and this
		// one fails only on its 0x0C end byte.
		handheld.write(new byte[] {0x0A, 0x07, 0x02, 'N', 'O', (byte) 0xB0, 0x0C});
		handheld.write(new byte[] {0x0A, 0x07, 0x02, 'O'});
		handheld.flush();
		// The pause between the two halves makes the app read "OK" in two separate pieces.
		host.run(50);
		// 0x0A+0x07+0x02+'O'+'K' = 173 = 0xAD, so the joined frame is good.
		handheld.write(new byte[] {'K', (byte) 0xAD, 0x0B});
		handheld.flush();
		assertTrue(shown(), host.runUntil(() -> shown().startsWith("OK\n")));
		assertFalse(shown().contains("NO"));
	}

	@Test
	public void sendButtonReadsAMeter() throws Exception {
		meter("T007", "1234.56");
		openLinked();
		type(R.id.addre, METER);
		type(R.id.mtext, "T007");
		click(R.id.sendButton);
		assertShows("表号" + METER + "\n 当前正向有功总(kWh)1234.56");
	}

	@Test
	public void sendButtonReadsWithANumber() throws Exception {
		// The number typed in mvar reaches the handheld as ",2" after the order.
		meter("S107,2", "2026-01-01 08:00");
		openLinked();
		type(R.id.addre, METER);
		type(R.id.mtext, "S107");
		type(R.id.mvar, "2");
		click(R.id.sendButton);
		assertShows("表号" + METER + "\n 上一次开盖时间 2026-01-01 08:00");
	}

	@Test
	public void menuReadsAMeter() throws Exception {
		meter("T0", "99.50");
		openLinked();
		type(R.id.addre, METER);
		// Menu item 50 reads the typed meter with order "T0".
		shadowOf(screen.get()).clickMenuItem(50);
		assertShows("表号" + METER + "\n 当前正向有功总(kWh)99.50");
	}

	@Test
	public void aWrongLengthMeterAddressSendsNothing() throws Exception {
		openLinked();
		type(R.id.addre, "12345");
		click(R.id.sendButton);
		click(R.id.esamButton);
		// One toast per button shows that the wrong-length address is refused before anything is
		// sent.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("表号不规范", ShadowToast.getTextOfLatestToast());
		assertFalse(commandSent());
	}

	@Test
	public void submenuHeadersSendNothing() throws Exception {
		openLinked();
		// Items 2, 49 and 90 head submenus and must send nothing.
		for (int header : new int[] {2, 49, 90}) {
			shadowOf(screen.get()).clickMenuItem(header);
		}
		assertFalse(commandSent());
	}

	@Test
	public void esamButtonUnlocksAMeter() throws Exception {
		meter("T007", "1234.56");
		openLinked();
		type(R.id.addre, METER);
		click(R.id.esamButton);
		assertShows("ESAM " + METER + " unlocked");
	}

	@Test
	public void metreJobSendsTheNextOrderAtEachAlarm() throws Exception {
		// SmartShell answers "TF07" with code "TF" and "X007" with "X0", dropping a trailing 07.
		meter("TF07", "1234.56,1.00,2.00,3.00,4.00");
		meter("X007", "88.00");
		openLinked();
		type(R.id.addre, METER);
		// Each 5 s advance must send the next order of the job: TF07 first, then X007.
		host.advance(5000);
		assertShows("表号" + METER + " TF:1234.56,1.00,2.00,3.00,4.00");
		host.advance(5000);
		assertShows("表号" + METER + " X0:88.00");
	}
}
