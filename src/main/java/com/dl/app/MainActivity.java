/*
 * Lets the user set the handheld's Bluetooth address. onCreate fills the field from the private
 * "data" preferences, and the OK handler checks the typed text: a malformed address gets a long
 * toast, a valid one is stored under "btaddress" and BtDemoActivity is started.
 */
package com.dl.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jaltavo.btapp.R;

/**
 * 设置手持机蓝牙地址
 */
public class MainActivity extends Activity {
    private EditText mBtAddress;
    private Button mOkButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainactivity);
        mBtAddress = (EditText) findViewById(R.id.txtbtaddress);
        mOkButton = (Button) findViewById(R.id.btnOk);
        final SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
        // On the first run nothing is stored, so the field starts empty.
        mBtAddress.setText(settings.getString("btaddress", ""));
        mOkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String address = mBtAddress.getText().toString();
                // checkBluetoothAddress accepts only six colon-separated upper-case hex pairs such
                // as "00:11:22:33:44:55", so lower-case hex or "00:11:22:33:44" fails here and
                // nothing is saved or started.
                if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                    Toast.makeText(MainActivity.this, "蓝牙地址不规范", Toast.LENGTH_LONG).show();
                } else {
                    // commit() writes synchronously, so the address is stored before the next
                    // screen is started.
                    settings.edit().putString("btaddress", address).commit();
                    startActivity(new Intent(MainActivity.this, BtDemoActivity.class));
                }
            }
        });
    }
}
