/*
 * Drives a Bluetooth meter-reading device through broadcasts. The activity starts a JaltavoBt
 * object with a stored device address, then turns button clicks and menu picks into
 * ACTION_JALTAVO_DEVICE_REQ broadcasts, where the "cmd" extra picks the operation and the "order"
 * extra names the reading. Replies come back as data and ack broadcasts to one receiver, which
 * puts each new line above the old text in a scrolling view. A repeating alarm fires a job
 * broadcast every five seconds, and the same receiver sends one order from a fixed fifteen-step
 * list per tick. onCreate sets up the receiver, the alarm and the link, and onDestroy tears them
 * down.
 */
package com.dl.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltavo.bluetooth.JaltavoBt;
import com.jaltavo.btapp.R;

/**
 * Single screen that is both the sender of device requests and the receiver of their replies. Its
 * state (the counter, the alarm intent and the JaltavoBt object) lives from onCreate to onDestroy.
 */
public class BtDemoActivity extends Activity {
    private static final String TAG = "jaltavo";
    private static final boolean D = true;
    /**
     * Outgoing request action. Every command from buttons, menu and alarm ticks uses it, with an
     * int "cmd" extra (1 to 6) and, for cmd 2 and 3, a String "address".
     */
    private static final String ACTION_JALTAVO_DEVICE_REQ = "com.jaltavo.device.command";  
    /**
     * Incoming reply action. Its int "kind" extra picks how onReceive formats the String
     * "jaltavo_data" extra.
     */
    private static final String ACTION_JALTAVO_DEVICE_DATA ="action.broadcast.jaltavo.data"; 
    /**
     * Incoming link-status action, whose int "ack" extra is 1000 for link OK and 1001 for link
     * error.
     */
    private static final String ACTION_JALTAVO_DEVICE_ACK = "com.jaltavo.device.ack";  
    /**
     * Action of the alarm's PendingIntent, so each alarm tick reaches myReceiver like any other
     * broadcast.
     */
    private static final String ACTION_DO_METRE_JOB ="action.do.metre.job"; 
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_ENABLE_BT = 3;

    // Layout Views
    private Button mCleanButton;           
    private Button mScanButton;           
    private Button mSendButton;         
    private Button mEsamButton;           
    private Button mRfidtidButton;    
    private Button mRfidepcButton;       
    private EditText mCmd;
    private EditText mNumvar;
    private EditText mAddress;
    private TextView mReceiver;
    private AlarmManager alarmManager;
    /**
     * Number of alarm ticks handled so far. The receiver raises it before testing it, so the first
     * tick sends step 1, and nothing resets it after step 15.
     */
    private int ccount=0;
    /**
     * Created in onCreate before any listener can fire, and ended with ExitJob in onDestroy.
     */
    public JaltavoBt smartshellbtobj;
    /**
     * Kept so onDestroy can cancel exactly the repeating alarm that onCreate set.
     */
    private PendingIntent pIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up the window layout
        setContentView(R.layout.main);    
        // Built with the activity as its context, before the views and the receiver exist. It is
        // only told to start work at the end of onCreate, once the receiver is registered to catch
        // its acks.
        smartshellbtobj=new JaltavoBt(this);
        // Look up the views
        mCleanButton = (Button) findViewById(R.id.cleanButton);
        mScanButton = (Button) findViewById(R.id.scanButton);
        mSendButton = (Button) findViewById(R.id.sendButton);
        mEsamButton = (Button) findViewById(R.id.esamButton);
        mRfidtidButton = (Button) findViewById(R.id.rfidtidButton);
        mRfidepcButton = (Button) findViewById(R.id.rfidepcButton);
        mCmd = (EditText) findViewById(R.id.mtext);
        mNumvar = (EditText) findViewById(R.id.mvar);
        mAddress = (EditText) findViewById(R.id.addre);
        mReceiver = (TextView) findViewById(R.id.receiveText);
        mReceiver.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Register for jaltavo data, ack and metre job broadcasts, sent only by apps holding the signature permission
        IntentFilter filter = new IntentFilter();  
        filter.addAction(ACTION_JALTAVO_DEVICE_DATA);
        filter.addAction(ACTION_JALTAVO_DEVICE_ACK);
        filter.addAction(ACTION_DO_METRE_JOB);
        // Registration must come before the alarm is set and before DoJob runs, or the first tick
        // or ack could be missed. onDestroy undoes it.
        registerReceiver(myReceiver, filter, "com.jaltavo.device.permission.COMMAND", null);
        alarmManager=(AlarmManager) getSystemService(ALARM_SERVICE);   
        ccount=0;             
        // 定时发送抄表任务广播
        pIntent=PendingIntent.getBroadcast(this, 0, new Intent(ACTION_DO_METRE_JOB), PendingIntent.FLAG_CANCEL_CURRENT);
        // First tick at boot-relative time now + 5000 ms, then every 5000 ms.
        // ELAPSED_REALTIME_WAKEUP wakes the device for each tick, and on newer platform levels
        // setRepeating may shift the ticks.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+5000, 5000, pIntent);
        mCleanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clear the received text
           		mReceiver.setText("");
            }
        });
        
        // The scan, tid and epc buttons send only a "cmd" value (1, 4 and 5) and no address. The
        // device side reads the rest from that code.
        mScanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(ACTION_JALTAVO_DEVICE_REQ);
                intent.putExtra("cmd",1);
                sendBroadcast(intent);
            }
        });
        
        mRfidtidButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(ACTION_JALTAVO_DEVICE_REQ);
                intent.putExtra("cmd",4);
                sendBroadcast(intent);
            }
        });
        
        mRfidepcButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(ACTION_JALTAVO_DEVICE_REQ);
                intent.putExtra("cmd",5);
                sendBroadcast(intent);
            }
        });
        
        // Initialize the send button with a listener that for click events
        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Send a message using content of the edit text widget
                if(mAddress.getText().toString().length()!=12){
                	Toast.makeText(BtDemoActivity.this, "表号不规范", Toast.LENGTH_LONG).show();
                }else{
                	Intent intent = new Intent();
                	intent.setAction(ACTION_JALTAVO_DEVICE_REQ);
                	// cmd 2 carries a free-form order typed by the user plus the "numvar" text.
                	// The menu and the alarm reuse cmd 2 with fixed order strings.
                	intent.putExtra("cmd",2);
                	intent.putExtra("address",mAddress.getText().toString());
                	intent.putExtra("order",mCmd.getText().toString());
                	intent.putExtra("numvar",mNumvar.getText().toString());
                	sendBroadcast(intent);
                }
            }
        });
        
        mEsamButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Send a message using content of the edit text widget
                if(mAddress.getText().toString().length()!=12){
                	Toast.makeText(BtDemoActivity.this, "表号不规范", Toast.LENGTH_LONG).show();
                }else{
                	Intent intent = new Intent();
                	intent.setAction(ACTION_JALTAVO_DEVICE_REQ);
                	// cmd 3 needs the same 12-character address but sends no order.
                	intent.putExtra("cmd",3);
                	intent.putExtra("address",mAddress.getText().toString());
                	sendBroadcast(intent);
                }
            }
        });
        // Reads the device address saved under "btaddress" in the private "data" preferences. On a
        // first run with nothing saved, DoJob receives null.
        SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
        String address = settings.getString("btaddress",null);
        // SetSmartlink is called before DoJob, so the option is set before the job starts with the
        // stored address.
        smartshellbtobj.SetSmartlink(true);
        smartshellbtobj.DoJob(address);       
    }
    
    @Override
    public void onStart() {
        super.onStart();        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy(); 
        // The Bluetooth job is ended first. Then the alarm is cancelled so no more job broadcasts
        // fire, and the receiver is unregistered last to match the registration in onCreate and
        // avoid leaking it.
        smartshellbtobj.ExitJob();
        // The null checks cover the case where onCreate stopped before setting up the alarm.
        if (pIntent != null &&alarmManager!=null) {
            alarmManager.cancel(pIntent);
        }
        unregisterReceiver(myReceiver);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public synchronized void onResume() {
        super.onResume();          
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// Menu ids double as orders. 2, 49 and 90 are submenu headers, 17 is a separator label,
		// ids 3 to 48 form the first group, 50 to 89 the second, and 91 the single extra action.
		// onOptionsItemSelected relies on these exact ids.
		SubMenu m1 = menu.addSubMenu(1, 2, 2, "07规约");
		m1.add(1, 3, 3, "当前正向有功总");
		m1.add(1, 4, 4, "当前正向有功尖");
		m1.add(1, 5, 5, "当前正向有功峰");
		m1.add(1, 6, 6, "当前正向有功平");
		m1.add(1, 7, 7, "当前正向有功谷");
		m1.add(1, 8, 8, "当前正向无功总");
		m1.add(1, 9, 9, "上月正向有功总最大需量");
		m1.add(1, 10, 10, "上月正向无功总最大需量");
		m1.add(1, 11, 11, "A相电压");
		m1.add(1, 12, 12, "B相电压");
		m1.add(1, 13, 13, "C相电压");
		m1.add(1, 14, 14, "A相电流");
		m1.add(1, 15, 15, "B相电流");
		m1.add(1, 16, 16, "C相电流");
		m1.add(1, 17, 17, "------");
		m1.add(1, 18, 18, "当前正向有功电能数据块");
		m1.add(1, 19, 19, "当前正向有功总最大需量");
		m1.add(1, 20, 20, "当前正向无功总最大需量");
		m1.add(1, 21, 21, "读ABC三相电压");
		m1.add(1, 22, 22, "读ABC三相电流");
		m1.add(1, 23, 23, "同时获取四个功率");
		m1.add(1, 24, 24, "瞬时有功功率");
		m1.add(1, 25, 25, "A相有功功率");
		m1.add(1, 26, 26, "B相有功功率");
		m1.add(1, 27, 27, "C相有功功率");
		m1.add(1, 28, 28, "当前反向有功总");
		m1.add(1, 29, 29, "当前反向有功尖");
		m1.add(1, 30, 30, "当前反向有功峰");
		m1.add(1, 31, 31, "当前反向有功平");
		m1.add(1, 32, 32, "当前方向有功谷");
		m1.add(1, 33, 33, "当前反向无功总");
		m1.add(1, 34, 34, "当前反向有功电能数据块");
		m1.add(1, 35, 35, "表号");
		m1.add(1, 36, 36, "开表盖次数");
		m1.add(1, 37, 37, "上一次开表盖时间");
		m1.add(1, 38, 38, "上二次开表盖时间");
		m1.add(1, 39, 39, "上三次开表盖时间");
		m1.add(1, 40, 40, "开钮次数");
		m1.add(1, 41, 41, "上一次开钮时间");
		m1.add(1, 42, 42, "上二次开钮时间");
		m1.add(1, 43, 43, "上三次开钮时间");
		m1.add(1, 44, 44, "上一次定时冻结正向有功数据");
		m1.add(1, 45, 45, "上一次定时冻结反向有功数据");
		m1.add(1, 46, 46, "上一次定时冻结正向有功最大需量");
		m1.add(1, 47, 47, "上一次定时冻结反向有功最大需量");
		m1.add(1, 48, 48, "上一次定时冻结时间");
		// Second group of items. Its ids map to two-character orders without the "07" suffix used
		// by the first group.
		SubMenu m2 = menu.addSubMenu(1, 49, 49, "97规约");
		m2.add(1, 50, 50, "当前正向有功总");
		m2.add(1, 51, 51, "当前正向有功尖");
		m2.add(1, 52, 52, "当前正向有功峰");
		m2.add(1, 53, 53, "当前正向有功平");
		m2.add(1, 54, 54, "当前正向有功谷");
		m2.add(1, 55, 55, "当前正向无功总");
		m2.add(1, 56, 56, "上月正向有功总最大需量");
		m2.add(1, 57, 57, "上月正向无功总最大需量");
		m2.add(1, 58, 58, "A相电压");
		m2.add(1, 59, 59, "B相电压");
		m2.add(1, 60, 60, "C相电压");
		m2.add(1, 61, 61, "A相电流");
		m2.add(1, 62, 62, "B相电流");
		m2.add(1, 63, 63, "C相电流");
		m2.add(1, 64, 64, "三相电压电流");
		m2.add(1, 65, 65, "当前正向有功电能数据块");
		m2.add(1, 66, 66, "当前正向有功总最大需量");
		m2.add(1, 67, 67, "当前正向无功总最大需量");
		m2.add(1, 68, 68, "读ABC三相电压");
		m2.add(1, 69, 69, "读ABC三相电流");
		m2.add(1, 70, 70, "同时获取四个功率");
		m2.add(1, 71, 71, "瞬时有功功率");
		m2.add(1, 72, 72, "A相有功功率");
		m2.add(1, 73, 73, "B相有功功率");
		m2.add(1, 74, 74, "C相有功功率");
		m2.add(1, 75, 75, "当前反向有功总");
		m2.add(1, 76, 76, "当前反向有功尖");
		m2.add(1, 77, 77, "当前反向有功峰");
		m2.add(1, 78, 78, "当前反向有功平");
		m2.add(1, 79, 79, "当前方向有功谷");
		m2.add(1, 80, 80, "当前反向无功总");
		m2.add(1, 81, 81, "当前反向有功电能数据块");
		m2.add(1, 82, 82, "表号");
		m2.add(1, 83, 83, "威胜三相DTSD341前一次开上翻盖时间");
		m2.add(1, 84, 84, "威胜三相DTSD341前一次开端钮盖时间");
		m2.add(1, 85, 85, "深宝DSSD216三相表上一次开盖时间");
		m2.add(1, 86, 86, "龙电上一次开盖时间");
		m2.add(1, 87, 87, "龙电上一次开钮时间");
		m2.add(1, 88, 88, "浩宁达开盖时间");
		m2.add(1, 89, 89, "浩宁达开钮时间");
		// Holds the only item that does not send cmd 2.
		SubMenu m3 = menu.addSubMenu(1, 90, 90, "其他操作");
		m3.add(1, 91, 91, "激活RFID");
		return true;
	}
	
    @Override
   	public boolean onOptionsItemSelected(MenuItem item) {
    	// One intent is filled in for every pick. Only the "cmd" value and the extras differ by
    	// item id.
    	Intent intent = new Intent();
    	intent.setAction(ACTION_JALTAVO_DEVICE_REQ);
    	// Id 91 sends cmd 6 with no address or order, and skips the switch.
    	if(item.getItemId()==91){
    		intent.putExtra("cmd",6);
    		sendBroadcast(intent);
    	}else{
    		intent.putExtra("cmd",2);
    		// The address is taken as typed. Unlike the send and esam buttons, no length check is
    		// made here.
    		intent.putExtra("address",mAddress.getText().toString());
			// Maps the item id to an order string. For example, picking id 13 from the first group
			// sends order "TA07", and picking id 60 from the second group sends "TA".
			switch (item.getItemId()) {
			case 3:
				intent.putExtra("order","T007");
				break;
			case 4:
				intent.putExtra("order","T107");
				break;
			case 5:
				intent.putExtra("order","T207");
				break;
			case 6:
				intent.putExtra("order","T307");
				break;		
			case 7:
				intent.putExtra("order","T407");
				break;
			case 8:
				intent.putExtra("order","T507");
				break;
			case 9:
				intent.putExtra("order","T607");
				break;
			case 10:
				intent.putExtra("order","T707");
				break;
			case 11:
				intent.putExtra("order","T807");
				break;
			case 12:
				intent.putExtra("order","T907");
				break;
			case 13:
				intent.putExtra("order","TA07");
				break;
			case 14:
				intent.putExtra("order","TB07");
				break;
			case 15:
				intent.putExtra("order","TC07");
				break;
			case 16:
				intent.putExtra("order","TD07");
				break;
			// The separator id has an order in the switch, but the send check below excludes id
			// 17, so this case never leaves the method.
			case 17:
				intent.putExtra("order","T207");
				break;
			case 18:
				intent.putExtra("order","TF07");
				break;
			case 19:
				intent.putExtra("order","TI07");
				break;
			case 20:
				intent.putExtra("order","TJ07");
				break;
			case 21:
				intent.putExtra("order","TK07");
				break;
			case 22:
				intent.putExtra("order","TL07");
				break;
			case 23:
				intent.putExtra("order","PA07");
				break;
			case 24:
				intent.putExtra("order","P007");
				break;
			case 25:
				intent.putExtra("order","P107");
				break;
			case 26:
				intent.putExtra("order","P207");
				break;
			case 27:
				intent.putExtra("order","P307");
				break;
			case 28:
				intent.putExtra("order","R007");
				break;
			case 29:
				intent.putExtra("order","R107");
				break;
			case 30:
				intent.putExtra("order","R207");
				break;
			case 31:
				intent.putExtra("order","R307");
				break;
			case 32:
				intent.putExtra("order","R407");
				break;
			case 33:
				intent.putExtra("order","R507");
				break;
			case 34:
				intent.putExtra("order","RF07");
				break;
			case 35:
				intent.putExtra("order","R607");
				break;
			case 36:
				intent.putExtra("order","S007");
				break;
			case 37:
				intent.putExtra("order","S107");
				break;
			case 38:
				intent.putExtra("order","S207");
				break;
			case 39:
				intent.putExtra("order","S307");
				break;
			case 40:
				intent.putExtra("order","N007");
				break;
			case 41:
				intent.putExtra("order","N107");
				break;
			case 42:
				intent.putExtra("order","N207");
				break;
			case 43:
				intent.putExtra("order","N307");
				break;
			case 44:
				intent.putExtra("order","X007");
				break;
			case 45:
				intent.putExtra("order","D007");
				break;
			case 46:
				intent.putExtra("order","XA07");
				break;
			case 47:
				intent.putExtra("order","XB07");
				break;
			case 48:
				intent.putExtra("order","XC07");
				break;
			// From here the ids come from the second group. Header id 49 falls to default and gets
			// no order.
			case 50:
				intent.putExtra("order","T0");
				break;
			case 51:
				intent.putExtra("order","T1");
				break;
			case 52:
				intent.putExtra("order","T2");
				break;
			case 53:
				intent.putExtra("order","T3");
				break;		
			case 54:
				intent.putExtra("order","T4");
				break;
			case 55:
				intent.putExtra("order","T5");
				break;
			case 56:
				intent.putExtra("order","T6");
				break;
			case 57:
				intent.putExtra("order","T7");
				break;
			case 58:
				intent.putExtra("order","T8");
				break;
			case 59:
				intent.putExtra("order","T9");
				break;
			case 60:
				intent.putExtra("order","TA");
				break;
			case 61:
				intent.putExtra("order","TB");
				break;
			case 62:
				intent.putExtra("order","TC");
				break;
			case 63:
				intent.putExtra("order","TD");
				break;
			case 64:
				intent.putExtra("order","TE");
				break;
			case 65:
				intent.putExtra("order","TF");
				break;
			case 66:
				intent.putExtra("order","TI");
				break;
			case 67:
				intent.putExtra("order","TJ");
				break;
			case 68:
				intent.putExtra("order","TK");
				break;
			case 69:
				intent.putExtra("order","TL");
				break;
			case 70:
				intent.putExtra("order","PA");
				break;
			case 71:
				intent.putExtra("order","P0");
				break;
			case 72:
				intent.putExtra("order","P1");
				break;
			case 73:
				intent.putExtra("order","P2");
				break;
			case 74:
				intent.putExtra("order","P3");
				break;
			case 75:
				intent.putExtra("order","R0");
				break;
			case 76:
				intent.putExtra("order","R1");
				break;
			case 77:
				intent.putExtra("order","R2");
				break;
			case 78:
				intent.putExtra("order","R3");
				break;
			case 79:
				intent.putExtra("order","R4");
				break;
			case 80:
				intent.putExtra("order","R5");
				break;
			case 81:
				intent.putExtra("order","RF");
				break;
			case 82:
				intent.putExtra("order","R6");
				break;
			case 83:
				intent.putExtra("order","TG");
				break;
			case 84:
				intent.putExtra("order","TH");
				break;
			case 85:
				intent.putExtra("order","TM");
				break;
			case 86:
				intent.putExtra("order","TN");
				break;
			case 87:
				intent.putExtra("order","TO");
				break;
			case 88:
				intent.putExtra("order","TP");
				break;
			case 89:
				intent.putExtra("order","TQ");
				break;
			// Headers and any unknown id reach here and add no order.
			default:
				break;
			}
			// Submenu headers and the separator carry no order and are not sent
			if(item.getItemId()!=2&&(item.getItemId()!=17)&&(item.getItemId()!=49)&&(item.getItemId()!=90)){
				sendBroadcast(intent);
			}
    	}
		// Returning false leaves the selection to the platform's normal menu handling after the
		// broadcast is sent.
		return false;
    }
    
    /**
     * One receiver serves all three actions. It runs on the main thread, so it can update
     * mReceiver directly.
     */
    private final BroadcastReceiver myReceiver = new BroadcastReceiver() {  
    	  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            // Each action is tested on its own, with separate ifs rather than else-ifs. An intent
            // matches at most one of the three.
            String action = intent.getAction();  
            if (ACTION_JALTAVO_DEVICE_DATA.equals(action)) {    
            	// A missing "kind" extra reads as 0 and goes to the last branch, like any kind
            	// other than 1, 2 or 3.
            	int datakind=intent.getIntExtra("kind",0);
            	if(datakind==1){
            		// New data goes in front of the existing text, so the newest reply shows at
            		// the top. If "jaltavo_data" is missing, Java string joining inserts the word
            		// "null".
            		String newstr=intent.getStringExtra("jaltavo_data")+"\n"+mReceiver.getText().toString();
            		mReceiver.setText(newstr);  
            	}else if(datakind==2){
            		String newstr=intent.getStringExtra("jaltavo_data")+"\n"+mReceiver.getText().toString();
            		mReceiver.setText(newstr); 
            	}else if(datakind==3){
            		String newstr=intent.getStringExtra("jaltavo_data")+"\n"+mReceiver.getText().toString();
            		// The replacements run over the whole text, old lines included, not just the
            		// new data. Each pattern is a plain regex with no special characters, so it
            		// matches literally. For example "add:012 T0:5.00" becomes "\n 表号012\n
            		// 当前正向有功总(kWh)5.00".
            		newstr=newstr.replaceAll("add:", "\n 表号");
                	// Apart from "add:", every code keeps its leading space, so a code only
                	// matches after a space and not inside other text.
                	newstr=newstr.replaceAll(" T0:", "\n 当前正向有功总(kWh)");  
                	newstr=newstr.replaceAll(" T1:", "\n 当前正向有功尖(kWh)");
                	newstr=newstr.replaceAll(" T2:", "\n 当前正向有功峰(kWh)");
                	newstr=newstr.replaceAll(" T3:", "\n 当前正向有功平(kWh)");
                	newstr=newstr.replaceAll(" T4:", "\n 当前正向有功谷(kWh)");
                	newstr=newstr.replaceAll(" T5:", "\n 当前正向无功总(kvarh)");
                	newstr=newstr.replaceAll(" T6:", "\n 上月正向有功总最大需量");
                	newstr=newstr.replaceAll(" T7:", "\n 上月正向无功总最大需量");
                	newstr=newstr.replaceAll(" TI:", "\n 当前正向有功总最大需量");
                	newstr=newstr.replaceAll(" TJ:", "\n 当前正向无功总最大需量");
                	newstr=newstr.replaceAll(" T8:", "\n A相电压(v)");
                	newstr=newstr.replaceAll(" T9:", "\n B相电压(v)");
                	newstr=newstr.replaceAll(" TA:", "\n C相电压(v)");
                	newstr=newstr.replaceAll(" TB:", "\n A相电流(v)");
                	newstr=newstr.replaceAll(" TC:", "\n B相电流(v)");
                	newstr=newstr.replaceAll(" TD:", "\n C相电流(v)");
                	newstr=newstr.replaceAll(" R0:", "\n 当前反向有功总(kWh)");  
                	newstr=newstr.replaceAll(" R1:", "\n 当前反向有功尖(kWh)");
                	newstr=newstr.replaceAll(" R2:", "\n 当前反向有功峰(kWh)");
                	newstr=newstr.replaceAll(" R3:", "\n 当前反向有功平(kWh)");
                	newstr=newstr.replaceAll(" R4:", "\n 当前反向有功谷(kWh)");
                	newstr=newstr.replaceAll(" R5:", "\n 当前反向无功总(kvarh)");
                	// N1 is replaced before N0. The patterns do not overlap, so their order does
                	// not change the result.
                	newstr=newstr.replaceAll(" N1:", "\n 上一次开钮时间 "); 
                	newstr=newstr.replaceAll(" N0:", "\n 开钮次数 "); 
                	newstr=newstr.replaceAll(" S0:", "\n 开盖次数 "); 
                	newstr=newstr.replaceAll(" S1:", "\n 上一次开盖时间 ");
            		mReceiver.setText(newstr); 
            	}else{
            		// Every kind except 3 is shown as it arrives, with no relabelling.
            		String newstr=intent.getStringExtra("jaltavo_data")+"\n"+mReceiver.getText().toString();
            		mReceiver.setText(newstr); 
            	}
            }
            if (ACTION_JALTAVO_DEVICE_ACK.equals(action)) { 
            	// A missing "ack" reads as 0. Then neither message is added and the text is set
            	// back unchanged.
            	int ack=intent.getIntExtra("ack",0);
            	String newstr=mReceiver.getText().toString();
              	if(ack==1000){
              		newstr="bluetooth link OK\n"+mReceiver.getText().toString();
              	}  
              	if(ack==1001){
              		newstr="bluetooth link err\n"+mReceiver.getText().toString();
              	}  
              	mReceiver.setText(newstr); 
            }
            if (ACTION_DO_METRE_JOB.equals(action)) { 
            	// Each job broadcast sends the next order of a fixed sequence
            	ccount++;
            	// Only ticks 1 to 15 send an order. With one tick every 5000 ms starting 5 s after
            	// onCreate, the list ends about 75 s in. Later ticks still arrive and only raise
            	// the counter.
            	if(ccount<16){
            		Intent newintent=new Intent();
                   	newintent.setAction(ACTION_JALTAVO_DEVICE_REQ);
                   	newintent.putExtra("cmd",2);
                   	// The address is read from the field at each tick, so edits during the run
                   	// change which meter later steps target. No length check is made.
                   	newintent.putExtra("address",mAddress.getText().toString());
                 	// Fixed sequence, one order per tick: TF07, X007, D007, XA07, XB07, XC07,
                 	// T607, T707, TI07, TJ07, RF07, S007, S107, N007, N107. These are the same
                 	// strings the first menu group uses.
                 	if(ccount==1){
                 		newintent.putExtra("order","TF07");
                 		sendBroadcast(newintent);
                 	}else if(ccount==2){
                 		newintent.putExtra("order","X007");
                 		sendBroadcast(newintent);
                 	}else if(ccount==3){
                 		newintent.putExtra("order","D007");
                 		sendBroadcast(newintent);
                 	}else if(ccount==4){
                 		newintent.putExtra("order","XA07");
                 		sendBroadcast(newintent);
                 	}else if(ccount==5){
                 		newintent.putExtra("order","XB07");
                 		sendBroadcast(newintent);
                 	}else if(ccount==6){
                 		newintent.putExtra("order","XC07");
                 		sendBroadcast(newintent);
                 	}else if(ccount==7){
                 		newintent.putExtra("order","T607");
                 		sendBroadcast(newintent);
                 	}else if(ccount==8){
                 		newintent.putExtra("order","T707");
                 		sendBroadcast(newintent);
                 	}else if(ccount==9){
                 		newintent.putExtra("order","TI07");
                 		sendBroadcast(newintent);
                 	}else if(ccount==10){
                 		newintent.putExtra("order","TJ07");
                 		sendBroadcast(newintent);
                 	}else if(ccount==11){
                 		newintent.putExtra("order","RF07");
                 		sendBroadcast(newintent);
                 	}else if(ccount==12){
                 		newintent.putExtra("order","S007");
                 		sendBroadcast(newintent);
                 	}else if(ccount==13){
                 		newintent.putExtra("order","S107");
                 		sendBroadcast(newintent);
                 	}else if(ccount==14){
                 		newintent.putExtra("order","N007");
                 		sendBroadcast(newintent);
                 	}else if(ccount==15){
                 		// Step 15 is the last. After it, no branch matches and ticks send nothing.
                 		newintent.putExtra("order","N107");
                 		sendBroadcast(newintent);
                 	}
                }
            }
        }  
    };  
}
