/*
 * Sets up two CPayEditText fields, each named with a random UUID that is kept in password1 and
 * password2. A broadcast names the keyboard that sent it only by this name, so the receiver can
 * match events to fields. Each field's initialize takes its attribute set plus a drawable, a
 * color, two integers, a float and a second color. The receiver is registered on receiver_action
 * in onStart and unregistered in onDestroy, before both fields are destroyed. For a broadcast from
 * the first field, the receiver logs the extras and the field length, and shows a toast when the
 * length is 6.
 */
package cn.zalreria.iprotect.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CPayEditText;

import java.util.UUID;

public class LoginPayActivity extends Activity {

    String receiver_action = "cn.zalreria.iprotect.plugin.ckbd";
    private TextReceiver commandReceiver;
    private CPayEditText payEditText1;
    private CPayEditText payEditText2;
    private String password1;
    private String password2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginpay);
        commandReceiver = new TextReceiver();
        payEditText1 = (CPayEditText) this.findViewById(R.id.pay_plugin);
        payEditText2 = (CPayEditText) this.findViewById(R.id.pay_plugin1);

        CEditTextAttrSet e1 = new CEditTextAttrSet();
        // A new UUID is drawn each time the activity is created, so names differ between runs.
        // password1 keeps it for the comparison in onReceive.
        e1.name=UUID.randomUUID().toString();;
        password1=e1.name;
        // getColor resolves the green color resource to an int, so both color arguments are passed
        // as resolved color values.
        payEditText1.initialize(e1, R.drawable.a, Color.RED, 6,10, 0.6f,getResources().getColor(R.color.green));
        CEditTextAttrSet e2 = new CEditTextAttrSet();
        e2.name=UUID.randomUUID().toString();;
        password2=e2.name;
        payEditText2.initialize(e2, R.drawable.b, Color.BLUE, 8,15, 0.33f,Color.RED);
    }

    public class TextReceiver extends BroadcastReceiver {

        /**
         * This copy of the action shadows the activity's field. Only broadcasts matching the
         * filter built from the outer value arrive, so the two strings must stay equal for this
         * check to pass.
         */
        String receiver_action = "cn.zalreria.iprotect.plugin.ckbd";
        String updateInfo = "UpdateInfo";
        String closeInfo = "CloseInfo";
        String cKbdInfo;
        int kbdHandle;

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(receiver_action)) {
                Log.e("onReceive","CKbdName:"+intent.getStringExtra("CKbdName"));
                Log.e("onReceive","CKbdInfo:"+intent.getStringExtra("CKbdInfo"));
                Log.e("onReceive","CKbdFlag:"+intent.getStringExtra("CKbdFlag"));
                Log.e("onReceive","over");
                
                Log.e("password1","password1:"+password1);
                Log.w("Length", "Length:"+payEditText1.getLength());
                final String cKbdName = intent.getStringExtra("CKbdName");
                final String cKbdInfo = intent.getStringExtra("CKbdInfo");
                // Only broadcasts from the first field are checked. The toast appears when its
                // length is exactly 6, and the length is logged in either case.
                if (cKbdName.equals(password1)) {
                    if (payEditText1.getLength() == 6) {
                        Toast.makeText(LoginPayActivity.this, "length'" + payEditText1.getLength(), 0).show();
                    }
                    Log.w("Length", "Length:"+payEditText1.getLength());
                }

                // The OpenInfo branch only looks up the layout and changes nothing.
                if (cKbdInfo.equals("OpenInfo")) {
                    LinearLayout ca = (LinearLayout) findViewById(R.id.layout_login);
                }

            }
        }
    }
    
    
    @Override
    public void onStart() {
        // onStart may run several times per instance, while the receiver object is created once in
        // onCreate.
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(receiver_action);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // A restart registers the receiver again, so the earlier registration goes first.
        lbm.unregisterReceiver(commandReceiver);
        lbm.registerReceiver(commandReceiver, filter);

    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // The receiver is removed before either pay field is destroyed, and both fields are
        // destroyed before super.onDestroy.
        lbm.unregisterReceiver(commandReceiver);
        payEditText1.onDestroy();
        payEditText2.onDestroy();
        super.onDestroy();
    }
}
