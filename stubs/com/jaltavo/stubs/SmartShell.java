/*
 * Shadows BluetoothDevice so the device at address pairs and serves an SPP link, whose thread
 * answers each framed command from the static fields.
 */
package com.jaltavo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in handheld (not the real device): a Robolectric shadow of BluetoothDevice that plays the
 * handheld at {@link #address}. It pairs at once and serves the SPP link with the frames of
 * PROJECT.md (0x0A, cmd, n, data, sum, 0x0B), answering each command from its static state,
 * the meters it reads by infrared among it.
 * Any other address, or another UUID, gets a socket whose connect fails.
 */
@Implements(BluetoothDevice.class)
public class SmartShell extends ShadowBluetoothDevice {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static String address;
	public static String barcode;
	public static String tid;
	public static String epc;
	/** Meter address -> (order as sent, e.g. T007, T0 or S107,2) -> value. */
	public static Map<String, Map<String, String>> meters = new HashMap<>();
	/** The last link it served. */
	public static volatile BluetoothSocket socket;

	@RealObject
	private BluetoothDevice device;

	/** Robolectric runs no resetter of a shadow named in robolectric.properties: tests call it. */
	@Resetter
	public static void reset() {
		ShadowBluetoothDevice.reset();
		address = barcode = tid = epc = null;
		meters = new HashMap<>();
		socket = null;
	}

	/**
	 * Android's createBond only starts pairing, and the state passes through BOND_BONDING; here
	 * the state becomes BOND_BONDED at once with a single state-changed broadcast.
	 */
	@Implementation
	protected boolean createBond() {
		setBondState(BluetoothDevice.BOND_BONDED);
		Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		return true;
	}

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket link = Shadow.newInstanceOf(BluetoothSocket.class);
		if (device.getAddress().equals(address) && SPP_UUID.equals(uuid)) {
			serve(link);
		} else {
			shadowOf(link).setConnectException(new IOException("no answer from " + device.getAddress()));
			link.close();
		}
		return link;
	}

	/**
	 * Android's insecure variant skips authentication; here it is the same call as the secure one.
	 */
	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return createRfcommSocketToServiceRecord(uuid);
	}

	private static void serve(final BluetoothSocket link) {
		socket = link;
		final InputStream in = shadowOf(link).getOutputStreamSink();
		final OutputStream out = shadowOf(link).getInputStreamFeeder();
		new Thread("SmartShell") {
			@Override
			public void run() {
				byte[] frame = new byte[260];
				int len = 0;
				try {
					for (int wait = 0; !link.isConnected() && wait < 2000; wait++) {
						Thread.sleep(5);
					}
					while (link.isConnected()) {
						if (in.available() == 0) {
							Thread.sleep(5);
							continue;
						}
						int b = in.read();
						if (len == 0 && b != 0x0A) {
							continue;
						}
						frame[len++] = (byte) b;
						if (len > 2 && len == (frame[2] & 0xFF) + 5) {
							String text = answer(frame, len);
							if (text != null) {
								out.write(frame(frame[1], text.getBytes(StandardCharsets.US_ASCII)));
								out.flush();
							}
							len = 0;
						}
					}
					out.close();
				} catch (IOException | InterruptedException e) {
					// the link is gone
				}
			}
		}.start();
	}

	/** The answer to a whole frame, or null for a bad frame or one it has nothing for. */
	private static String answer(byte[] frame, int len) {
		if (frame[len - 1] != 0x0B || frame[len - 2] != sum(frame, len - 2)) {
			return null;
		}
		int n = len - 5;
		byte first = n > 0 ? frame[3] : -1;
		switch (frame[1]) {
		case 0x07:
			return n == 1 && first == 0x01 ? barcode : null;
		case 0x0D:
			return n == 1 && first == 0x00 ? tid : n == 1 && first == 0x01 ? epc : null;
		case 0x0E:
			return n == 1 && first == (byte) 0xB4 ? "RFID activated" : null;
		case 0x0C:
			return meterAnswer(new String(frame, 3, n, StandardCharsets.US_ASCII));
		case 0x0F:
			String meter = new String(frame, 3, n, StandardCharsets.US_ASCII);
			return meters.containsKey(meter) ? "ESAM " + meter + " unlocked" : "meter " + meter + " no answer";
		default:
			return null;
		}
	}

	/** Answers "address,order" or "address,order,number" with "add:address code:value". */
	private static String meterAnswer(String data) {
		int comma = data.indexOf(',');
		String meter = comma < 0 ? data : data.substring(0, comma);
		String sent = data.substring(comma + 1);
		Map<String, String> values = meters.get(meter);
		String value = comma < 0 || values == null ? null : values.get(sent);
		if (value == null) {
			return "meter " + meter + " no answer";
		}
		String order = sent.split(",")[0];
		String code = order.endsWith("07") ? order.substring(0, order.length() - 2) : order;
		return "add:" + meter + " " + code + ":" + value;
	}

	private static byte[] frame(byte cmd, byte[] data) {
		byte[] frame = new byte[data.length + 5];
		frame[0] = 0x0A;
		frame[1] = cmd;
		frame[2] = (byte) data.length;
		System.arraycopy(data, 0, frame, 3, data.length);
		frame[data.length + 3] = sum(frame, data.length + 3);
		frame[data.length + 4] = 0x0B;
		return frame;
	}

	/** The low byte of the sum of the first len bytes. */
	private static byte sum(byte[] frame, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++) {
			sum += frame[i];
		}
		return (byte) sum;
	}
}
