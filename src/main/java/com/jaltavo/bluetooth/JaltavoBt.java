/*
 * Lets other code in the same app start and stop BluetoothService through intents with the service
 * action limited to the caller's own package. SetSmartlink must be called before DoJob for its
 * flag to travel in the start intent, and ExitJob's stopService leads to onDestroy, which cancels
 * the reconnect alarm.
 */
package com.jaltavo.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class JaltavoBt{
	private static final String TAG = "jaltavo";
    private Context cnx;
    private boolean smartlink;
    public JaltavoBt(Context context) {  
        this.cnx=context;  
        this.smartlink=false;
    }  
    public void DoJob(String address)
    {   Log.i(TAG,"jaltavo log dojog");
    	// A null address sends no intent at all, so the service is not started.
    	if(address!=null)
    	{
    	   Intent connIntent=new Intent();
    	   connIntent.setAction("com.jaltavo.bluetooth.service");
    	   connIntent.putExtra(BluetoothService.EXTRA_DEVICE_ADDRESS,address);
    	   connIntent.putExtra("SMARTLINK", this.smartlink);
    	   connIntent.setPackage(cnx.getPackageName());
    	   cnx.startService(connIntent);
    	}
    }
    public void ExitJob()
    {   Log.i(TAG,"jaltavo log ExitJob");
        Intent connIntent=new Intent();
 	    connIntent.setAction("com.jaltavo.bluetooth.service");
 	    connIntent.setPackage(cnx.getPackageName());
 	    cnx.stopService(connIntent);
    }
    /**
     * Changes only the intents sent by later DoJob calls; an already running service keeps the
     * flag it read.
     */
    public void SetSmartlink(boolean ifsmartlink)
    {
    	this.smartlink=ifsmartlink;
    }
}
