/*
 * Shows a native-drawn soft keyboard in a full-screen activity, with the key area at the bottom
 * and an optional strip above it for key pop-ups and toasts, each painted by CKbdJniLib through
 * its own GLSurfaceView. Options come from Intent extras. Touches on the key view go to the native
 * layer, and its return code decides whether to vibrate, warn, broadcast updates or close. State
 * is reported over LocalBroadcastManager on two channels: an action suffixed with the keyboard
 * handle, and one fixed action tagged with the keyboard name. Every close path checks
 * activity_flag first, and each path that calls finish() also clears it.
 */
package cn.zalreria.iprotect.plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CKbdActivity extends Activity{
	
	private String CKBD_RECEIVED="CKBD.ACTION_EDIT.HANDLE";//接收软键盘事件对应的action值
	private String CET_RECEIVED="CET.ACTION_EDIT.HANDLE";//发送软键盘事件对应的action值
	private final short CKBD_ACTIVITY_CLOSE=1;//关闭CKbdActivity对应的事件值
	private final short CKBD_ACTIVITY_OPEN=2;//打开CKbdActivity对应的事件值
	
	private CKbdReceiver commandReceiver;
	
	
	private RelativeLayout rootLayout;//主布局
	private RelativeLayout topLayout;//多功能区布局
	private RelativeLayout btmLayout;//键盘布局
	
	private final int LAYOUT_ROOT_ID=0x00010001;//主布局ID
	private final int LAYOUT_TOP_ID=0x00010002;//多功能区布局ID
	private final int LAYOUT_BTM_ID=0x00010003;//键盘布局ID
	

	private GLSurfaceView kbdPopView;//键盘显示弹出按键区域
	private GLSurfaceView kbdPopTopView;//键盘显示toast区域
	private GLSurfaceView kbdView;	//键盘显示区域
	private CKbdJniLib ckbd;
	private boolean activity_flag=true;//这个标志位用来当点击软键盘区域以外区域或者点击确认键、返回键后只发送一次关闭消息
	private Vibrator vibrator;//震动器

	
	private boolean vibrator_flag;//震动启动flag
	private boolean pop_flag=true;//弹出显示flag
	
	private short softkbdType;//可以设置键盘的类型
	private short softkbdView;//键盘背景设置
	private short finishMode;//主要应用于一次点击后就关闭软键盘
	
	private int phoneWidth;//手机宽度
	private int phoneHeight;//手机高度
	private int kbdHeight;//键盘高度
	private int kbdWidth;//键盘宽度
	private boolean isZoomOut=false;
	private float zoomOutScaleX=0.66666666f;
	private float zoomOutScaleY=0.66666666f;
	
	private boolean clearWhenOnPause=true;//切换后台时是否清空明文
	
	private int vertical;//键盘布局标志		
	private String[] messages;
	
	private Context ckbdContext;//上下文，用于显示Toast
	
	@Override
	public void onCreate(Bundle savedInstanceState) {//生命周期开始，实现中初始化布局
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, so this runs first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT > 13) {
			// On API 14 and later, FLAG_SECURE keeps the window's content out of screenshots and
			// off non-secure displays.
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		ckbdContext=getApplicationContext();
		// The init order matters. Both compaticityJudge and keyboardAttrsInit can only turn
		// pop_flag off, and keyboardLayoutInit reads it, along with vertical and the keyboard
		// size. multiFuncLayoutInit also needs rootLayout to already exist.
		compaticityJudge();//各种版本兼容性判断
		rootLayoutInit();		//布局初始化
		setContentView(rootLayout);
		keyboardAttrsInit();			//键盘及键盘扩展区域的全局属性初始化
		keyboardLayoutInit();
		multiFuncLayoutInit();
		LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		LayoutParams params1=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// ABOVE resolves against LAYOUT_BTM_ID, which keyboardLayoutInit gave to btmLayout, so the
		// strip sits directly on top of the keys.
		params1.addRule(RelativeLayout.ABOVE,LAYOUT_BTM_ID);
		
		rootLayout.addView(btmLayout,params);
		
		// When pop_flag is false, topLayout is built but never attached.
		if(pop_flag){		
			rootLayout.addView(topLayout,params1);
		}
		rootLayout.setOnTouchListener(rootLayoutListener);//为根布局添加监听事件，当点击软键盘区域以外区域时关闭键盘
		kbdView.setOnTouchListener(kbdViewListener);//为键盘按键请求区域添加调用事件，负责将事件传递到NDK
		setEditTextContent();	//设置EditText显示内容
		
		// The open broadcasts go out last because they read kbd_name and kbd_handle from ckbd,
		// which keyboardLayoutInit created.
		sendOpenInfo();
		sendUpdateInfo(CKBD_ACTIVITY_OPEN);

	}
	
	/*
	 * SurfaceChanged后按递增间隔多次刷新CkbdView（仅SDK 18及以下）
	 * */
	private void refreshCKbdView(){
		// On SDK 18 and lower, a worker thread posts message 10001 to mainHandler at growing gaps.
		// The gap starts at 10 ms and doubles after each post, so posts land near 10, 30, 70, 150
		// and 310 ms. After the fifth post the gap is 320, and the loop ends.
		if (Build.VERSION.SDK_INT > 18){
			return;
		}
		new Thread(new Runnable(){
			public void run(){
				long start_time = System.currentTimeMillis();
				long inteval = 10;
				while(inteval < 300){
					long ct = System.currentTimeMillis();
					// The thread sleeps until the current gap has nearly passed, allowing 5 ms of
					// slack. An interrupted sleep simply rechecks the time.
					if((ct - start_time) < (inteval - 5)){
						try{
							Thread.sleep(inteval);
							continue;
						}catch(InterruptedException e) {}
					}
					inteval *= 2;
					CKbdActivity.this.mainHandler.sendEmptyMessage(10001); 
				}
			}
		}).start();
	}
	
	/*
	 * 各种版本兼容性判断
	 * */
	private void compaticityJudge(){
		String phoneModel=Build.MODEL;//手机型号
		int versionSDK=Build.VERSION.SDK_INT;//安卓版本号
		// The pop area is turned off for one device model on SDK 8 or lower.
		if(phoneModel.equals("meizu_m9")&&versionSDK<=8){
			pop_flag=false;
		}
	}
	/*
	 * 主布局初始化
	 * */
	private void rootLayoutInit(){
		rootLayout=new RelativeLayout(this);
		rootLayout.setId(LAYOUT_ROOT_ID);
		rootLayout.setGravity(Gravity.BOTTOM);
		rootLayout.setBackgroundColor(0x00000000);
	}
	
	/*
	 * 集成到主布局上的监听器
	 * 点击软键盘区域以外的其他区域时关闭软键盘
	 * */
	private OnTouchListener rootLayoutListener=new OnTouchListener(){
		public boolean onTouch(View v,MotionEvent event){
			if(event.getAction()==MotionEvent.ACTION_UP){
				float border;
				if(softkbdView==0){
					// Taps that land at or below the border (larger Y) are treated as keyboard
					// touches and ignored. For a 1920 px high screen with kbdHeight 768,
					// kbdHeight/4 uses integer division and gives 192. The border is then
					// 1920-768-57.6=1094.4 when softkbdView is 0, and 902.4 otherwise.
					border=phoneHeight-kbdHeight-kbdHeight/4*0.3f;
				}else {
					border=phoneHeight-kbdHeight-kbdHeight/4*1.3f;
				}
				if(event.getY()>border)
					return true;
				if(activity_flag){
					ckbd.setSurfaceClose();//关闭键盘前，先关闭GLSurfaceView
					finish();
					// Flag 1 is the only close flag that carries the touch coordinates. The
					// broadcasts still go out after finish(), because finish() does not return
					// early.
					sendCloseInfo(1,event.getX(),event.getY());
					sendUpdateInfo(CKBD_ACTIVITY_CLOSE);
					activity_flag=false;
				}
			}
			return true;
		}
	};
	
	/*
	 * 集成到按键键区域的监听器，为OpenGL键盘View所设置的事件监听器，
	 * 与ndk层合作，负责处理按键事件
	 * */
	private OnTouchListener kbdViewListener=new OnTouchListener(){
		public boolean onTouch(View v,MotionEvent event){
			if(event.getAction()==MotionEvent.ACTION_DOWN||event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_MOVE){
				// The native layer gets every down, move and up event. Its return value drives the
				// branches below.
				int retval=ckbd.touchEvent(event.getAction(), event.getX(), event.getY());
				// Events within 0.1 px of the top or left edge reach the native layer, but then
				// skip vibration, broadcasts and warnings.
				if(event.getY()<0.1||event.getX()<0.1)
					return true;
				if((vibrator_flag&&retval!=-1)&&event.getAction()==MotionEvent.ACTION_DOWN){
					vibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(60);
				}
				// A -1 result sends a per-handle update only when the plaintext is empty.
				// Otherwise it returns silently.
				if(retval==-1){
					if(ckbd.getPlaitextLen()==0){
						sendUpdateInfo(retval);
						
					}
					return true;
				}
				else if(retval==1&&activity_flag){//确认键按下时，关闭软键盘，并写入
					
					sendCloseInfo(2,0,0);
					sendUpdateInfo(CKBD_ACTIVITY_CLOSE);
					if(finishMode==0){//如果是click后关闭键盘模式
						ckbd.setSurfaceClose();//关闭键盘前，先关闭GLSurfaceView
						finish();
						activity_flag=false;
						return true;
					}
				}else if(retval==2&&activity_flag){//返回键按下时，关闭软键盘，并写入
					
					sendCloseInfo(3,0,0);
					sendUpdateInfo(CKBD_ACTIVITY_CLOSE);
					if(finishMode==0){//如果是click后关闭键盘模式
						ckbd.setSurfaceClose();//关闭键盘前，先关闭GLSurfaceView
						finish();
						activity_flag=false;
						return true;
					}
				}
				
				if(retval==524289){//如果是超出长度
					// messages comes from the native getStringMessages. Index 1 is shown for this
					// code, and index 0 is the debugger warning.
					Toast.makeText(ckbdContext, messages[1], 0).show();
				}
				
				checkDebugState();
				// retval goes through sendUpdateInfo's mapping, so 1 becomes CloseInfo, 2 becomes
				// OpenInfo, and any other value becomes UpdateInfo.
				sendUpdateInfo(retval);
				sendUpdateInfo();
			}
			setEditTextContent();
			// Consuming the down keeps the rest of the gesture, and its up, on the key view.
			return true;
		}
	};
	
	/*
	 * 设置键盘及键盘扩展区域的全局属性
	 * */
	private void keyboardAttrsInit(){
		Bundle bundle=getIntent().getExtras();
		
		// Missing keys take Bundle defaults (false, 0 or 0f). The zoom scales are always
		// overwritten here, so the field initializers never take effect.
		vibrator_flag=bundle.getBoolean("kbdVibrator");
		softkbdView=bundle.getShort("softkbdView");
		softkbdType=bundle.getShort("softkbdType");
		finishMode=bundle.getShort("finishMode");
		boolean popMode=bundle.getBoolean("popMode");
		if(popMode==false)
			pop_flag=false;
		isZoomOut=bundle.getBoolean("isZoomOut");
		zoomOutScaleX=bundle.getFloat("zoomOutScaleX");
		zoomOutScaleY=bundle.getFloat("zoomOutScaleY");
		clearWhenOnPause=bundle.getBoolean("clearWhenOnPause");
		
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		phoneWidth=dm.widthPixels;
		phoneHeight=dm.heightPixels;
		kbdWidth=phoneWidth;
		// The keyboard is 40% of the screen height in portrait and 50% in landscape. Zoom applies
		// only in landscape. For example, a 1920x1080 screen with 0.66666666 scales gives 540→359
		// high and 1920→1279 wide after truncation.
		if(phoneWidth<phoneHeight){
			vertical=1;
			kbdHeight=Float.valueOf(phoneHeight*4f/10f).intValue();
		}else{
			vertical=0;
			kbdHeight=Float.valueOf(phoneHeight*4f/8f).intValue();
			if(isZoomOut){
				kbdHeight=(int) (kbdHeight*zoomOutScaleY);
				kbdWidth=(int) (kbdWidth*zoomOutScaleX);
			}
		}
	}
	
	/*
	 * 添加功能区布局属性
	 * */
	private void multiFuncLayoutInit(){
		topLayout=new RelativeLayout(this);
		topLayout.setId(LAYOUT_TOP_ID);
		if(softkbdView==0)
			topLayout.setBackgroundColor(0x00000000);//默认透明
		
		FrameLayout multiLayout=new FrameLayout(this);
		// The strip is a quarter of the keyboard height, the same band that rootLayoutListener's
		// border treats as part of the keyboard.
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, kbdHeight/4);
		topLayout.addView(multiLayout,params);
	
		if(softkbdView==0&&softkbdType==0){//设置输入框背景
			LinearLayout mEditText=new LinearLayout(this);			
			mEditText.setBackgroundColor(Color.rgb(212, 215, 218));//输入框背景色默认灰色
			// The grey bar is kbdHeight/50 tall in portrait (768→15 px) and kbdHeight/32 in
			// landscape.
			int deckHeight=kbdHeight/50;
			if(vertical==0){
				deckHeight=kbdHeight/32;
			}
			LayoutParams deckParams=new LayoutParams(LayoutParams.MATCH_PARENT,deckHeight);
			deckParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			RelativeLayout layout=new RelativeLayout(this);
			layout.addView(mEditText,deckParams);			
			multiLayout.addView(layout);
		}
		
		if(softkbdView==0)
			rootLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		else
			rootLayout.setBackgroundColor(Color.argb(120, 0, 0, 0));
		//添加键盘弹出显示的OpenGL显示区域
		kbdPopView=new GLSurfaceView(this);
		if(softkbdView==0){
			// A translucent RGBA8888 surface lets the screen behind show through the pop area when
			// softkbdView is 0.
			kbdPopView.setEGLConfigChooser(8, 8, 8, 8, 16, 0); 
			kbdPopView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		kbdPopView.setRenderer(kbdPopRenderer);
		FrameLayout.LayoutParams params2=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		multiLayout.addView(kbdPopView,params2);
		
		//添加键盘toast显示的OpenGL显示区域
		kbdPopTopView=new GLSurfaceView(this);
		// setZOrderOnTop puts this surface above the window. Together with the translucent format,
		// this keeps toasts visible over the pop view that fills the same frame.
		kbdPopTopView.setZOrderOnTop(true);
		kbdPopTopView.setEGLConfigChooser(8, 8, 8, 8, 16, 0); 
		kbdPopTopView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		kbdPopTopView.setRenderer(kbdPopTopRenderer);
		kbdPopTopView.bringToFront();
		multiLayout.addView(kbdPopTopView,params2);
		kbdPopTopView.bringToFront();
	}
	
	/*
	 * 添加键盘布局区域，负责键盘本体的显示事务
	 * */
	private void keyboardLayoutInit(){
		btmLayout=new RelativeLayout(this);
		btmLayout.setId(LAYOUT_BTM_ID);
		btmLayout.setBackgroundColor(0x00000000);//设置背景透明
		Bundle bundle=getIntent().getExtras();//初始化CKbdjni相关
		// Every later ckbd call depends on this object, so this method must run before
		// multiFuncLayoutInit, onStart and the renderers.
		ckbd=new CKbdJniLib(bundle.getString("cEditTextName"));//cEditText向键盘报名
		messages=ckbd.getStringMessages();
		ckbd.setPopMode(pop_flag);
		// In landscape, any non-default keyboard type is forced back to type 0.
		if(vertical==0&&softkbdType!=0){//横屏且非默认键盘类型时
			ckbd.setKbdType((short)0);
		}
		//创建键盘按键请求区域的
		kbdView=new GLSurfaceView(this);
		kbdView.setBackgroundDrawable(null);
		kbdView.setRenderer(kbdRenderer);
		btmLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// The key view has a fixed size of kbdWidth by kbdHeight and is centred horizontally,
		// which matters when zoom makes it narrower than the screen.
		btmLayout.addView(kbdView, kbdWidth, kbdHeight);
		commandReceiver=new CKbdReceiver();
		
	}
	
	/*
	 * 当横竖屏转化的时候会自动调用的函数，主要是更改键盘的尺寸，达到适配
	 * */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm=new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		phoneWidth=dm.widthPixels;
		phoneHeight=dm.heightPixels;
		// Unlike keyboardAttrsInit, this uses the full screen width and does not apply the zoom
		// scales. In landscape it always dims the background and shows topLayout.
		if(phoneWidth<phoneHeight){
			vertical=1;//竖屏
			 kbdHeight=Float.valueOf(phoneHeight*4f/10f).intValue();
			if(softkbdView==0){
				rootLayout.setBackgroundColor(Color.argb(10, 0, 0, 0));
			}
			else{
				rootLayout.setBackgroundColor(Color.argb(120, 0, 0, 0));
			}
		}else{
			vertical=0;//横屏
			topLayout.setVisibility(View.VISIBLE);
			rootLayout.setBackgroundColor(Color.argb(120, 0, 0, 0));
			 kbdHeight=Float.valueOf(phoneHeight*4f/8f).intValue();
		}
		// This is a RelativeLayout LayoutParams because kbdView's parent is btmLayout.
		LayoutParams lp = new LayoutParams(phoneWidth, kbdHeight);						
		kbdView.setLayoutParams(lp);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		//注册指令接收事件
		IntentFilter filter=new IntentFilter();
		// The receiver listens only on the action suffixed with this keyboard's handle. It is
		// unregistered in onDestroy, not in onStop.
		String receiverHandle=CKBD_RECEIVED+"_"+ckbd.kbd_handle;
		filter.addAction(receiverHandle);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(commandReceiver, filter);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// GLSurfaceView needs onPause/onResume forwarded to pause and restart its render thread.
		// Only the key view is forwarded here.
		kbdView.onPause();
	}
	@Override
	protected void onStop(){
		super.onStop();
		// Leaving the app clears the native plaintext and sends a per-handle update (0 maps to
		// UpdateInfo). Simply covering the keyboard with another activity of the same app does
		// not.
		if(isApplicationBackground(getApplicationContext())&&clearWhenOnPause){
			ckbd.clearPlaintext();
			sendUpdateInfo(0);
		}
	}
	
	@Override
	public void onDestroy(){
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(commandReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		kbdView.onResume();
	}

	public static boolean isApplicationBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
		   List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();  
		   // The first process entry whose name matches the package decides the result: any
		   // importance other than foreground counts as background. If no entry matches, the
		   // result is false.
		   for (RunningAppProcessInfo process : processes) {  
		      if (process.processName.equals(context.getPackageName())) {  
		         if (process.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
		            return true;  
		         }else{  
		            return false;  
		         }  
		      }  
		   }  
		   return false;  
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back closes the keyboard with flag 0. Returning true consumes every key, including Back
		// after the keyboard has closed.
		if(keyCode==KeyEvent.KEYCODE_BACK&&activity_flag){
			sendCloseInfo(0,0,0);
			sendUpdateInfo(CKBD_ACTIVITY_CLOSE);
			activity_flag=false;
			ckbd.setSurfaceClose();//关闭键盘前，先关闭GLSurfaceView
			finish();
		}
		return true;
	}
	
	
	private void checkDebugState(){
		// This check runs on each key event that gets past the early returns.
		if(Debug.isDebuggerConnected())
			Toast.makeText(ckbdContext, messages[0], 0).show();
	}
	
	private void setEditTextContent(){				//设置EditText显示文本
		for(int i=0;i<ckbd.getPlaitextLen();i++){
		}
	}
	
	
	
	private GLSurfaceView.Renderer kbdRenderer=new GLSurfaceView.Renderer(){

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// The renderer callbacks run on the GL thread and only forward to native code.
			ckbd.setSurfaceCreated();		
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// The current orientation goes to native code, and then the delayed redraws are
			// scheduled.
			ckbd.setSurfaceChanged(width, height, vertical);
			refreshCKbdView();
		}

		public void onDrawFrame(GL10 gl) {
			ckbd.setDrawFrame();
		}
		
	};
	
	private GLSurfaceView.Renderer kbdPopRenderer=new GLSurfaceView.Renderer(){

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			ckbd.setPopSurfaceCreated();		
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			ckbd.setPopSurfaceChanged(width, height);
		}

		public void onDrawFrame(GL10 gl) {
			// The native pop drawing gets true whenever a non-default background is set.
			if(softkbdView==0)
				ckbd.setPopDrawFrame(false);
			else
				ckbd.setPopDrawFrame(true);
			
		}
		
	};
	
	private GLSurfaceView.Renderer kbdPopTopRenderer=new GLSurfaceView.Renderer(){

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			ckbd.setPopTopSurfaceCreated();		
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			ckbd.setPopTopSurfaceChanged(width, height);
		}

		public void onDrawFrame(GL10 gl) {
			ckbd.setPopTopDrawFrame();
		}
		
	};

	public class CKbdReceiver extends BroadcastReceiver
	{
		int kbdHandle;
		String command;
		String closeCommand="close";
		
		@Override 
		public void onReceive(Context context, Intent intent)
		{
			String receiverHandle=CKBD_RECEIVED+"_"+ckbd.kbd_handle;
			if(intent.getAction().equals(receiverHandle)){
				// A missing handle extra reads as -1. It is compared with getNativeHandle(), while
				// the action match uses kbd_handle.
				kbdHandle=intent.getIntExtra("CKbdHandle",-1);
				if(kbdHandle==ckbd.getNativeHandle()){
					command=intent.getStringExtra("CKbdCommand");
					// Only the "close" command is handled. It closes with flag 0, the same as
					// Back.
					if(command.compareTo(closeCommand)==0&&activity_flag){
						sendCloseInfo(0,0,0);
						sendUpdateInfo(CKBD_ACTIVITY_CLOSE);
						ckbd.setSurfaceClose();//关闭键盘前，先关闭GLSurfaceView
						finish();
						activity_flag=false;
					}
				}
			}
		}
	}
	
	private void sendUpdateInfo(int flag){
		Intent intent=new Intent();
		String receiverHandle=CET_RECEIVED+"_"+ckbd.kbd_handle;
		intent.setAction(receiverHandle);
		intent.putExtra("CKbdHandle", ckbd.kbd_handle);
		// The per-handle channel maps 1 to CloseInfo, 2 to OpenInfo and anything else to
		// UpdateInfo, so -1, 0 and 524289 all become UpdateInfo.
		if(flag==CKBD_ACTIVITY_CLOSE){
			intent.putExtra("CKbdInfo", "CloseInfo");
		}
		else if(flag==CKBD_ACTIVITY_OPEN){
			intent.putExtra("CKbdInfo", "OpenInfo");
		}
		else
		intent.putExtra("CKbdInfo", "UpdateInfo");
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.sendBroadcast(intent);
	}
	
	private void sendUpdateInfo(){
		String receiver_action="cn.zalreria.iprotect.plugin.ckbd";
		Intent intent=new Intent();
		intent.setAction(receiver_action);
		intent.putExtra("CKbdName", ckbd.kbd_name);
		intent.putExtra("CKbdInfo", "UpdateInfo");
		// The fixed-action update always reports flag "0".
		intent.putExtra("CKbdFlag",String.format("%d", 0));
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.sendBroadcast(intent);
	}
	
	private void sendCloseInfo(int flag,float x,float y){
		String receiver_action="cn.zalreria.iprotect.plugin.ckbd";
		Intent intent=new Intent();
		intent.setAction(receiver_action);
		intent.putExtra("CKbdName", ckbd.kbd_name);
		intent.putExtra("CKbdInfo", "CloseInfo");
		// The flag is sent as a decimal string: 0 for Back or a close command, 1 for an outside
		// tap, 2 for the confirm key and 3 for the return key.
		intent.putExtra("CKbdFlag",String.format("%d", flag));
		intent.putExtra("CKbdEventX",x);
		intent.putExtra("CKbdEventY",y);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.sendBroadcast(intent);
	}

	private void sendOpenInfo(){
		String receiver_action="cn.zalreria.iprotect.plugin.ckbd";
		Intent intent=new Intent();
		intent.setAction(receiver_action);
		intent.putExtra("CKbdName", ckbd.kbd_name);
		intent.putExtra("CKbdInfo", "OpenInfo");
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.sendBroadcast(intent);
		Log.e("CKbdActivity","CKbdActivity:"+ckbd.kbd_name);
		Log.e("CKbdActivity","CKbdActivity: OpenInfo");
	}
	
	
	/**
	 * The Handler is built during activity construction on the main thread, so it is bound to the
	 * main looper. That lets invalidate() run on the UI thread even when message 10001 is posted
	 * from the refresh thread.
	 */
	Handler mainHandler=new Handler(){
		public void handleMessage(Message mg){
			switch(mg.what) {
			case 10001:
				kbdView.invalidate();
				break;
			}
		}
	};
	
	private static Drawable getDrawableFromAssets( Context context, String imageFileName){
	    Drawable result = null;
	    InputStream is = null;
	    AssetManager assetManager = context.getAssets();
	    try {
	        is = assetManager.open(imageFileName);
	        // The result is null if the asset cannot be opened or decoded.
	        result = Drawable.createFromStream( is, null);
	        is.close();
	        is = null;
	    } catch( IOException e) {
	        e.printStackTrace();
	    }
	    return result;
	}
	
	
    /** 
     * 根据xml文件的名称和控件的名称来获取控件的ID 
     * @param xmlFile xml文件的名字，不要带后缀 
     * @param xmlName 控件的名称 
     * @return 如果获取失败就返回0，否则返回ID 
     */  
    public int getFileId(String xmlFile,String xmlName){  
        Class<?> drawable = null;    
        // Everything from the first dot on is dropped, so "icon.png" becomes "icon".
        int index=xmlName.indexOf('.');
        if(index>-1)
        	xmlName = xmlName.substring(0, index);
        try {  
        	// Reflection loads the app's generated resource class R$<xmlFile>. For example,
        	// "drawable" resolves to R$drawable.
        	drawable = Class.forName(ckbdContext.getPackageName()+".R$"+xmlFile);

        } catch (ClassNotFoundException e) {  
            e.printStackTrace();  
            return 0;  
        }  
        Field field = null;  
        try {  
        	System.out.println("path:"+ckbdContext.getPackageName()+".R$"+xmlFile);
        	System.out.println("xmlName:"+xmlName);
            field = drawable.getField(xmlName);  
        } catch (SecurityException e) {  
            e.printStackTrace();  
            return 0;  
        } catch (NoSuchFieldException e) {  
            e.printStackTrace();  
            return 0;  
        }  
        try {  
            // The field is static, so the argument passed to get() is ignored. Its int value is
            // read back through toString and parseInt.
            return Integer.parseInt(field.get(field.getName()).toString());  
        } catch (NumberFormatException e) {  
            e.printStackTrace();  
            return 0;  
        } catch (IllegalArgumentException e) {  
            e.printStackTrace();  
            return 0;  
        } catch (IllegalAccessException e) {  
            e.printStackTrace();  
            return 0;  
        }  
    }  

}
