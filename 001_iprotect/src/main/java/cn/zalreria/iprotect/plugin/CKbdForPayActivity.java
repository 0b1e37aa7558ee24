/*
 * Shows a payment confirmation screen with a password keyboard that a native object handles and
 * four OpenGL surfaces draw. The order details come from a JSON string in the launching intent.
 * onCreate first creates the native object and the main key surface, then applies the order
 * details and keyboard parameters, then adds the pop-up and input surfaces and the close and
 * switch buttons. Each touch on the key surface goes to the native object, and its return code
 * decides whether to verify the password, show a notice or broadcast an update tagged with the
 * keyboard handle. activity_flag makes the close broadcasts, surface close and finish run at most
 * once across the confirm key, the back key and a broadcast close command.
 */
package cn.zalreria.iprotect.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

public class CKbdForPayActivity extends Activity {

	/**
	 * ACT_FINISH is Activity.RESULT_OK, so a screen that ends without a result
	 * (RESULT_CANCELED) never reads as a finished transaction.
	 */
	public static final int ACT_FINISH = RESULT_OK; // 交易完成
	/**
	 * Result set by the close button and the back key.
	 */
	public static final int ACT_CANCEL = 3; // 交易取消
	/**
	 * Result set by the bank switch button; the caller decides what switching means.
	 */
	public static final int ACT_SWITH = 110; // 切换账号

	/**
	 * Base action only; onStart and the receiver append "_" plus the keyboard handle, so a handle
	 * of 7 listens on "CKBD.ACTION_EDIT.HANDLE_7" and ignores commands meant for other keyboards.
	 */
	private String CKBD_RECEIVED = "CKBD.ACTION_EDIT.HANDLE";
	/**
	 * Outgoing update action, suffixed with the handle in the same way by sendUpdateInfo.
	 */
	private String CET_RECEIVED = "CET.ACTION_EDIT.HANDLE";
	/**
	 * Flags for sendUpdateInfo; any other value is reported as UpdateInfo.
	 */
	private final short CKBD_ACTIVITY_CLOSE = 1;
	private final short CKBD_ACTIVITY_OPEN = 2;
	/**
	 * Created in payKeyboardInit, registered in onStart and unregistered in onDestroy.
	 */
	private CKbdReceiver commandReceiver;

	/**
	 * Created in payKeyboardInit before anything else uses it; every renderer, listener and
	 * broadcast below dereferences it.
	 */
	private CKbdJniLib ckbd; // JNI类接口
	private GLSurfaceView kbdInputView; // 软键盘输入区类渲染器
	private GLSurfaceView kbdPopTopView; // 软键盘按下和弹出类渲染器
	private GLSurfaceView kbdPopView;
	private GLSurfaceView kbdView; // 软键盘渲染器
	/**
	 * True while the screen is open; whichever close path runs first clears it.
	 */
	private boolean activity_flag = true; // 软键盘是否弹出标识
	private Vibrator vibrator; // 震动器
	/**
	 * May be set from keyParam, but the kbdVibrator extra read at the end of keyboardAttrsInit
	 * always overwrites it, and a missing extra gives false.
	 */
	private boolean vibrator_flag; // 是否开启震动
	private int phoneWidth, phoneHeight; // 屏幕宽度高度
	/**
	 * 40% of the screen height; it also sizes the pop layers (a quarter of it) and the input
	 * surface (a sixth of it).
	 */
	private int kbdHeight; // 弹出软键盘高度
	private int kbdWidth;// 弹出软键盘宽度
	private Context ckbdContext;
	/**
	 * Filled from the native object; index 0 is shown while a debugger is attached and index 1 for
	 * touch code 524289.
	 */
	private String[] messages;

	// 覆盖 Android 生命周期事件
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (android.os.Build.VERSION.SDK_INT > 10) {
			// FLAG_SECURE keeps the password screen out of screenshots and non-secure displays; it
			// is only added above API 10.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		ckbdContext = getApplicationContext();
		// The layout is looked up by name, so the id is resolved at run time rather than from the
		// R class.
		super.setContentView(getResources().getIdentifier(
				"activity_ckbd_for_pay", "layout", this.getPackageName()));
		// Order matters: this call creates ckbd and kbdHeight, which keyboardAttrsInit configures
		// and payMiddleInfoInit uses for its sizes.
		payKeyboardInit();
		keyboardAttrsInit();
		payMiddleInfoInit();
	}

	/**
	 * Maps a case-insensitive key to a native setter. Numeric values pass through Integer.parseInt
	 * and are then narrowed to short, so "70000" becomes 4464. A non-numeric value throws, and the
	 * caller's catch then drops every key not yet applied. Unknown keys are ignored, and
	 * KEYBOARD_INPUT_VIEW and KEYBOARD_MASK_CHAR are matched but change nothing.
	 */
	private void setKeyBoardProperty(String attrKey, Object attrValue) {
		final String KEYBOARD_TYPE = "KEYBOARD_TYPE";
		final String KEYBOARD_STYLE = "KEYBOARD_STYLE";
		final String KEYBOARD_INPUT_VIEW = "KEYBOARD_INPUT_VIEW";
		final String KEYBOARD_MODE = "KEYBOARD_MODE";
		final String KEYBOARD_MASK_CHAR = "KEYBOARD_MASK_CHAR";
		final String KEYBOARD_ACCEPTS = "KEYBOARD_ACCEPTS";
		final String KEYBOARD_MINLENGTH = "KEYBOARD_MINLENGTH";
		final String KEYBOARD_MAXLENGTH = "KEYBOARD_MAXLENGTH";
		final String KEYBOARD_KEY_RANDOM = "KEYBOARD_KEY_RANDOM";
		final String KEYBOARD_KEY_RANDOM_TYPE = "KEYBOARD_KEY_RANDOM_TYPE";
		final String KEYBOARD_VIBRATOR = "KEYBOARD_VIBRATOR";

		if (attrKey.equalsIgnoreCase(KEYBOARD_TYPE)) {
			ckbd.setKbdType((short) (Integer.parseInt(attrValue.toString())));
		} else if (attrKey.equalsIgnoreCase(KEYBOARD_STYLE)) {
			ckbd.setKbdStyle((short) (Integer.parseInt(attrValue.toString())));
		} else if (attrKey.equalsIgnoreCase(KEYBOARD_INPUT_VIEW)) {

		} else if (attrKey.equalsIgnoreCase(KEYBOARD_MASK_CHAR)) {

		} else if (attrKey.equalsIgnoreCase(KEYBOARD_MODE)) {
			ckbd.setKbdMode((short) (Integer.parseInt(attrValue.toString())));
		} else if (attrKey.equalsIgnoreCase(KEYBOARD_ACCEPTS)) { // accepts
			ckbd.setAccepts(attrValue.toString());
		} else if (attrKey.equalsIgnoreCase(KEYBOARD_MINLENGTH)) { // 最小长度
			ckbd.setMinLength((short) (Integer.parseInt(attrValue.toString())));
		} else if (attrKey.equalsIgnoreCase(KEYBOARD_MAXLENGTH)) { // 最大长度
			ckbd.setMaxLength((short) (Integer.parseInt(attrValue.toString())));
		} else if (attrKey.equalsIgnoreCase(KEYBOARD_KEY_RANDOM)) { // 是否随机
			// parseBoolean is true only for "true" in any case; every other string gives false.
			ckbd.setKbdRandom(Boolean.parseBoolean(attrValue.toString()));
		} else if (attrKey.equalsIgnoreCase(KEYBOARD_KEY_RANDOM_TYPE)) {
			// Unlike the other numeric keys, parseShort throws on out-of-range values instead of
			// wrapping.
			ckbd.setKbdRandomType(Short
					.parseShort(attrValue.toString()));
		} else if (attrKey.equalsIgnoreCase(KEYBOARD_VIBRATOR)) {
			vibrator_flag = Boolean.parseBoolean(attrValue.toString());
		}

	}

	// 初始布局
	private void keyboardAttrsInit() {
		// Any exception here, such as a missing field, is swallowed and ends the block, so views
		// already changed keep their new state and the rest stay as the layout defines them.
		try { // 设置订单信息
			JSONObject payInfo = new JSONObject(getIntent().getStringExtra(
					"payInfo"));

			View divPin = findViewById(getResources().getIdentifier(
					"layout_payee_trans", "id", getPackageName()));
			View divBill = findViewById(getResources().getIdentifier(
					"layout_payee_pay", "id", getPackageName()));
			View divLoad = findViewById(getResources().getIdentifier(
					"layout_payee_load", "id", this.getPackageName()));
			View divPrice = findViewById(getResources().getIdentifier(
					"layout_payee_cost", "id", this.getPackageName()));
			View divInfo = findViewById(getResources().getIdentifier(
					"layout_payee_info", "id", this.getPackageName()));

			String price = payInfo.getString("TransPrice");
			TextView priceV = (TextView) findViewById(getResources()
					.getIdentifier("trans_price", "id", this.getPackageName()));
			priceV.setText(price);

			String AcNO = payInfo.getString("PayeeAcNo");
			// Keeps the last four characters, so "6222001234" shows "1234"; a shorter number
			// throws and skips all the remaining setup in this block.
			String AcNO_Tail = AcNO.substring(AcNO.length() - 4);
			String PayeeType = payInfo.getString("PayeeType");

			// "2" shows only the load section, "0" the transfer section, and any other value falls
			// to the bill section.
			if (PayeeType.equals("2")) { // 圈存
				divBill.setVisibility(View.GONE);
				divPin.setVisibility(View.GONE);
				divPrice.setVisibility(View.GONE);
				divInfo.setVisibility(View.GONE);
				divLoad.setVisibility(View.VISIBLE);
				TextView AcNoTailView = (TextView) findViewById(getResources()
						.getIdentifier("payee_load_acno_tail", "id",
								this.getPackageName()));
				AcNoTailView.setText(AcNO_Tail);
			} else {
				divLoad.setVisibility(View.GONE);
				TextView AcNoTailView = (TextView) findViewById(getResources()
						.getIdentifier("payee_acno_tail", "id",
								this.getPackageName()));
				AcNoTailView.setText(AcNO_Tail);
				String BankName = payInfo.getString("BankName");
				TextView bankNameView = (TextView) findViewById(getResources()
						.getIdentifier("payee_bank_name", "id",
								this.getPackageName()));
				bankNameView.setText(BankName);
				String PayeeName = payInfo.getString("PayeeName");
				if (PayeeType.equals("0")) { // 转账
					// The transfer layout also fills the payee cost from PayeeCost.
					divPin.setVisibility(View.VISIBLE);
					divBill.setVisibility(View.GONE);
					String PayeeCost = payInfo.getString("PayeeCost");
					TextView nameView = (TextView) findViewById(getResources()
							.getIdentifier("payee_name_trans", "id",
									this.getPackageName()));
					nameView.setText(PayeeName);
					TextView payeeCostView = (TextView) findViewById(getResources()
							.getIdentifier("payee_cost", "id",
									this.getPackageName()));
					payeeCostView.setText(PayeeCost);
				} else { // 缴费
					// The bill layout hides the price section too and shows only the payee name.
					divBill.setVisibility(View.VISIBLE);
					divPin.setVisibility(View.GONE);
					divPrice.setVisibility(View.GONE);
					TextView nameView = (TextView) findViewById(getResources()
							.getIdentifier("payee_name_pay", "id",
									this.getPackageName()));
					nameView.setText(PayeeName);
				}
			}
		} catch (Exception e) {
		}

		// Applies each keyParam entry in the iteration order of keys(); an exception stops the
		// loop and leaves later keys unapplied.
		try {
			JSONObject kbdParam = new JSONObject(getIntent().getStringExtra(
					"keyParam"));
			Iterator<String> it = kbdParam.keys(); // 声明迭代器
			while (it.hasNext()) {
				String attrKey = it.next();
				// getString coerces JSON numbers and booleans to strings, so either form is
				// accepted.
				String attrValue = kbdParam.getString(attrKey);
				setKeyBoardProperty(attrKey, attrValue);
			}
		} catch (Exception e) {
		}
		Bundle kbdParameter = getIntent().getExtras();
		vibrator_flag = kbdParameter.getBoolean("kbdVibrator");
	}

	private void payKeyboardInit() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		phoneWidth = metric.widthPixels;
		phoneHeight = metric.heightPixels;
		kbdWidth = phoneWidth;
		// 40% of the height, so 1920 pixels gives 768.
		kbdHeight = Float.valueOf(phoneHeight * 4.f / 10.f).intValue();
		RelativeLayout kbdLayout = (RelativeLayout) findViewById(this
				.getResources().getIdentifier("layout_ckbd_for_pay", "id",
						this.getPackageName()));
		kbdLayout.setBackgroundColor(Color.TRANSPARENT);
		// The native keyboard is created here; getStringMessages is called right after, on the
		// same object.
		ckbd = new CKbdJniLib("KeyboardID4");
		ckbd.setFinishMode((short) 1);
		messages = ckbd.getStringMessages();
		kbdView = new GLSurfaceView(this);
		// The null background keeps a drawable from covering the GL surface.
		kbdView.setBackgroundDrawable(null);
		kbdView.setRenderer(kbdRenderer);
		kbdView.setOnTouchListener(kbdViewListener);
		kbdLayout.setGravity(RelativeLayout.CENTER_HORIZONTAL);
		kbdLayout.addView(kbdView, kbdWidth, kbdHeight);
		// The receiver is only created here; it starts listening in onStart.
		commandReceiver = new CKbdReceiver();
	}

	private void payMiddleInfoInit() {
		View PayInfoClose = findViewById(this
				.getResources().getIdentifier("pay_info_close", "id",
						this.getPackageName()));
		PayInfoClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Unlike the back key, this button sends no close broadcasts and does not call
				// setSurfaceClose.
				setResult(ACT_CANCEL);
				finish();
			}
		});
		View BankSwitch = findViewById(this
				.getResources().getIdentifier("pay_bank_switch", "id",
						this.getPackageName()));
		BankSwitch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(ACT_SWITH);
				finish();
			}
		});
		// popLp sizes both pop layers at a quarter of kbdHeight; its height is reassigned before
		// it is reused for the input surface.
		FrameLayout.LayoutParams popLp;
		RelativeLayout kbdLayout = (RelativeLayout) findViewById(this
				.getResources().getIdentifier("layout_ckbd", "id",
						this.getPackageName()));
		kbdLayout.setBackgroundColor(Color.TRANSPARENT);
		kbdPopView = new GLSurfaceView(this);
		kbdPopView.setZOrderOnTop(true);
		// RGBA 8 bits per channel, a 16-bit depth buffer and no stencil; with the translucent
		// holder format and Z-order on top, the pop layers can draw over the window with
		// transparency.
		kbdPopView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		kbdPopView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		kbdPopView.setRenderer(kbdPopRenderer);
		popLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, kbdHeight/4);
		
		kbdPopTopView = new GLSurfaceView(this);
		kbdPopTopView.setZOrderOnTop(true);
		kbdPopTopView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		kbdPopTopView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		kbdPopTopView.setRenderer(kbdPopTopRenderer); // 将渲染器和view绑定在一起
		
		// 按机型和系统版本决定两个弹出层的叠放顺序
		int buildVersion = android.os.Build.VERSION.SDK_INT;
		// bringToFront moves a view to the end of the child list, so the view added last ends in
		// front. For the first manufacturer, the top layer is in front above API 22 and the pop
		// layer at 22 or lower. For other devices from API 19 the pop layer is in front. For the
		// second manufacturer, or below API 19, the top layer is in front. For example, an API 21
		// device from neither maker takes the middle branch.
		if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
				if (buildVersion > 22) {
					kbdLayout.addView(kbdPopView, popLp); // 将多个控件按照一定的顺序放到ViewGroup中，决定显示的优先级
					kbdPopView.bringToFront(); // 将控件带到最前面
					kbdLayout.addView(kbdPopTopView, popLp);
					kbdPopTopView.bringToFront();
				} else {
					kbdLayout.addView(kbdPopTopView, popLp);
					kbdPopTopView.bringToFront();
					kbdLayout.addView(kbdPopView, popLp); // 将多个控件按照一定的顺序放到ViewGroup中，决定显示的优先级
					kbdPopView.bringToFront(); // 将控件带到最前面
				}
		} else if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER) && buildVersion >= 19) { // 4.4以上
			kbdLayout.addView(kbdPopTopView, popLp);
			kbdPopTopView.bringToFront();
			kbdLayout.addView(kbdPopView, popLp); // 将多个控件按照一定的顺序放到ViewGroup中，决定显示的优先级
			kbdPopView.bringToFront(); // 将控件带到最前面
		}  else { // 三星及其他低版本
			kbdLayout.addView(kbdPopView, popLp); // 将多个控件按照一定的顺序放到ViewGroup中，决定显示的优先级
			kbdPopView.bringToFront(); // 将控件带到最前面
			kbdLayout.addView(kbdPopTopView, popLp);
			kbdPopTopView.bringToFront();			
		}

		RelativeLayout kbdInputLayout = (RelativeLayout) findViewById(this
				.getResources().getIdentifier("layout_pay_info_input", "id",
						this.getPackageName()));
		kbdInputView = new GLSurfaceView(this);
		kbdInputView.setRenderer(kbdInputRenderer); // 关联输入框渲染器
		// A sixth of kbdHeight, so 768 gives 128.
		popLp.height = kbdHeight / 6;
		kbdInputLayout.addView(kbdInputView, popLp);
	}

	private OnTouchListener kbdViewListener = new OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// Only down, up and move go to the native object; other actions, including
			// secondary-pointer ones whose action value carries a pointer index, are still
			// consumed.
			if ((event.getAction() == MotionEvent.ACTION_DOWN)
					|| (event.getAction() == MotionEvent.ACTION_UP)
					|| (event.getAction() == MotionEvent.ACTION_MOVE)) {
				// The return code drives everything below: -1 means no key was hit, 1 means
				// confirm, 524289 shows messages[1], and any value reaching sendUpdateInfo becomes
				// a broadcast.
				int retval = ckbd.touchEvent(event.getAction(), event.getX(),
						event.getY());
				// Touches within 0.1 pixel of the left or top edge reach the native object but get
				// no vibration, verification or update broadcast.
				if (event.getY() < 0.1 || event.getX() < 0.1) {
					return true;
				}
				// This vibrates on ACTION_DOWN only with vibrator_flag on and a key hit.
				if ((vibrator_flag == true && retval != -1)
						&& event.getAction() == MotionEvent.ACTION_DOWN) {
					vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(80);
				}
				if (retval == -1) {
					return true;
				}

				if (retval == 1) { // 点击确认，校验密码
					short rv = ckbd.verify();
					// Both 0 and -4 count as success; -1 means empty, -2 too short, -3 disallowed
					// characters, -5 caught by the dictionary filter, -6 wrong type, and any other
					// code gets the generic retry message.
					if (rv == 0 || rv == -4) {
						if (activity_flag == true) {
							// 发送Broadcast（软键盘关闭）
							sendCloseInfo(2, 0, 0);
							sendUpdateInfo(CKBD_ACTIVITY_CLOSE);
							ckbd.setSurfaceClose();
							// The result must be set before finish for the caller to see a
							// completed transaction.
							setResult(ACT_FINISH); // 关闭支付交易输入界面和软键盘界面
							finish();
							// finish only requests closing, so this line still runs and blocks a
							// second close from the back key or a broadcast.
							activity_flag = false;
							return true;
						}
					} else {
						String verifyMessage = "密码校验异常，请重新输入！";
						if (rv == -1) {
							verifyMessage = "密码为空，请输入支付密码！";
						} else if (rv == -2) {
							verifyMessage = "密码长度小于最小长度，请输入支付密码！";
						} else if (rv == -3) {
							verifyMessage = "密码内容含有不允许的字符，请重新输入！";
						} else if (rv == -5) {
							verifyMessage = "密码内容在字典过滤中，请重新输入！";
						} else if (rv == -6) {
							verifyMessage = "密码类型不匹配，请重新输入！";
						}
						Toast.makeText(CKbdForPayActivity.this, verifyMessage,
								Toast.LENGTH_SHORT).show();
						// A failed check returns false and sends no update broadcast.
						return false;
					}
				} else if (retval == 524289) {
					// Uses the application context, unlike the verify toast, which uses the
					// activity.
					Toast.makeText(ckbdContext, messages[1],
							Toast.LENGTH_SHORT).show();
				}

				// Checked on every forwarded touch that gets this far.
				checkDebugState();
				// The touch code is reused as the flag, so code 1 (confirm after the screen has
				// already closed) reports CloseInfo, code 2 reports OpenInfo and any other code
				// reports UpdateInfo.
				sendUpdateInfo(retval); // 弹出软键盘更新相关遮罩、输入框信息
			}
			// Consuming the down keeps the rest of the gesture, and its up, on the key view.
			return true;
		}
	};

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onStart()

	{
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		// The suffix must match the one senders build from the same handle, or commands never
		// arrive.
		String str_handle = CKBD_RECEIVED + "_" + ckbd.kbd_handle;
		intentFilter.addAction(str_handle);
		// 创建本地广播管理器
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
		localBroadcastManager.registerReceiver(commandReceiver, intentFilter);
	}

	protected void onPause() { // 回调onPause时需要onPause当前的view
		super.onPause();
		// GLSurfaceView needs these calls to pause its render thread; onResume restarts all four
		// surfaces in the same way.
		kbdView.onPause();
		kbdPopView.onPause();
		kbdPopTopView.onPause();
		kbdInputView.onPause();
	}

	public void onDestroy() { // 销毁本地广播接收器（遵守使用完毕，就要及时销毁的准则）
		// Unregisters the receiver registered in onStart on the same LocalBroadcastManager
		// instance.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
		// 持有和Broadcast注册时相同的LocalBroadcastManager实例
		localBroadcastManager.unregisterReceiver(commandReceiver);
		super.onDestroy();
	}

	protected void onResume() { // 恢复sufaceview的渲染工作
		super.onResume();
		kbdView.onResume();
		kbdPopView.onResume();
		kbdPopTopView.onResume();
		kbdInputView.onResume();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes only while activity_flag is true. The method returns true for every key, so
		// no key, including a second back press, reaches the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.activity_flag == true) {
			sendCloseInfo(0, 0, 0);
			sendUpdateInfo(CKBD_ACTIVITY_CLOSE);
			this.activity_flag = false;
			ckbd.setSurfaceClose();
			// Unlike the confirm path, this clears activity_flag before the surface close and sets
			// ACT_CANCEL.
			setResult(ACT_CANCEL);
			this.finish();
		}
		return true;
	}

	/**
	 * Closes only when three checks pass: the action carries this keyboard's handle, the
	 * CKbdHandle extra equals the native handle (a missing extra gives -1), and the command is
	 * "close" while the screen is still open.
	 */
	public class CKbdReceiver extends BroadcastReceiver {
		String closeCommand = "close";
		String command;
		int kbdHandle;

		@Override
		public void onReceive(Context context, Intent intent) {
			String str_handle = CKBD_RECEIVED + "_" + ckbd.kbd_handle;
			if (intent.getAction().equals(str_handle)) {
				kbdHandle = intent.getIntExtra("CKbdHandle", -1);
				if (kbdHandle == ckbd.getNativeHandle()) {
					command = intent.getStringExtra("CKbdCommand");
					if ((command.compareTo(closeCommand) == 0)
							&& activity_flag == true) {
						sendCloseInfo(0, 0, 0);
						sendUpdateInfo(CKBD_ACTIVITY_CLOSE);
						ckbd.setSurfaceClose();
						// No result is set on this path, so the caller gets the default
						// RESULT_CANCELED.
						finish();
						activity_flag = false;
					}
				}
			}
		}
	}

	/**
	 * Reports keyboard state on the handle-suffixed CET action, carrying the handle so listeners
	 * can pick out their keyboard.
	 */
	private void sendUpdateInfo(int flag) {
		Intent intent = new Intent();
		String ckbdhandle = CET_RECEIVED + "_" + ckbd.kbd_handle;
		intent.setAction(ckbdhandle);
		intent.putExtra("CKbdHandle", ckbd.kbd_handle);
		if (flag == CKBD_ACTIVITY_CLOSE) {
			intent.putExtra("CKbdInfo", "CloseInfo");
		} else if (flag == CKBD_ACTIVITY_OPEN) {
			intent.putExtra("CKbdInfo", "OpenInfo");
		} else {
			intent.putExtra("CKbdInfo", "UpdateInfo");
		}
		// 创建本地广播管理器
		LocalBroadcastManager ck = LocalBroadcastManager.getInstance(this);
		ck.sendBroadcast(intent);
	}

	/**
	 * Broadcasts on a fixed action with the keyboard name. The flag is sent as a decimal string,
	 * so 2 becomes "2": the confirm path sends 2, the back key and close command send 0, and every
	 * caller passes 0 for both coordinates.
	 */
	private void sendCloseInfo(int flag, float EventX, float EventY) {
		String receiver_action = "cn.zalreria.iprotect.plugin.ckbd";
		Intent intent = new Intent();
		intent.setAction(receiver_action);
		intent.putExtra("CKbdName", ckbd.kbd_name);
		intent.putExtra("CKbdInfo", "CloseInfo");
		intent.putExtra("CKbdFlag", String.format("%d", flag));
		intent.putExtra("CKbdEventX", EventX);
		intent.putExtra("CKbdEventY", EventY);
		LocalBroadcastManager ck = LocalBroadcastManager.getInstance(this); // 获取本地广播实例
		ck.sendBroadcast(intent);
	}

	/**
	 * Uses the same fixed action as sendCloseInfo but sends only the name and OpenInfo.
	 */
	private void sendOpenInfo() {
		String receiver_action = "cn.zalreria.iprotect.plugin.ckbd";
		Intent intent = new Intent();
		intent.setAction(receiver_action);
		intent.putExtra("CKbdName", ckbd.kbd_name);
		intent.putExtra("CKbdInfo", "OpenInfo");
		LocalBroadcastManager ck = LocalBroadcastManager.getInstance(this);
		ck.sendBroadcast(intent);
	}

	/**
	 * Shows messages[0] whenever a debugger is attached at the moment of a key touch.
	 */
	private void checkDebugState() {
		if (Debug.isDebuggerConnected()) {
			Toast.makeText(ckbdContext, messages[0], Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Runs on the GL thread and passes the main surface's create, resize and draw callbacks to the
	 * native object; resize also passes 1 as a third argument.
	 */
	private GLSurfaceView.Renderer kbdRenderer = new GLSurfaceView.Renderer() {
		// 创建surface时调用
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// 创建surface,键盘部分
			ckbd.setSurfaceCreated();
		}

		// surface状态变化时调用
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// surface尺寸变化
			// 重置键盘窗口
			ckbd.setSurfaceChanged(width, height, 1);
		}

		// 每次重新绘制时调用
		public void onDrawFrame(GL10 gl) {
			// 完成本机重绘

			ckbd.setDrawFrame();

		}
	};

	// Pop信号类
	private GLSurfaceView.Renderer kbdPopRenderer = new GLSurfaceView.Renderer() {

		// 创建surface时调用
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// 创建surface,按键弹出部分
			ckbd.setPopSurfaceCreated();
		}

		// surface状态变化时调用
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// surface尺寸变化
			ckbd.setPopSurfaceChanged(width, height);
		}

		// 每次重新绘制时调用
		public void onDrawFrame(GL10 gl) {
			// 完成本机重绘
			ckbd.setPopDrawFrame(false);
		}
	};

	// PopTop信号类
	private GLSurfaceView.Renderer kbdPopTopRenderer = new GLSurfaceView.Renderer() {

		// 创建surface时调用
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// 创建surface,按键弹出部分
			ckbd.setPopTopSurfaceCreated();
		}

		// surface状态变化时调用
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// surface尺寸变化
			ckbd.setPopTopSurfaceChanged(width, height);
		}

		// 每次重新绘制时调用
		public void onDrawFrame(GL10 gl) {
			// 完成本机重绘
			ckbd.setPopTopDrawFrame();

		}
	};

	// input 信号类
	private GLSurfaceView.Renderer kbdInputRenderer = new GLSurfaceView.Renderer() {

		// 创建surface时调用
		public void onSurfaceCreated(GL10 gl, EGLConfig config) { // 创建surface(键盘输入框背景)
			// The input surface follows the same pattern, passing each callback to the native
			// input-surface methods.
			ckbd.setInputSurfaceCreated();
		}

		// surface状态变化时调用
		public void onSurfaceChanged(GL10 gl, int width, int height) { // surface处于动态变化时
			// 更改键盘输入框状态
			ckbd.setInputSurfaceChanged(width, height);
		}

		// 每次重新绘制时调用
		public void onDrawFrame(GL10 gl) {
			// 更改键盘输入框图片
			ckbd.setInputDrawFrame();
		}
	};
}
