/*
 * Serves as a menu whose four buttons each start one login demo activity. During onCreate it also
 * builds some sample key strings and a small JSON object, logs the device ID and the build serial,
 * and constructs a SecKeyUtils with this activity as context.
 */
package cn.zalreria.iprotect.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.zalreria.iprotect.utils.CommonUtils;
import cn.zalreria.iprotect.utils.SecKeyUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Button buttonStart = (Button) findViewById(R.id.button1);
		buttonStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, LoginActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

		// buttonStart is reused for each button, and each listener keeps its own target class, so
		// reassigning the variable does not change listeners already set.
		buttonStart = (Button) findViewById(R.id.button2);
		buttonStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, LoginWebActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

		buttonStart = (Button) findViewById(R.id.button3);
		buttonStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, LoginViewActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

		buttonStart = (Button) findViewById(R.id.button4);
		buttonStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, LoginPayActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});
		
		Log.e("CC-iProtect plugin DEBUG", "iProtect DEMO start...");

		String eccX = "36589faa2cfb61d807678be9d5e15d74078b012e153ca99ba98fc22ad82fd138";
		String eccY = "e8fc8722154aded66f00e62aaea303f30833ee36f1f28339c484adef84e03769";
		String modulus = "9f12f4c673804908d4db1cf1501f118eb779e7b4746c8f7c42caaeea78920bd56595fb90898e534a7ffbfd38ba7926d147d18e77912c9148ec6f81ea09e344fa9d9eff5bc0f545dd9e9820bd0fbe65a60d8ed02e52d5027f143bbfc2d79220cc068d0a3e4d9a75b9f0c2134efca99a11b961de328b986ff83da2ae9422faf021";
		String appPubKey = modulus;
		// publicKeyXY joins the two coordinates with a comma, for example "ab" and "cd" become
		// "ab,cd".
		String publicKeyXY = eccX + "," + eccY;
		
		String timestamp = "1234567890";		
		JSONObject jsonObject = new JSONObject();
		try {
			// put only throws JSONException for a null key or non-finite numbers, neither of which
			// these string pairs can trigger.
			jsonObject.put("1234", "hello");
			jsonObject.put("5678", "world");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.e("CommonUtils", "DeviceID:" + CommonUtils.deviceID(MainActivity.this,true));

		try {
		    // SERIAL is a static field, so get(null) reads it without an instance. The lookup by
		    // reflection raises NoSuchFieldException if the field is absent, and that case is
		    // caught below.
		    String serial = Build.class.getField("SERIAL").get(null).toString();
			Log.e("CommonUtils", "serial " + serial);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		// The SecKeyUtils instance is not stored, so only the work its constructor does with this
		// context has any effect.
		new SecKeyUtils(this);

	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
