/*
 * Exercises two CEditText password fields on a login screen. onCreate logs device identifiers and
 * configures each field through a CEditTextAttrSet, loading RSA and ECC key material only into the
 * first, then logs a cipher text built by AlgUtils. The confirm button runs a fixed sequence of
 * calls on the first field and shows the result in a dialog. The clear button opens
 * CKbdForPayActivity with payment and keyboard JSON. Keyboard events arrive as local broadcasts on
 * receiver_action, registered in onStart and removed in onDestroy. Between onResume and onPause a
 * background thread posts message 10001 to mainHandler every two seconds.
 */
package cn.zalreria.iprotect.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.zalreria.iprotect.plugin.CEditText;
import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdForPayActivity;
import cn.zalreria.iprotect.utils.AlgUtils;
import cn.zalreria.iprotect.utils.CommonUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity provides a test of how to use <code>CEditText</code> to obtain a user's password
 */
public class LoginActivity extends Activity {

    /**
     * The IntentFilter built in onStart and the check in TextReceiver.onReceive both use this
     * action string, so only broadcasts with exactly this action reach the receiver's logic.
     */
    String receiver_action = "cn.zalreria.iprotect.plugin.ckbd";
    private TextReceiver commandReceiver;
    /**
     * These names go into the fields' attribute sets, and TextReceiver compares a broadcast's
     * CKbdName extra with pwdName2 to tell which field sent it.
     */
    private String pwdName1="PASSWORD1";
    private String pwdName2="PASSWORD2";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // onPause and onResume both reposition this layout, so it must be looked up before either
        // of them runs.
        layout = (LinearLayout) findViewById(R.id.layout_login);
        Log.e("CommonUtils", "DeviceID:"+CommonUtils.deviceID(this, true));
        Log.e("CommonUtils","DeviceID:"+CommonUtils.deviceID(this, false));
        try {
            // SERIAL is a static field, so get(null) reads it. A missing field surfaces as the
            // NoSuchFieldException caught below instead of stopping onCreate.
            String serial= Build.class.getField("SERIAL").get(null).toString();
            Log.e("CommonUtils","serial "+serial);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (NoSuchFieldException e1) {
            e1.printStackTrace();
        }
        
        username = (EditText) findViewById(R.id.username);

        password = (CEditText) findViewById(R.id.password);
        password2 = (CEditText) findViewById(R.id.password2);

        // Every attribute is assigned before initialize(e) receives the set; nothing is read from
        // it afterwards.
        CEditTextAttrSet e = new CEditTextAttrSet();
        e.name = pwdName1;
        e.textColor = Color.RED;
        e.softkbdView = 0;
        e.softkbdStype = 0;
        e.switchMode=1;
        e.switchMode=2;
        e.kbdRandom = false;
        e.kbdRandomType = 1;
        e.clearWhenOpenKbd = false;
        e.kbdVibrator = false;
        e.contentType = 0;
        e.maxLength = 16;
        e.maskChar = '*';
        // The pattern covers the range '!' to '~', which is the printable ASCII characters without
        // space. Combined with maxLength, input is 1 to 16 such characters.
        e.accepts = "[!-~]+";
        e.isZoomOut=true;
        Log.e("CC-iProtect plugin DEBUG", "CEditText initialize name:"+e.name);
        password.initialize(e);
        password.publicKeyAppModulus(modulus_app);
        // modulus_enc here is the field declared at the end of the class, because the local of the
        // same name is only declared further down in onCreate.
        password.publicKeyModulus(modulus_enc);
        password.setAlgorithmCode("001");
        password.publicKeyECC(eccX, eccY);
        // The click listeners call methods on password, so they are attached only after the field
        // is initialized and given its keys.
        onSetClickEvent();
        // The receiver is only created here. onStart, which runs after onCreate, registers it.
        commandReceiver = new TextReceiver();
        password.setHashRandom("2:12345678901234567890");
        
        // The second field gets only keyboard and display attributes. It receives no public key,
        // algorithm code or hash random.
        CEditTextAttrSet e2 = new CEditTextAttrSet();
        e2.name = pwdName2;
        e2.textColor = Color.RED;
        e2.softkbdType = 0;
        e2.softkbdView = 1;
        e2.softkbdType = 2;
        e2.softkbdView = 0;
        e2.softkbdStype = 0;
        e2.softkbdMode = 0;
        e2.kbdRandom = false;
        e2.clearWhenOpenKbd = false;
        e2.kbdVibrator = false;

        e2.contentType = 0;
        e2.maxLength = 30;
        e2.maskChar = '*';
        password2.initialize(e2);
        String challengeCode="c4f100835fe7227543f0ca992a987368749a9d70ad88054ab712fcf37ca23ba43d9ab2bcd31a6afc3dfb23257aabfc7ee929146f5e39d408e867cee18b0e72177989d21debcd2b315c1c6093ea548a290e0012104ddff76074c1a975059aac533188d25c955b37bcd0912b80e19bcc1a6bee46c7147e6dca99d050d39928af81";
        String modulus_enc=modulus;
        // The timestamp is milliseconds since the epoch written as a decimal string, e.g.
        // "1700000000000".
        String timeStamp=System.currentTimeMillis()+"";
        JSONObject json=new JSONObject();
        try {
            json.put("mobileNo","10000000000");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // temp is passed in empty and is logged after the call, so getCipherText reports its
        // output through this buffer.
        StringBuffer temp=new StringBuffer();
        AlgUtils.getCipherText(challengeCode, timeStamp, json.toString(),temp );
        Log.e("getCipherText", temp.toString());
        
    }
    
    /**
     * Reads the MAC address reported by the connection info of the Wi-Fi service.
     */
    public String getLocalMacAddress() { 
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
        WifiInfo info = wifi.getConnectionInfo(); 
        return info.getMacAddress(); 
    } 
    
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(receiver_action);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // A restart registers the receiver again, so the earlier registration goes first.
        lbm.unregisterReceiver(commandReceiver);
        lbm.registerReceiver(commandReceiver, filter);
    }

    /**
     * Moves the layout 200 pixels up while keeping its height, e.g. on a 1080x1920 display to (0,
     * -200, 1080, 1720). It then stops the thread started in onResume.
     */
    @Override
    public void onPause() {
        WindowManager wManager = this.getWindowManager();
        Display display = wManager.getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();
        layout.layout(0, -200, width, height - 200);
        // If the thread is sleeping, sleep throws InterruptedException and run returns. If it is
        // posting a message, the interrupt flag stays set, so the next sleep throws at once.
        softInputThread.interrupt();
        super.onPause();
    }

    /**
     * Restores the layout to the full display bounds and starts a new polling thread, which pairs
     * each resume with the interrupt in onPause.
     */
    @Override
    public void onResume() {
        WindowManager wManager = this.getWindowManager();
        Display display = wManager.getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();
        layout.layout(0, 0, width, height);
        testSoftInput();
        super.onResume();
    }

    /**
     * Posts message 10001 to the main handler every two seconds, until onPause interrupts it.
     */
    private void testSoftInput() {
        // A new Thread is built on every resume because a finished thread cannot be started again.
        // The field keeps the latest one for onPause.
        softInputThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    // mainHandler was created on the main thread when the activity was
                    // constructed, so this message is handled on the UI thread, where getWindow()
                    // is usable.
                    mainHandler.sendEmptyMessage(10001);
                }
            }
        });
        softInputThread.start();
    }

    @Override
    public void onDestroy() {
        // The receiver is removed before the password field is destroyed.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(commandReceiver);
        password.onDestroy();
        super.onDestroy();
    }

    /**
     * Sets the click listeners of the confirm and clear buttons
     */
    private void onSetClickEvent() {
        Button confirm = (Button) this.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date dt = new Date();
                Long longTime = dt.getTime();// 这就是距离1970年1月1日0点0分0秒的毫秒数
                // The same timestamp string is passed to every getValue and getPinValue call made
                // during this click.
                String longTimeStr = Long.toString(longTime);
                // The challenge code is set as raw bytes before the encrypted PIN code is
                // requested.
                byte[] ccode={5,10,11,11,11,11};
                password.setChallengeCode(ccode);
                password.getEncryptedPinCode();
                password.setMode((short)0);
                password.setCalcFactor("21234567890123456");
                Log.w("verify", "verify:"+password.verify());
                Log.e("password",password.getValue(longTimeStr)+"");
                // The hash random replaces the "2:..." value set in onCreate before the first
                // getPinValue of this click.
                password.setHashRandom("1:1234567");
                Log.e("password PIN","PIN:"+password.getPinValue(longTimeStr));
                // The app modulus and algorithm code are set again between the two getPinValue
                // calls, so the second call runs after they are replaced.
                password.publicKeyAppModulus("99E42B50198944565C7913698652CF07D063665565DFE99F6DD2B78C78BE5A14F6DAC5E0E2EDAC90904B51D1ACABE947C139DEFE1E2A918F1FD1EF1732BB12521CBF6C13A8CCA66E7D85DDBD13BE05DC383A8FB77F152031E1F8661D78AE321510B717CD51A84058EE5ECDB0ABC14AEDEAEE753E56C0349DA898FB50385B849B");
                password.setAlgorithmCode("001");
                Log.e("-------",password.getPinValue(longTimeStr)+"");
                // The dialog shows a third getValue result, computed with the same timestamp as
                // the earlier log.
                dialog(username.getText().toString(),password.getValue(longTimeStr));
            }
        });

        // Clear launches CKbdForPayActivity for a result with request code 1000, passing the
        // payment details and keyboard settings as JSON strings in the payInfo and keyParam
        // extras.
        Button clear = (Button) this.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(LoginActivity.this, CKbdForPayActivity.class);
                JSONObject json = new JSONObject();
                try {
                    json.put("PayeeName", "巴菲特");
                    json.put("PayeeType", "0");
                    json.put("PayeeCost", "1.00");
                    json.put("TransPrice", "1000.00");
                    json.put("BankName", "花旗银行");
                    json.put("PayeeAcNo", "5678***1236");
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONObject keyParam = new JSONObject();
                try {
                    keyParam.put("KEYBOARD_TYPE", "0");
                    keyParam.put("KEYBOARD_STYLE", "0");
                    // The keyboard settings are all sent as strings, with a length range of 6 to
                    // 12.
                    keyParam.put("KEYBOARD_MINLENGTH", "6");
                    keyParam.put("KEYBOARD_MAXLENGTH", "12");
                    keyParam.put("KEYBOARD_ACCEPTS", "[:print:]+");
                } catch (Exception exception) {

                }
                intent.putExtra("keyParam", keyParam.toString());
                intent.putExtra("payInfo", json.toString());
                LoginActivity.this.startActivityForResult(intent, 1000);     
            }
        });
    }
       
    /**
     * Shows the username and the given password value as plain text. Both buttons only dismiss the
     * dialog.
     */
    protected void dialog(String username,String password) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Username:" + username + "\n" + "Password:" + password);
        builder.setTitle("Result");

        builder.setPositiveButton("OK", 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {  
                    }
                });
        
        builder.setNegativeButton("cancel", 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.create().show();
    }
    
    /**
     * For each broadcast with receiver_action, reads the CKbdName and CKbdInfo extras. When
     * CKbdName equals pwdName2, it calls verify on the first field, toasts the result with the
     * short duration (0), and closes that field's keyboard only when verify returns 0.
     */
    public class TextReceiver extends BroadcastReceiver {

       
        String updateInfo = "UpdateInfo";
        String closeInfo = "CloseInfo";
        String cKbdInfo;
        int kbdHandle;

        @Override
        public void onReceive(Context context, Intent intent) {
            
            if (intent.getAction().equals(receiver_action)) {
                final String cKbdName = intent.getStringExtra("CKbdName");
                final String cKbdInfo=intent.getStringExtra("CKbdInfo");
             
                if (cKbdName.equals(pwdName2)) {
                    short result=password.verify();
                    Toast.makeText(LoginActivity.this, "verify:"+result, 0).show();
                    if (result == 0) {
                        password.closeCKbd();
                    }
                }
            
                // The OpenInfo branch only looks up the login layout and changes nothing.
                if (cKbdInfo.equals("OpenInfo")) {
                    LinearLayout ca = (LinearLayout) findViewById(R.id.layout_login);
                 
                }

                
                
            }
        }
    }
    
    
    private EditText username;
   
    private CEditText password;
    private CEditText password2;
    /**
     * Only message 10001 is handled, and it reads the window's current soft input mode.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 10001:
                int value = getWindow().getAttributes().softInputMode;
                break;
            }
        }
    };

    private LinearLayout layout;

    private Thread softInputThread;
    
    /**
     * modulus, modulus_app and modulus_enc hold the same hex string. onCreate passes modulus_app
     * to publicKeyAppModulus and modulus_enc to publicKeyModulus.
     */
    private String modulus="9f12f4c673804908d4db1cf1501f118eb779e7b4746c8f7c42caaeea78920bd56595fb90898e534a7ffbfd38ba7926d147d18e77912c9148ec6f81ea09e344fa9d9eff5bc0f545dd9e9820bd0fbe65a60d8ed02e52d5027f143bbfc2d79220cc068d0a3e4d9a75b9f0c2134efca99a11b961de328b986ff83da2ae9422faf021";
    private String modulus_app="9f12f4c673804908d4db1cf1501f118eb779e7b4746c8f7c42caaeea78920bd56595fb90898e534a7ffbfd38ba7926d147d18e77912c9148ec6f81ea09e344fa9d9eff5bc0f545dd9e9820bd0fbe65a60d8ed02e52d5027f143bbfc2d79220cc068d0a3e4d9a75b9f0c2134efca99a11b961de328b986ff83da2ae9422faf021";

    private String modulus_enc="9f12f4c673804908d4db1cf1501f118eb779e7b4746c8f7c42caaeea78920bd56595fb90898e534a7ffbfd38ba7926d147d18e77912c9148ec6f81ea09e344fa9d9eff5bc0f545dd9e9820bd0fbe65a60d8ed02e52d5027f143bbfc2d79220cc068d0a3e4d9a75b9f0c2134efca99a11b961de328b986ff83da2ae9422faf021";

    /**
     * eccX and eccY are passed together to publicKeyECC as one key.
     */
    private String eccX="36589faa2cfb61d807678be9d5e15d74078b012e153ca99ba98fc22ad82fd138";
    private String eccY="e8fc8722154aded66f00e62aaea303f30833ee36f1f28339c484adef84e03769";
    
    
}
