/*
 * Shows a full-screen, mostly transparent keyboard screen whose keys are drawn and hit-tested by
 * the native CKbdJniLib object through three GLSurfaceViews: the keyboard at the bottom and two
 * stacked pop-up views above it. Launch options come from the Intent extras and are pushed into
 * the native object once it is built in keyboardLayoutInit. Touches on the keyboard go to
 * ckbd.touchEvent, and its return code decides whether the device vibrates, whether a toast
 * appears and whether the screen closes. The screen reports its state through local broadcasts
 * keyed by ckbd.kbd_handle, and it listens for a matching "close" command. The activity_flag field
 * makes sure the close work (surface teardown, finish and the close broadcasts) happens at most
 * once, whichever path triggers it.
 */
package cn.zalreria.iprotect.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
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
import android.widget.Toast;

import cn.zalreria.iprotect.plugin.CKbdJniLib;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CKbdForPayActivity4 extends Activity {

    /**
     * The action names get "_" plus ckbd.kbd_handle appended, so each keyboard instance sends and
     * receives only its own broadcasts.
     */
    private String CKBD_RECEIVED = "CKBD.ACTION_EDIT.HANDLE";
    private String CET_RECEIVED  = "CET.ACTION_EDIT.HANDLE";

    /**
     * Passed to sendUpdateInfo, these values choose the "CloseInfo" or "OpenInfo" label, and they
     * also go out as the CKbdFlag of sendCloseInfo.
     */
    private final short CKBD_ACTIVITY_CLOSE = 1; // keyboard close
    private final short CKBD_ACTIVITY_OPEN = 2;

    private CKbdReceiver commandReceiver;

    private RelativeLayout rootLayout; // 总布局
    private RelativeLayout topLayout; // 键盘上方的多功能布局
    private RelativeLayout btmLayout; // 底部布局(存放安全键盘)
    private RelativeLayout transLayout; // 透明信息布局
    /**
     * These ids let RelativeLayout rules refer to the layouts, such as topLayout and transLayout
     * being placed ABOVE LAYOUT_BTM_ID.
     */
    private final int LAYOUT_ROOT_ID  = 65537; // 总布局id
    private final int LAYOUT_TOP_ID   = 65538; // topLayout id
    private final int LAYOUT_BTM_ID   = 65539; // btmLayout id
    private final int LAYOUT_TRANS_TITLE_ID = 65540;

    private GLSurfaceView kbdPopTopView;
    private GLSurfaceView kbdPopView;
    private GLSurfaceView kbdView; // 安全键盘

    private CKbdJniLib ckbd;
    /**
     * Stays true until the first close path runs, so later back presses, outside taps or close
     * commands do nothing.
     */
    private boolean activity_flag = true;
    private Vibrator vibrator;
    private boolean vibrator_flag;
    private boolean pop_flag = true;
    private boolean kbdRandom = true;
    private short softkbdType;

    private short softkbdView;
    private short softkbdStype;

    private short finishMode;
    private short minLength;
    private short maxLength;
    private String accepts;


    private int phoneWidth;
    private int phoneHeight;

    /**
     * Derived from the screen height in keyboardAttrsInit and onConfigurationChanged, and used for
     * the view size, the pop strip height and the outside-tap border.
     */
    private int kbdHeight;
    private int kbdWidth;
    private int vertical;

    private  String[] messages;

    private Context ckbdContext;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // FLAG_SECURE stops the window content from showing in screenshots and on non-secure
        // displays. It is only added above API 10.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) // API 10
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        ckbdContext = this.getApplicationContext();
        // The order matters: rootLayout must exist for setContentView, the attributes must be read
        // before the layouts that use kbdHeight, vertical and pop_flag, and keyboardLayoutInit
        // creates ckbd and kbdView, which later steps use.
        rootLayoutInit();
        setContentView(rootLayout); //关联到总布局
        keyboardAttrsInit();
        keyboardLayoutInit();
        multiFuncLayoutInit();
        transInfoLayoutInit();

        //rootLayout 中添加 btmLayout, topLayout 和 transLayout
        RelativeLayout.LayoutParams btmParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT); //FILL_PARENT充满父容器，宽度
        btmParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // 位于父容器底部

        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        topParams.addRule(RelativeLayout.ABOVE, LAYOUT_BTM_ID); // 位于LAYOUT_BTM_ID上方

        RelativeLayout.LayoutParams transParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        transParams.addRule(RelativeLayout.ABOVE, LAYOUT_BTM_ID);

        rootLayout.addView(btmLayout, btmParams);
        rootLayout.addView(topLayout, topParams);
        // transLayout is added last, so it is drawn above the other two children.
        rootLayout.addView(transLayout, transParams);

        rootLayout.setOnTouchListener(rootLayoutListener);
        // kbdView only exists after keyboardLayoutInit, so this listener can only be attached at
        // this point.
        kbdView.setOnTouchListener(kbdViewListener);

        setEditTextContent();
        sendOpenInfo();
        // Both the plugin-wide open broadcast and the per-handle open update go out only once
        // ckbd, and with it kbd_handle and kbd_name, exists.
        sendUpdateInfo(CKBD_ACTIVITY_OPEN);
    }

    /**
     * 初始化主布局，只是创建一个容器,背景颜色为透明
     */
    private void rootLayoutInit() {
        rootLayout = new RelativeLayout(this);
        rootLayout.setId(LAYOUT_ROOT_ID);
        rootLayout.setGravity(Gravity.BOTTOM);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
    }


    /**
     * 主布局的监听，点击键盘区域以外时关闭键盘
     */
    private OnTouchListener rootLayoutListener = new OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event){
            // On ACTION_UP, border is the y coordinate above which a tap counts as the keyboard
            // area. Example in portrait with phoneHeight 1920 and kbdHeight 768: kbdHeight / 4 is
            // 192 in integer math, so border = 1920 - 768 - 57.6 = 1094.4 when softkbdView is 0,
            // and 1920 - 768 - 249.6 = 902.4 otherwise.
            if (event.getAction() == MotionEvent.ACTION_UP){
                float border=0;
                if (softkbdView == 0)
                    border = phoneHeight - kbdHeight - (kbdHeight / 4) * 0.3f;
                else
                    border = phoneHeight - kbdHeight - (kbdHeight / 4) * 1.3f;

                // 键盘区域内的点击不处理
                if (event.getY() > border)
                    return true;

                // A tap above the border closes the screen once and reports the tap coordinates
                // with flag 1.
                if (activity_flag) {
                    ckbd.setSurfaceClose(); //销毁OpenGL ES Surface
                    finish();

                    sendCloseInfo(CKBD_ACTIVITY_CLOSE, event.getX(), event.getY());
                    sendUpdateInfo(CKBD_ACTIVITY_CLOSE);
                    activity_flag = false;
                }
                return true;
            }
            // Every action is consumed, so touches on the transparent area never reach anything
            // else.
            return true;
        }
    };


    /**
     * Keyboard键盘的监听
     */
    private OnTouchListener kbdViewListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if ((event.getAction() == MotionEvent.ACTION_DOWN) ||
                    (event.getAction() == MotionEvent.ACTION_UP) ||
                    (event.getAction() == MotionEvent.ACTION_MOVE)) {
                // Down, up and move all go to the native side before any other check, so it sees
                // the event even when the coordinate test below returns early.
                int retval = ckbd.touchEvent(event.getAction(), event.getX(), event.getY());

                //内部关闭事件和touch区域判断
                if(event.getY()<0.1 || event.getX()<0.1){
                    return true;
                }

                // A press vibrates only when kbdVibrator is on and it hits a key.
                if ((vibrator_flag) && (retval != -1)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下
                        // Vibrates for 80 ms on the press only, not on the move or release of the
                        // same touch.
                        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(80); // 设置震动时间为80ms
                    }
                }

                // A return of -1 means no key was hit, so nothing is broadcast.
                if (retval == -1) { //key IS NULL
                    return true;
                } else if (retval == 1) {  //close
                    if (activity_flag) {
                        sendCloseInfo(CKBD_ACTIVITY_OPEN, 0, 0);
                        sendUpdateInfo(CKBD_ACTIVITY_CLOSE);
                        if (finishMode == 0) {
                            activity_flag = false;
                            ckbd.setSurfaceClose();
                            finish();
                            return true;
                        }
                    }
                }
                // The native code returns this value for a case that shows messages[1] as a toast.
                if (retval == 524289) {
                    Toast.makeText(ckbdContext, messages[1], Toast.LENGTH_SHORT).show();
                }

                checkDebugState();

                // Any other return code is forwarded as-is. Values other than 1 and 2 are labelled
                // "UpdateInfo" by sendUpdateInfo.
                sendUpdateInfo(retval);

            }
            setEditTextContent();
            // Consuming the down keeps the rest of the gesture, and its up, on the key view.
            return true;
        }
    };


    /**
     * 获取启动activity传递过来的参数，通过Intent方式
     */
    private void keyboardAttrsInit() {
        // Reads every launch option from the extras. A missing boolean reads as false and a
        // missing short as 0, so an absent popMode turns the pop-ups off and an absent kbdVibrator
        // turns vibration off.
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();

        vibrator_flag = bundle.getBoolean("kbdVibrator");

        softkbdView = (bundle.getShort("softkbdView"));
        softkbdStype = (bundle.getShort("softkbdStype"));
        softkbdType = (bundle.getShort("softkbdType"));
        finishMode = (bundle.getShort("finishMode"));
        boolean popMode = bundle.getBoolean("popMode");
        if (!popMode)
            pop_flag = false;
        softkbdView = 0;

        // Only these four extras have explicit defaults: length 6 to 12, the accepts pattern, and
        // random layout on.
        minLength = bundle.getShort("minLength", (short) 6);
        maxLength = bundle.getShort("maxLength", (short) 12);
        accepts = bundle.getString("accepts", "[:print:]+");
        kbdRandom = bundle.getBoolean("kbdRandom", true);



        // The keyboard always spans the full width. Its height is 4/10 of the screen height in
        // portrait and 4/8 in landscape. For example, 1920 gives (1920 / 10) * 4 = 768 in
        // portrait, and 1080 gives (1080 / 8) * 4 = 540 in landscape.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) this).getWindowManager().getDefaultDisplay().getMetrics(dm);
        phoneWidth = dm.widthPixels;
        phoneHeight = dm.heightPixels;

        kbdWidth = phoneWidth;

        if (phoneWidth < phoneHeight) { //竖屏
            vertical = 1;
            kbdHeight = (phoneHeight / 10) * 4;
        } else { //横屏
            vertical = 0;
            kbdHeight = (phoneHeight / 8) * 4;
        }

    }

    private void transInfoLayoutInit(){
        transLayout = new RelativeLayout(this);

        int transWidth;
        int transHeight;

        // A square box centred in transLayout, three quarters of the screen width wide. For
        // example, a width of 1080 gives 1080 * 15 / 20 = 810.
        transHeight = phoneWidth * 15/20;
        transWidth = transHeight;

        RelativeLayout.LayoutParams transParams = new RelativeLayout.LayoutParams(transWidth, transHeight);
        transParams.addRule(RelativeLayout.CENTER_IN_PARENT);


        RelativeLayout infoLayout = new RelativeLayout(this);
        infoLayout.setBackgroundColor(Color.parseColor("#000000"));

        transLayout.addView(infoLayout, transParams);

        // The white fill uses a RoundRectShape with 18 px corner radii and an inner cutout inset
        // 300 px from each edge, so it draws as a rounded frame.
        float[] outerR = new float[] {18, 18, 18, 18, 18, 18, 18, 18};
        RectF   inset = new RectF(300, 300, 300, 300);
        float[] innerRadii = new float[] {20, 20, 20, 20, 20, 20, 20, 20};
        RoundRectShape rr = new RoundRectShape(outerR, inset, outerR);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(Color.parseColor("#FFFFFF"));
        drawable.getPaint().setStyle(Paint.Style.FILL);
        infoLayout.setBackgroundDrawable(drawable);

        RelativeLayout titleLayout = new RelativeLayout(this);
        transInfoTitleInit(titleLayout);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, 80);
        infoLayout.addView(titleLayout, titleParams);

    }

    private void transInfoTitleInit(RelativeLayout titleLayout){
    }




    /**
     * 多功能布局，放置按键弹出提示的GL视图
     */
    private void multiFuncLayoutInit() {
        // Builds the strip above the keyboard, kbdHeight / 4 tall (192 for a 768 px keyboard),
        // where the native code draws key pop-ups.
        topLayout = new RelativeLayout(this);
        topLayout.setBackgroundColor(Color.TRANSPARENT);  //布局透明
        //指定topLayout 的id。
        topLayout.setId(LAYOUT_TOP_ID);

        FrameLayout multiLayout = new FrameLayout(this);
        FrameLayout.LayoutParams multiParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, kbdHeight / 4);
        topLayout.addView(multiLayout, multiParams);

        // Gives the whole screen a translucent black backdrop with alpha 0x78 behind the
        // transparent layouts.
        rootLayout.setBackgroundColor(Color.argb(0x78, 0, 0, 0)); // 半透明
        kbdPopView = new GLSurfaceView(this);
        // Both pop-up surfaces sit on top of the window, with an 8-bit alpha channel and a
        // translucent format, so only what the native code draws covers the content below.
        kbdPopView.setZOrderOnTop(true);

        kbdPopView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        kbdPopView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        kbdPopView.setRenderer(kbdPopRenderer);

        FrameLayout.LayoutParams kbdPopParams = new FrameLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        multiLayout.addView(kbdPopView, kbdPopParams);

        // The second pop-up view shares the same FrameLayout and size. Because it is added last
        // and brought to front, it draws above kbdPopView.
        kbdPopTopView = new GLSurfaceView(this);
        kbdPopTopView.setZOrderOnTop(true);
        kbdPopTopView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        kbdPopTopView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        kbdPopTopView.setRenderer(kbdPopTopRenderer);
        kbdPopTopView.bringToFront();
        multiLayout.addView(kbdPopTopView, kbdPopParams);
        kbdPopTopView.bringToFront();
    }


    /**
     * keyboard键盘布局.
     */
    private void keyboardLayoutInit() {
        btmLayout = new RelativeLayout(this);
        btmLayout.setId(LAYOUT_BTM_ID); //指定ID
        btmLayout.setBackgroundColor(Color.TRANSPARENT);

        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();

        // The native object is keyed by the cEditTextName extra. Its message strings are loaded
        // here because the touch listener and checkDebugState index messages[0] and messages[1].
        ckbd = new CKbdJniLib(bundle.getString("cEditTextName"));
        messages = ckbd.getStringMessages();

        // pop_flag must already be read by keyboardAttrsInit, which is why that method runs first
        // in onCreate.
        ckbd.setPopMode(pop_flag);

        // In landscape the keyboard type is 0, here and in the settings below.
        if ((vertical == 0) && (softkbdType != 0)) { //横屏时使用类型0
            softkbdType = 0;
            ckbd.setKbdType((short) 0);
        }

        // The keyboard surface is sized to kbdWidth by kbdHeight and centred horizontally in
        // btmLayout.
        kbdView = new GLSurfaceView(this);
        kbdView.setBackgroundDrawable(null);
        kbdView.setRenderer(kbdRenderer);
        btmLayout.setGravity(Gravity.CENTER_HORIZONTAL); ///键盘水平居中
        btmLayout.addView(kbdView, kbdWidth, kbdHeight);

        // Created here but only registered in onStart, under the per-handle action.
        commandReceiver = new CKbdReceiver();

        // Settings go to the native side only after ckbd exists.
        ckbd.setAccepts(accepts);
        ckbd.setMinLength(minLength);
        ckbd.setMaxLength(maxLength);
        ckbd.setKbdRandom(kbdRandom);
        ckbd.setKbdType(softkbdType);
        ckbd.setKbdMode(finishMode);
        ckbd.setKbdStyle(softkbdStype);
    }

    /**
     * 屏幕方向变化时重新计算键盘尺寸
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this instead of recreating the activity only for changes that the manifest
        // declares it handles. The keyboard height is recalculated with the same 4/10 and 4/8
        // rule, and kbdHeight is updated so the outside-tap border follows the new size.
        super.onConfigurationChanged(newConfig);

        int kbd_height = 0;

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) this).getWindowManager().getDefaultDisplay().getMetrics(dm);
        phoneWidth = dm.widthPixels;
        phoneHeight = dm.heightPixels;

        if (phoneWidth < phoneHeight) {
            vertical = 1;
            kbd_height = (phoneHeight / 10) * 4;
            rootLayout.setBackgroundColor(Color.argb(0x78, 0, 0, 0));
        } else {
            vertical = 0;
            topLayout.setVisibility(View.VISIBLE);

            rootLayout.setBackgroundColor(Color.argb(0x78, 0, 0, 0));
            kbd_height = (phoneHeight / 8) * 4;
        }

        kbdHeight = kbd_height;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(phoneWidth, kbd_height);
        // Only kbdView gets new bounds. The native side learns the new size and the vertical flag
        // through kbdRenderer.onSurfaceChanged.
        kbdView.setLayoutParams(lp);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        // Listens only for CKBD_RECEIVED plus this instance's handle. The receiver stays
        // registered until onDestroy.
        String receiverHandle = CKBD_RECEIVED + "_" + ckbd.kbd_handle;
        filter.addAction(receiverHandle);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(commandReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A GLSurfaceView must get the activity's pause and resume so it can stop its render
        // thread and release or recreate its GL context. All three views are forwarded.
        kbdView.onPause();
        kbdPopView.onPause();
        kbdPopTopView.onPause();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        kbdView.onResume();
        kbdPopView.onResume();
        kbdPopTopView.onResume();
    }

    //手机后退键响应
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen once with flag 0. Every key returns true, so no key event reaches
        // the default handling, including a second back press.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&&(activity_flag)) {
            sendCloseInfo(0, 0, 0);
            sendUpdateInfo(CKBD_ACTIVITY_CLOSE);
            activity_flag = false;
            ckbd.setSurfaceClose();
            finish();
        }

        return true;
    }

    private void checkDebugState() {
        // Runs after each keyboard event that reaches it. When a debugger is attached it shows
        // messages[0].
        if (Debug.isDebuggerConnected()) {
            Toast.makeText(ckbdContext, messages[0], Toast.LENGTH_SHORT).show();
        }
    }


    private void setEditTextContent() {
        for (int i = 0; i < ckbd.getPlaitextLen(); i++) {
        }
    }


    /**
     * Each renderer runs on its view's GL thread and only forwards the surface lifecycle to ckbd.
     * The main keyboard also passes vertical so the native side knows the orientation.
     */
    private GLSurfaceView.Renderer kbdRenderer = new GLSurfaceView.Renderer(){
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            ckbd.setSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            ckbd.setSurfaceChanged(width, height,vertical);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            ckbd.setDrawFrame();
        }
    };

    private GLSurfaceView.Renderer kbdPopRenderer = new GLSurfaceView.Renderer(){
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            ckbd.setPopSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            ckbd.setPopSurfaceChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            ckbd.setPopDrawFrame(false);
        }
    };

    private GLSurfaceView.Renderer kbdPopTopRenderer = new GLSurfaceView.Renderer(){
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            ckbd.setPopTopSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            ckbd.setPopTopSurfaceChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            ckbd.setPopTopDrawFrame();
        }
    };



    /**
     * Acts only when the action matches this instance and the CKbdHandle extra, which defaults to
     * -1 when absent, equals the native handle. The "close" command then runs the same close
     * sequence as the back key.
     */
    public class CKbdReceiver extends BroadcastReceiver {
        String  closeCommand = "close";
        String  command;
        int     kbdHandle;

        public void onReceive(Context context, Intent intent) {
            String receiverHandle = CKBD_RECEIVED + "_" + ckbd.kbd_handle;
            if(intent.getAction().equals(receiverHandle)){
                kbdHandle = intent.getIntExtra("CKbdHandle", -1);
                if (kbdHandle == ckbd.getNativeHandle()) { //jni native handle
                    command = intent.getStringExtra("CKbdCommand");
                    if ((command.compareTo(closeCommand) == 0) && (activity_flag)) {
                        sendCloseInfo(0, 0, 0);
                        sendUpdateInfo(CKBD_ACTIVITY_CLOSE);
                        ckbd.setSurfaceClose();
                        finish();
                        activity_flag = false;
                    }
                    return;
                }
            }
        }
    }


    /**
     * Tells the listener for this handle, on the CET_RECEIVED channel, what happened. For example,
     * flag 1 gives "CloseInfo", flag 2 gives "OpenInfo", and a key code such as 65 gives
     * "UpdateInfo".
     */
    private void sendUpdateInfo(int flag){
        Intent intent = new Intent();
        String receiverHandle = CET_RECEIVED + "_" + ckbd.kbd_handle;
        intent.setAction(receiverHandle);
        intent.putExtra("CKbdHandle", ckbd.kbd_handle);
        if (flag == CKBD_ACTIVITY_CLOSE) {
            intent.putExtra("CKbdInfo", "CloseInfo");
        } else if (flag == CKBD_ACTIVITY_OPEN) {
            intent.putExtra("CKbdInfo", "OpenInfo");
        } else {
            intent.putExtra("CKbdInfo", "UpdateInfo");
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
    }

    /**
     * Sent on the shared plugin action and keyed by kbd_name rather than the handle. The flag is
     * sent as a decimal string: 1 with the coordinates for an outside tap, 2 with 0,0 for a close
     * key, and 0 for back or a close command.
     */
    private void sendCloseInfo(int flag, float x, float y) {
        String       receiver_action = "cn.zalreria.iprotect.plugin.ckbd";

        Intent intent = new Intent();
        intent.setAction(receiver_action);
        intent.putExtra("CKbdName", ckbd.kbd_name);
        intent.putExtra("CKbdInfo", "CloseInfo");
        intent.putExtra("CKbdFlag", String.format("%d", flag));
        intent.putExtra("CKbdEventX", x);
        intent.putExtra("CKbdEventY", y);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
    }

    private void sendOpenInfo() {
        String       receiver_action="cn.zalreria.iprotect.plugin.ckbd";

        Intent intent = new Intent();
        intent.setAction(receiver_action);
        intent.putExtra("CKbdName", ckbd.kbd_name);
        intent.putExtra("CKbdInfo", "OpenInfo");

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
    }

    /**
     * Returns null when the asset cannot be opened or read. The stream is closed only after a
     * successful decode.
     */
    private static Drawable getDrawableFromAssets(final Context context, final String imageFileName) {
        Drawable result = null;
        AssetManager assetManager = context.getAssets();
        InputStream is = null;

        try {
            is = assetManager.open(imageFileName);
            result = Drawable.createFromStream(is, null);
            is.close();
            is = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Looks up a resource id by reflection on the app's generated R class. For example, xmlFile
     * "drawable" and xmlName "bg.png" look for the field bg in <package>.R$drawable.
     */
    public int getFileId(String xmlFile, String xmlName) {
        Class clazz = null;

        int index = -1;
        index = xmlName.indexOf('.');
        if (index > -1) {
            xmlName = xmlName.substring(0, index); //only name
        }

        try {
            // A missing R inner class, field, access error or unparsable value all make the method
            // return 0.
            clazz = Class.forName(ckbdContext.getPackageName() + ".R$" + xmlFile);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return 0;
        }

        Field field = null;

        try {
            System.out.println("path:"+ckbdContext.getPackageName() + ".R$" + xmlFile);
            System.out.println("xmlName:"+xmlName);
            field = clazz.getField(xmlName);
        } catch (SecurityException e) {
            e.printStackTrace();
            return 0;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return 0;
        }

        try {
            // For a static field, Field.get ignores its argument, so this reads the constant id
            // and turns it into an int through its string form.
            int id = Integer.parseInt(field.get(field.getName()).toString());
            return id;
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
