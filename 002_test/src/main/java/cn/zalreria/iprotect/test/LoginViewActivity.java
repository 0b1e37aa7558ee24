/*
 * Builds a login screen with a plain username box and two CEditTextView password fields. Each
 * password field is set up from its own CEditTextAttrSet and then given the same hex key strings.
 * The confirm button reads and logs values from the first password field using a millisecond
 * timestamp, and the keyboard finish callback on the second field fires that same confirm click.
 * Clear empties both fields, and onDestroy calls each field's own onDestroy before the activity's.
 * A background loop can post random focus changes through a handler to switch focus among the
 * three inputs.
 */
package cn.zalreria.iprotect.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;
import cn.zalreria.iprotect.utils.CommonUtils;
import cn.zalreria.iprotect.view.CEditTextView;

import java.util.Date;
import java.util.Random;

public class LoginViewActivity extends Activity {
	/**
	 * The four hex strings are fields so that onCreate and confirmListener pass identical values
	 * to both password fields.
	 */
	private String modulus1 = "8DEA828A307AE90EACF19A46DB977B59420B8CDBBC4C727A7D5EB696CC8CAB3344433C521A0ECC96FFBE1EAE348D9173CBA2353E3FE0819A0A02EA7AA0352A11D6B30C14E3571C384F7FC02AFF864CBA956C92BF8C134E2CA2FE9AFB2956218C4731607B8F4C79EA9006F05E7D9ABDB08CFB1F6BE1060772488A4301AAC626C3";
	private String modulus2 = "9f12f4c673804908d4db1cf1501f118eb779e7b4746c8f7c42caaeea78920bd56595fb90898e534a7ffbfd38ba7926d147d18e77912c9148ec6f81ea09e344fa9d9eff5bc0f545dd9e9820bd0fbe65a60d8ed02e52d5027f143bbfc2d79220cc068d0a3e4d9a75b9f0c2134efca99a11b961de328b986ff83da2ae9422faf021";
	private String eccX = "36589faa2cfb61d807678be9d5e15d74078b012e153ca99ba98fc22ad82fd138";
	private String eccY = "e8fc8722154aded66f00e62aaea303f30833ee36f1f28339c484adef84e03769";
	/**
	 * Both stay null until onCreate looks them up, so the listeners, the handler and onDestroy
	 * must only run after onCreate.
	 */
	CEditTextView oldEditTextView = null;
	CEditTextView newEditTextView = null;
	EditText username;
	Button confirm;
	Button clear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_view);
		
		username  = (EditText)findViewById(R.id.editTextLogUsername);

		// 构造安全控件参数
		CEditTextAttrSet attrSet1 = new CEditTextAttrSet();
		CEditTextAttrSet attrSet2 = new CEditTextAttrSet();
		// initialize below reads these settings for the first field, among them the '#' mask
		// character and a maximum length of 12.
		attrSet1.maskChar='#';
		attrSet1.textColor= 0xffffffff;
		attrSet1.kbdRandom = true;
		attrSet1.kbdRandomType=0;
		attrSet1.kbdVibrator = false;
		attrSet1.outsideClose = true;
		attrSet1.maxLength = 12;
		attrSet1.softkbdType = 2;
		oldEditTextView = (CEditTextView) findViewById(R.id.editTextLogPwd1);
		// The field is initialized from attrSet1 before any key string is set on it.
		oldEditTextView.initialize(attrSet1);
		oldEditTextView.publicKeyModulus(modulus2);
		oldEditTextView.publicKeyAppModulus(modulus1);
		oldEditTextView.publicKeyECC(eccX, eccY);
		

		// attrSet2 differs from attrSet1: it uses a '*' mask and kbdRandomType 1, sets
		// softkbdStype, softkbdView and softkbdMode, and leaves maxLength at whatever default
		// CEditTextAttrSet holds.
		attrSet2.maskChar='*';
		attrSet2.textColor= 0xffffffff;
		attrSet2.kbdRandom = true;
		attrSet2.kbdRandomType=1;
		attrSet2.kbdVibrator = false;
		attrSet2.outsideClose = true;
		attrSet2.softkbdType = 0;
		attrSet2.softkbdStype = 0;
		attrSet2.softkbdView = 1;
		attrSet2.softkbdMode = 0;
		
		newEditTextView = (CEditTextView) findViewById(R.id.editTextLogPwd2);
		// The callback uses the confirm field, which is only assigned further down in onCreate, so
		// it depends on not being invoked before that assignment.
		newEditTextView.initialize(attrSet2, new CKeyBoardFinishCallBack(){
			// 键盘点击确定时的回调
			@Override
			public boolean onFinish() {
				Toast.makeText(LoginViewActivity.this, "点击确定回调", Toast.LENGTH_SHORT).show();
				//执行点击“确认”OnClick事件
				confirm.performClick();
				
				return true;
			}
	    });
		newEditTextView.publicKeyModulus(modulus2);
		newEditTextView.publicKeyAppModulus(modulus1);
		newEditTextView.publicKeyECC(eccX, eccY);
	
		// add two button click event listener
		confirm = (Button) findViewById(R.id.buttonConfirm);
		clear = (Button) findViewById(R.id.buttonClear);
		newEditTextView.publicKeyModulus(modulus2);
		confirm.setOnClickListener(confirmListener);
		clear.setOnClickListener(clearListener);
		// Both fields start empty, and the second field gets the initial focus.
		oldEditTextView.clear();
		newEditTextView.clear();

		newEditTextView.requestFocus();

		// The watcher only logs each edit phase. For example, typing "a" into an empty box logs
		// "before" with start 0 and after 1, then "changed" with start 0 and before 0, then
		// "after" with "a".
		username.addTextChangedListener(new TextWatcher() {

			@Override  
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.w("changed", s+" start:"+start+"  before:"+before );
			}
			 
			@Override  
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
				Log.w("before", s+" start:"+start+"  after:"+after );
			}  
			  
			@Override  
			public void afterTextChanged(Editable s) {
				Log.w("after", s+"");		
			}
			
		});

		Log.e("CommonUtils", "DeviceID:" + CommonUtils.deviceID(LoginViewActivity.this, true));

	}
	
	/**
	 * Each click sets the three keys on the first field again and applies the dictionary filter
	 * "33333" before reading from it. The timestamp is the current epoch milliseconds as a decimal
	 * string, so 1234 ms gives "1234". The same string is passed to both getValue and getPinValue.
	 */
	View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Date date  = new Date();
			Long msec  = date.getTime();
			String timeStamp = Long.toString(msec);
			
			oldEditTextView.publicKeyModulus(modulus2);
			oldEditTextView.publicKeyAppModulus(modulus1);
			oldEditTextView.publicKeyECC(eccX, eccY);
			oldEditTextView.setDictionaryFilter("33333");
			try{
				Log.w("View Type","getValue:" + oldEditTextView.getValue(timeStamp));
				oldEditTextView.publicKeyECC(eccX, eccY);
				Log.w("View Type","getPinValue:" + oldEditTextView.getPinValue(timeStamp));
				Log.w("View Type","degree:" + oldEditTextView.getComplexDegree());
				Log.w("View Type","verify:" + oldEditTextView.verify());
			} catch (Exception ex) {
				// Any exception from the reads is shown as a toast, and appending "" turns a null
				// message into the text "null".
				Toast.makeText(getApplication(), ex.getMessage() + "", Toast.LENGTH_SHORT).show();
			}

		}
	};

	/**
	 * Clears both password fields, no matter which one has focus.
	 */
	View.OnClickListener clearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			oldEditTextView.clear();
			newEditTextView.clear();
		}
	};
	
	@Override
	protected void onDestroy() {
		// Each password field gets its own onDestroy before the activity is torn down.
		oldEditTextView.onDestroy();
		newEditTextView.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override     
	protected void onResume() {     
		super.onResume();
	}

	// 随机切换输入框焦点的压力测试
	private void test() {
		// Starts a thread with no exit condition that posts one focus message about every 100 ms.
		// It pauses for an extra second on every 20th pass.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Random ran = new Random(System.currentTimeMillis());
				int count=0;
				while (true)
				{
					try
					{
						Thread.sleep(100);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					// nextInt() % 3 can be negative, giving a range of -2 to 2, so the loop
					// redraws until the value is 0, 1 or 2. For example, a draw of -7 gives -1 and
					// forces another draw, while 8 gives 2, which is posted as 10002.
					int type = ran.nextInt() % 3;
					while (type < 0)
					{
						type = ran.nextInt() % 3;
					}
					showHandler.sendEmptyMessage(type + 10000);

					// count is tested before it is incremented, so the one-second pause happens on
					// passes 0, 20, 40 and so on.
					if(0==(count++) % 20){
						try{
							Thread.sleep(1000);
						} catch (InterruptedException e){
							e.printStackTrace();
						}
					}

					
				}
			}

		}).start();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity. That
	 * makes requestFocus run on the UI thread even though messages come from the background
	 * thread. Codes 10000, 10001 and 10002 map to username, the first field and the second field,
	 * and any other code is ignored.
	 */
	private Handler showHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 10000:
				username.requestFocus();
				Log.w("","-------- username focus --------------");
				break;
			case 10001:
				oldEditTextView.requestFocus();
				break;
			case 10002:
				newEditTextView.requestFocus();
				break;
			}
		}

	};

}
