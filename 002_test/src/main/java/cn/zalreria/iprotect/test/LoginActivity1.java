/*
 * Sets up two CEditText password fields, each with its own attribute set and soft keyboard
 * options, and gives both the same hex key as platform and app modulus. Only the first field gets
 * a mode. The clear button empties the first field and the username, and onDestroy releases both
 * fields.
 */
package cn.zalreria.iprotect.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.zalreria.iprotect.plugin.CEditText;
import cn.zalreria.iprotect.plugin.CEditTextAttrSet;

/**
 * This activity provides a test of two <code>CEditText</code> password fields.
 */
public class LoginActivity1 extends Activity {

    private CEditText password1;
    private CEditText password2;
    private EditText username;

   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login1);

        // One hex string serves as both the platform and the app modulus for both fields.
        String encryptionPlatform="8175ee00cb737ac2ba72b37351693060ac2c185f9de3df2539c73aa78ab853886cb841541e0c6077383a15390855de017f467c93224db92ee51c690e89fdcdb0241016666cdafdc9cd6054475e59c92902ea5ac758b1a9b3073d21db9d48afe89d77358a8e9fedb931a90005e7b644d93bad583cb02cb9ba8e7f53f857f1d7c9";
        username = (EditText) findViewById(R.id.username);
        password1 = (CEditText) findViewById(R.id.password1);
        password2 = (CEditText) findViewById(R.id.password2);
        CEditTextAttrSet e2 = new CEditTextAttrSet();
        e2.name = "CC-iProtect Plugin 111";
        e2.softkbdType = 0;
        e2.softkbdStype = 1;
        e2.softkbdView = 1;
        e2.kbdRandom = false;
        e2.kbdVibrator = true;
        password2.initialize(e2);
        password2.publicKeyModulus(encryptionPlatform);
        password2.publicKeyAppModulus(encryptionPlatform);

        CEditTextAttrSet e = new CEditTextAttrSet();
        e.name = "CC-iProtect Plugin 222";
        e.softkbdType = 2;
        e.softkbdView = 1;
        e.kbdRandom = false;
        e.kbdVibrator = true;
        password1.initialize(e);
        password1.publicKeyModulus(encryptionPlatform);
        password1.publicKeyAppModulus(encryptionPlatform);
        // Only password1 gets a mode. password2 keeps whatever its initialize leaves in place.
        password1.setMode((short)0);
        Button clear = (Button) this.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clear resets password1 and the username only; password2 keeps its
                        // content.
                        password1.clear();
                        username.setText("");
                    }
                });
          
    }

   
    @Override
    public void onDestroy() {
        // Each field initialized in onCreate gets onDestroy before super.onDestroy runs.
        password1.onDestroy();
        //關閉密碼框
        password2.onDestroy();
        super.onDestroy();
    }
}
