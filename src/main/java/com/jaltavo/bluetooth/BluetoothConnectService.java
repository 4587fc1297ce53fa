/*
 * Keeps one RFCOMM link to the handheld on the serial-port UUID. connect() starts a LinkThread
 * that opens the socket, publishes its output stream and sets STATE_CONNECTED under this object's
 * lock, then splits incoming bytes into frames. write() and its helpers send a frame only while
 * connected and record a kind for each command byte. Each good reply frame is broadcast with its
 * text and that kind, and a link coming up or being lost is broadcast as an ack code.
 */
package com.jaltavo.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 蓝牙连接服务: 与手持机的串口(RFCOMM)连接, 发送命令帧, 接收应答帧并广播
 * 帧格式: 0x0A, cmd, n, data[n], sum, 0x0B
 */
public class BluetoothConnectService {
	private static final String TAG = "BluetoothConnectService";

	// 串口服务UUID
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final String ACTION_JALTAVO_DEVICE_DATA = "action.broadcast.jaltavo.data";
	private static final String ACTION_JALTAVO_DEVICE_ACK = "com.jaltavo.device.ack";

	public static final int STATE_NONE = 0;// 未连接
	public static final int STATE_CONNECTING = 2;// 正在连接
	public static final int STATE_CONNECTED = 3;// 已连接

	private final Context mContext;
	private int mState;
	/**
	 * LinkThread compares itself with this field, so a thread replaced by stop() or a newer
	 * connect() neither publishes a stream nor reports a loss.
	 */
	private LinkThread mLinkThread;
	// 各命令字的应答数据类型, 即发送该命令时给出的kind
	private final int[] mKinds = new int[256];

	public BluetoothConnectService(Context context) {
		mContext = context;
		mState = STATE_NONE;
	}

	public synchronized int getState() {
		return mState;
	}

	public synchronized void setState(int state) {
		Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
	}

	// 连接设备, 在线程中完成
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		Log.d(TAG, "connect to: " + device);
		stop();
		try {
			BluetoothSocket socket = secure ? device
					.createRfcommSocketToServiceRecord(SPP_UUID) : device
					.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			// The field is set before start() so that the thread's identity check in run() passes.
			mLinkThread = new LinkThread(socket);
			setState(STATE_CONNECTING);
			mLinkThread.start();
		} catch (IOException e) {
			Log.e(TAG, "create socket failed", e);
			connectionLost();
		}
	}

	// 连接失败或断开
	public void connectionLost() {
		setState(BluetoothService.STATE_DISCONN);
		sendAck(1001);
	}

	public synchronized void stop() {
		if (mLinkThread != null) {
			mLinkThread.cancel();
			mLinkThread = null;
		}
		setState(STATE_NONE);
	}

	// 发送命令帧, 其应答以kind类型广播
	public void write(byte[] out, int kind) {
		OutputStream stream;
		synchronized (this) {
			// mmOutStream is set under this lock before the state becomes STATE_CONNECTED, so it
			// is ready once this check passes; when not connected, the frame is dropped without
			// notice.
			if (mState != STATE_CONNECTED)
				return;
			stream = mLinkThread.mmOutStream;
			// receive() looks the kind up by the reply's command byte; meter() stores 3 at index
			// 0x0C, and a later command with the same byte overwrites it.
			mKinds[out[1] & 0xFF] = kind;
		}
		// Writing outside the lock keeps a blocked stream from holding up stop() or getState(); a
		// failed write is only logged.
		try {
			stream.write(out);
			stream.flush();
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
		}
	}

	// 抄表: 表号,命令
	public void meter(String address, String order) {
		write(frame((byte) 0x0C, address + "," + order), 3);
	}

	// 抄表: 表号,命令,数量
	public void meter(String address, String order, int numVar) {
		write(frame((byte) 0x0C, address + "," + order + "," + numVar), 3);
	}

	// ESAM解锁
	public void esamunlock(String address) {
		write(frame((byte) 0x0F, address), 2);
	}

	private void sendAck(int ack) {
		Intent intent = new Intent(ACTION_JALTAVO_DEVICE_ACK);
		intent.putExtra("ack", ack);
		mContext.sendBroadcast(intent);
	}

	// 校验和: 前len个字节之和的低字节
	private static byte sum(byte[] frame, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++)
			sum += frame[i];
		// The bytes add as signed values, but the cast keeps the low 8 bits, which equals an
		// unsigned sum mod 256: 0x0A+0x07+0x02+'O'+'K' = 173 gives 0xAD.
		return (byte) sum;
	}

	// 组帧: 0x0A, cmd, n, data[n], sum, 0x0B
	private static byte[] frame(byte cmd, String text) {
		byte[] data = text.getBytes(StandardCharsets.US_ASCII);
		byte[] frame = new byte[data.length + 5];
		frame[0] = 0x0A;
		frame[1] = cmd;
		frame[2] = (byte) data.length;
		System.arraycopy(data, 0, frame, 3, data.length);
		frame[data.length + 3] = sum(frame, data.length + 3);
		frame[data.length + 4] = 0x0B;
		return frame;
	}

	// 收到一帧, 校验错误或结束符错误的帧丢弃
	private void receive(byte[] frame, int len) {
		if (frame[len - 1] != 0x0B || frame[len - 2] != sum(frame, len - 2)) {
			Log.w(TAG, "frame dropped");
			return;
		}
		Intent intent = new Intent(ACTION_JALTAVO_DEVICE_DATA);
		intent.putExtra("jaltavo_data", new String(frame, 3, len - 5,
				StandardCharsets.US_ASCII));
		// A command byte that was never sent gives the array's default of 0.
		intent.putExtra("kind", mKinds[frame[1] & 0xFF]);
		mContext.sendBroadcast(intent);
	}

	// 连接并接收应答的线程
	private class LinkThread extends Thread {
		private final BluetoothSocket mmSocket;
		private OutputStream mmOutStream;

		LinkThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		public void run() {
			try {
				mmSocket.connect();
				InputStream in = mmSocket.getInputStream();
				synchronized (BluetoothConnectService.this) {
					if (mLinkThread != this)
						return;
					mmOutStream = mmSocket.getOutputStream();
					setState(STATE_CONNECTED);
				}
				sendAck(1000);
				// 260 bytes hold the largest frame: 255 data bytes plus 5 framing bytes.
				byte[] frame = new byte[260];
				int len = 0;
				int b;
				while ((b = in.read()) >= 0) {
					// Bytes are skipped until a 0x0A header arrives, so reading starts over at the
					// next frame after a broken one.
					if (len == 0 && b != 0x0A)
						continue;// 等待帧头
					frame[len++] = (byte) b;
					// A frame ends when len reaches count+5, for example at the seventh byte for
					// count 2, however the bytes were split across reads.
					if (len > 2 && len == (frame[2] & 0xFF) + 5) {
						receive(frame, len);
						len = 0;
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "link failed", e);
			}
			cancel();
			// Only the current thread clears the field and reports the loss; after stop() or a new
			// connect(), the closed link ends quietly.
			synchronized (BluetoothConnectService.this) {
				if (mLinkThread != this)
					return;
				mLinkThread = null;
			}
			connectionLost();
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
