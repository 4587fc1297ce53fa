/*
 * Runs a started Android service that pairs with and connects to one Bluetooth device given by MAC
 * address, handing the link itself to the shared static btService. onStartCommand creates that
 * connection object once and calls connectDevice, which either starts bonding or connects when the
 * device is already bonded. One receiver, bondDevices, retries connectDevice when bonding
 * completes, turns command broadcasts into calls on btService, and serves the repeating smartlink
 * alarm that reconnects whenever the state reads STATE_DISCONN. onDestroy cancels that alarm,
 * unregisters the receiver and stops and clears btService.
 */
package com.jaltavo.bluetooth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;

/**
 * 蓝牙服务
 * 
 */
public class BluetoothService extends Service {
	private static final String TAG = "BluetoothService";

	// 当前连接设备的MAC地址
	public static final String EXTRA_DEVICE_ADDRESS = "extra_device_address";

	// Member fields
	private BluetoothAdapter mBluetoothAdapter = null;
	// bluetooth连接服务
	public static BluetoothConnectService btService = null;

	/**
	 * Written by connectDevice through setState and tested by the alarm branch of the receiver, so
	 * both sides must keep using this same value.
	 */
	public static final int STATE_DISCONN = 4;// 断开状态
	
	 private static final String ACTION_JALTAVO_DEVICE_REQ="com.jaltavo.device.command"; 
	 private static final String ACTION_BROADCAST_PERSISTENT_BROADCAST="com.jaltavo.bluetooth.smartlink"; 
	 private static final String PERMISSION_JALTAVO_DEVICE_REQ="com.jaltavo.device.permission.COMMAND";
	
	/**
	 * Set only in onStartCommand, and only while btService was null; the receiver reads it for
	 * bond and alarm retries.
	 */
	String thisaddress;
	private AlarmManager alarmManager; 
	private PendingIntent pIntent;
	/**
	 * Read inside connectDevice, so it must already be set before connectDevice reaches the bonded
	 * branch.
	 */
	boolean smartlink;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("APP", "App.iselect server oncreste");
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
		} else {
			alarmManager = (AlarmManager) this
					.getSystemService(Context.ALARM_SERVICE);

			IntentFilter inte = new IntentFilter();
			inte.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			this.registerReceiver(this.bondDevices, inte);
			// 命令与重连广播只收持有签名权限的应用发出的
			IntentFilter cmds = new IntentFilter();
			cmds.addAction(ACTION_BROADCAST_PERSISTENT_BROADCAST);
			cmds.addAction(ACTION_JALTAVO_DEVICE_REQ);
			// Registers the same receiver object a second time, with a permission, so only senders
			// holding it can reach the command and alarm actions; the single unregisterReceiver in
			// onDestroy removes both filters.
			this.registerReceiver(this.bondDevices, cmds, PERMISSION_JALTAVO_DEVICE_REQ, null);
		}
	}

	@Override
	public void onDestroy() {
		if (pIntent != null && alarmManager != null) {
			alarmManager.cancel(pIntent);
		}
		// The receiver is registered only when an adapter exists, so unregistering is guarded by
		// the same condition.
		if (mBluetoothAdapter != null) {
			this.unregisterReceiver(this.bondDevices);
		}
		super.onDestroy();
		// Stop the Bluetooth connection services
		if (btService != null) {
			btService.stop();
			btService = null;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand:start");
		// Later starts while btService exists ignore the new address; a different address takes
		// effect only after onDestroy clears btService.
		if (btService == null) {
			btService = new BluetoothConnectService(this);
			if (btService != null && intent != null) {
				// 连接选择的蓝牙设备
				this.thisaddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
				smartlink=intent.getBooleanExtra("SMARTLINK", false);
				Log.i(TAG, "address:" + thisaddress+ "smartlink:"+smartlink);
				if (!TextUtils.isEmpty(thisaddress)) {
					connectDevice(this.thisaddress);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// 连接蓝牙
	private void connectDevice(String address) {
		try {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			// An unbonded device only starts bonding here; the connection happens later, when the
			// receiver sees BOND_BONDED for this address and calls back in. A device in
			// BOND_BONDING matches neither branch, so nothing happens.
			if (device.getBondState() == BluetoothDevice.BOND_NONE) {
				Method createBondMethod;
				createBondMethod = BluetoothDevice.class
						.getMethod("createBond");
				Log.d("jaltavo", "未配对");
				createBondMethod.invoke(device);
			} else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				Log.d("jaltavo", "已配对设备");
				if (mBluetoothAdapter.isEnabled()) {
					Log.d("jaltavo", "设备连接");
					btService.connect(device, true);
				} else {
					// With Bluetooth switched off, the state is set to STATE_DISCONN so that a
					// smartlink alarm can retry once the adapter is back.
					btService.connectionLost();
					btService.setState(BluetoothService.STATE_DISCONN);
				}
				// 定时发送广播，断开后自动重连
				if(smartlink){ Log.d("jaltavo", "smartlink.....start");
					Intent persistentIntent = new Intent(ACTION_BROADCAST_PERSISTENT_BROADCAST);
					// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0,
					// so repeated bonded connects keep a single alarm, firing first 5000 ms from
					// now and then every 5000 ms, even while the device sleeps.
					pIntent =PendingIntent.getBroadcast(this,0, persistentIntent, PendingIntent.FLAG_CANCEL_CURRENT); 
					alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+5000, 5000, pIntent);}
			}

		} catch (Exception e) {
			// Any failure, such as an invalid address rejected by getRemoteDevice or a failed
			// reflective call, is reported to btService as a lost connection.
			btService.connectionLost();
			e.printStackTrace();
		}
	}

	private BroadcastReceiver bondDevices = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// 配对
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
					.equals(action)) {// 状态改变的广播
				BluetoothDevice mDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);// 获取携带的解析后的蓝牙信息
				int mState = mDevice.getBondState();// 获取设备状态
				switch (mState) {
				case BluetoothDevice.BOND_NONE:
					Log.d("jaltavo", "取消配对");
					break;
				case BluetoothDevice.BOND_BONDING:
					Log.d("jaltavo", "正在配对......");
					break;
				case BluetoothDevice.BOND_BONDED:
					Log.d("jaltavo", "完成配对");
					// Bonding events for other devices are ignored; only the address given at
					// start triggers a reconnect.
					if(!TextUtils.isEmpty(thisaddress)&&thisaddress.equals(mDevice.getAddress())){
						connectDevice(thisaddress);
					}
	                break;
				}
			}

			// 发出命令  
			if(ACTION_JALTAVO_DEVICE_REQ.equals(action)){ Log.d("jaltavo", "scanbarcode.....broadcast");
				// A missing cmd extra defaults to 0, which matches no branch, so such a broadcast
				// does nothing.
				int req=intent.getIntExtra("cmd", 0);
				if(req==1)
				{
					byte[] cmd = {0x0A,0x07,0x01,0x01,0x13,0x0B};
					if(BluetoothService.btService!=null) BluetoothService.btService.write(cmd, 1);
				}else if(req==2)
				{   Log.d("jaltavo address="+intent.getStringExtra("address")+" order="+intent.getStringExtra("order"), "电表信息");
					// A missing or empty numvar gives 0 and selects the two-argument meter call;
					// non-numeric text makes Integer.valueOf throw NumberFormatException.
					int numVar=TextUtils.isEmpty(intent.getStringExtra("numvar"))?0:Integer.valueOf(intent.getStringExtra("numvar"));
					if(numVar>0) BluetoothService.btService.meter(intent.getStringExtra("address"),intent.getStringExtra("order"),numVar);
					else   BluetoothService.btService.meter(intent.getStringExtra("address"),intent.getStringExtra("order"));
				}
				else if(req==3)
				{   Log.d("jaltavo ESAM unlock,address="+intent.getStringExtra("address"), "电表信息");
				    BluetoothService.btService.esamunlock(intent.getStringExtra("address"));
				}
				else if(req==4)
				{
					// A new array is zero-filled, so cmd[3] stays 0.
					byte[] cmd = new byte[6];
					cmd[0]=0x0A;
					cmd[1]=0x0D;
					cmd[2]=0x01;
					cmd[4]=0x18;
					cmd[5]=0x0B;
					if(BluetoothService.btService!=null) BluetoothService.btService.write(cmd, 1);
				}
				else if(req==5)
				{
					byte[] cmd = {0x0A,0x0D,0x01,0x01,0x19,0x0B};
					if(BluetoothService.btService!=null) BluetoothService.btService.write(cmd, 1);
				}
				else if(req==6)
				{
					byte[] cmd = {0x0A,0x0E,0x01,(byte) 0xB4,(byte) 0xCD,0x0B};
					if(BluetoothService.btService!=null) BluetoothService.btService.write(cmd, 1);
				}
			}
			
			if(ACTION_BROADCAST_PERSISTENT_BROADCAST.equals(action)){
				Log.d("jaltavo", "smartlink.....broadcast");
				// Reconnects only when the link reports STATE_DISCONN and an address was stored by
				// onStartCommand.
				if(BluetoothService.btService.getState()==BluetoothService.STATE_DISCONN&&thisaddress!=null)
				{
					connectDevice(thisaddress);
				}
			}
			
		}
	};
}
