/*
 * A bound service that keeps a secure soft keyboard as floating views and shows or hides it for
 * one session at a time. onCreate first picks a window type and a display path from the SDK level
 * and the manufacturer. It then sizes the keyboard from the screen, builds the body and the head
 * views, configures a default session and dismisses the keyboard. Clients bind, reach the service
 * through CKeyBoardBuild, and call a showCKeyBoardView overload, which registers a CEditTextView
 * or a bare keyboard name before showing; hideCKeyBoardView and onFinishInput dismiss.
 * isLowVersion and exToastFlag choose between two display paths: views added straight to the
 * WindowManager, or the same views carried by BottomExToast wrappers.
 */
package cn.zalreria.iprotect.service;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.view.BottomExToast;
import cn.zalreria.iprotect.view.CEditTextView;
import cn.zalreria.iprotect.view.CKeyBoardHead;
import cn.zalreria.iprotect.view.CKeyBoardSet;
import cn.zalreria.iprotect.view.CKeyBoardTopLayer;
import cn.zalreria.iprotect.view.CKeyBoardView;

public class CKeyBoardService extends Service {
    private WindowManager windowManager;
    private CKeyBoardView cKeyBoardView;
    private CKeyBoardHead cKeyBoardHead;
    private CKeyBoardTopLayer cKeyBoardTopLayer;
    private WindowManager.LayoutParams wmLayoutParams;
    private RelativeLayout cKeyBoardFun;
    private View gapView;


    private int gapHeight = 0;
    /**
     * Height in pixels of the head window: what remains of the display height after twice the body
     * height.
     */
    private int cFunHeight;
    /**
     * Height of the keyboard body: 40% of the display height, truncated to an int.
     */
    private int cKeyBoardHeight;
    private int cKeyBoardWidth;
    private int statusBarHeight;
    /**
     * Name of the current session, returned by hideCKeyBoardView and set back to null by the
     * unregister methods.
     */
    private String cKeyBoardName = null;

    private CKeyBoardSet cKeyBoardSet;
    private CEditTextView cEditTextView;
    private BottomExToast bottomExToast;
    private BottomExToast centerExToast;
    /**
     * True selects the toast path, where BottomExToast wrappers carry the views, but only while
     * isLowVersion is false.
     */
    private boolean exToastFlag = false;

    /**
     * Base delay in milliseconds; the name-based show posts its message after delayTime >> 1,
     * which is 60 ms.
     */
    public static final int delayTime = 120;
    /**
     * Window type for the keyboard body: TYPE_TOAST, unless initFloatType switches it to
     * TYPE_PHONE below KitKat.
     */
    private int layoutParamsType = WindowManager.LayoutParams.TYPE_TOAST;
    /**
     * Set below KitKat; it forces the direct WindowManager path whatever exToastFlag holds.
     */
    private boolean isLowVersion = false;

    private static final String TAG = "CKeyBoardService";

    /**
     * Each bind gets a new binder whose only job is to hand back this service instance.
     */
    public IBinder onBind(Intent intent) {
        return new CKeyBoardBuild();
    }

    /**
     * initFloatType must run first, because createCKeyBoardView reads the window type and the path
     * flags when it builds the views and decides whether to add them.
     */
    public void onCreate() {
        super.onCreate();
        initFloatType();
        createCKeyBoardView();
    }

    public void onDestroy() {
        destroyCKeyBoardView();
        super.onDestroy();
    }

    /**
     * Chooses the path once per service. On API 19 from one of the two listed makers, isLowVersion
     * stays false and exToastFlag becomes true, so toasts carry the views; on API 18 the
     * TYPE_PHONE direct path is used for any maker.
     */
    private void initFloatType() {
        int versionSDK = Build.VERSION.SDK_INT;
        if (versionSDK < Build.VERSION_CODES.KITKAT) {
            layoutParamsType = WindowManager.LayoutParams.TYPE_PHONE;
            isLowVersion = true;
        }

        // The maker match ignores case, and any other maker clears the flag.
        if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            exToastFlag = true;
        } else if ("MEIZU".equalsIgnoreCase(Build.MANUFACTURER)) {
            exToastFlag = true;
        } else {
            exToastFlag = false;
        }
    }

    /**
     * initKeyBoardView must come first, since it sets windowManager and the sizes that the body
     * and head builders read. cKeyBoardSet is created before hideCKeyBoardView runs, because that
     * method dismisses it.
     */
    private void createCKeyBoardView() {
        initKeyBoardView();
        initKeyBoardBody();
        initKeyBoardHead();

        cKeyBoardName = "1111111111";
        CEditTextAttrSet set = new CEditTextAttrSet();
        set.name = cKeyBoardName;

        /** Create CKeyBoardSet **/
        this.cKeyBoardSet = new CKeyBoardSet(this.getApplicationContext());
        onInitialize(set);
        hideCKeyBoardView();
    }

    /**
     * Follows the path chosen at creation. On the direct path both views were added to
     * windowManager, so they are removed and nulled, and a second call leaves them alone. On the
     * toast path they were never added, so only the wrappers are dropped.
     */
    private void destroyCKeyBoardView() {
        if (isLowVersion || !exToastFlag) {
            if (cKeyBoardFun != null) {
                windowManager.removeView(cKeyBoardFun);
                cKeyBoardFun = null;
            }
            if (cKeyBoardView != null) {
                windowManager.removeView(cKeyBoardView);
                cKeyBoardView = null;
            }
        } else {
            bottomExToast = null;
            centerExToast = null;
        }
    }

    /**
     * Configures attr's session from attr, as CKeyBoardSet does for its dialog, puts the keyboard
     * view on it and returns it.
     */
    public CKbdJniLib onInitialize(CEditTextAttrSet attr) {
        // A new CKbdJniLib is made for attr.name, and each attribute is copied into it.
        CKbdJniLib cKbdJniLib = new CKbdJniLib(attr.name);
        cKbdJniLib.setKbdType(attr.softkbdType);
        cKbdJniLib.setKbdStyle(attr.softkbdStype);
        cKbdJniLib.setAccepts(attr.accepts);
        cKbdJniLib.setMaxLength(attr.maxLength);
        cKbdJniLib.setMinLength(attr.minLength);
        cKbdJniLib.setKbdRandom(attr.kbdRandom);
        cKbdJniLib.setContentType(attr.contentType);
        // Mode 2 is not passed on: it turns pop mode off and sets keyboard mode 0. Any other mode
        // value is passed as it is.
        if (attr.softkbdMode == 2) {
            cKbdJniLib.setPopMode(false);
            cKbdJniLib.setKbdMode((short) 0);
        } else {
            cKbdJniLib.setKbdMode(attr.softkbdMode);
        }
        cKbdJniLib.setSwitchMode(attr.switchMode);
        cKbdJniLib.setKbdVibrator(attr.kbdVibrator);
        // The keyboard view is configured from the same attributes. createCKeyBoardView does not
        // keep the returned object.
        cKeyBoardView.onInitialize(attr);
        return cKbdJniLib;
    }

    /**
     * @Description: show keyboard
     */
    private void showCKeyBoardView() {
        // bottomExToast is set only by registerExToast, which always creates centerExToast
        // alongside it, so the two are shown together.
        this.cKeyBoardSet.show();
        if (bottomExToast != null) {
            bottomExToast.show();
            centerExToast.show();
        }
    }

    /**
     * @Description: register EditText and show keyboard
     */
    public boolean showCKeyBoardView(CEditTextView editText, int statusBarHeight, CKeyBoardFinishCallBack callback) {
        // The field is registered before the show, so the keyboard view already targets it when it
        // appears. Here the show runs at once and the method always returns true.
        registerCEditTextView(editText, callback);
        this.statusBarHeight = statusBarHeight;
        showCKeyBoardView();
        return true;
    }

    /**
     * @Description: register Keyboard and show
     */
    public boolean showCKeyBoardView(String keyName, int statusBarHeight, CKeyBoardUpdateCallBack updateCallback, CKeyBoardFinishCallBack finishCallback) {
        registerCKeyBoardName(keyName, updateCallback, finishCallback);
        this.statusBarHeight = statusBarHeight;
        // The show goes through showHandler as message 10000, 60 ms later, so the method returns
        // true before the keyboard is shown; handleMessage ignores the message code.
        showHandler.sendEmptyMessageDelayed(10000, delayTime >> 1);
        return true;
    }

    /**
     * Returns the current session name, so the caller learns which session was hidden.
     */
    public String hideCKeyBoardView() {
        this.cKeyBoardSet.dismiss();
        if (bottomExToast != null) {
            bottomExToast.hide();
            centerExToast.hide();
        }
        return cKeyBoardName;
    }

    /**
     * Reports shown only when the field's non-empty name equals the keyboard view's session name
     * and the view for the active path is on screen. For example, field "a" against a view bound
     * to "b" gives false even while the keyboard is visible.
     */
    public boolean isShowCKeyBoardView(CEditTextView editText) {
        if (editText == null) {
            return false;
        }
        if (cKeyBoardView == null) {
            return false;
        }
        String cKeyboardName = cKeyBoardView.getCKeyBoardName();
        if (cKeyboardName == null || cKeyboardName.length() == 0) {
            return false;
        }
        String editName = editText.getCEditTextName();
        if (editName == null || editName.length() == 0) {
            return false;
        }
        if (!editName.equals(cKeyboardName)) {
            return false;
        }
        if (isLowVersion || !exToastFlag) {
            return cKeyBoardView.isShown();
        } else {
            // On the toast path, bottomExToast is set by the first field or name registration.
            return bottomExToast.isShown();
        }
    }

    private void registerCKeyBoardName(String keyName, CKeyBoardUpdateCallBack updateCallback, CKeyBoardFinishCallBack finishCallback) {
        // A null name is ignored. The view leaves any field and takes the callbacks, which it
        // drops after each finish.
        if (keyName == null) return;
        cKeyBoardName = keyName;
        // Clearing the field means a later registerCEditTextView for the previous field runs its
        // full setup again instead of returning early.
        cEditTextView = null;
        CEditTextAttrSet set = new CEditTextAttrSet();
        set.name = keyName;
        cKeyBoardView.onInitialize(null, set, finishCallback);
        cKeyBoardView.registerCKeyBoardName(cKeyBoardSet, updateCallback, finishCallback);

        // Builds the toast wrappers on first use; on the direct path this does nothing.
        registerExToast();
    }

    private void registerCEditTextView(CEditTextView editText, CKeyBoardFinishCallBack callback) {
        // Registering the same field again returns at once, so the callback given on a repeat call
        // is not passed to the view.
        if (cEditTextView == editText) return;

        cEditTextView = editText;

        // Only the session changes, so the field keeps its own settings.
        CEditTextAttrSet set = new CEditTextAttrSet();
        set.name = editText.getCEditTextName();
        cKeyBoardView.onInitialize(cEditTextView, set, callback);

        registerExToast();
    }

    /**
     * Toast path only. It wraps, once, the views that the init methods created but did not add
     * to a window.
     */
    private void registerExToast() {
        // Returns at once on the direct path or when the wrappers already exist, so every
        // registration after the first reuses them.
        if (isLowVersion || !exToastFlag || bottomExToast != null) return;
        bottomExToast = new BottomExToast(getApplicationContext());
        bottomExToast.setGravity(Gravity.BOTTOM);
        bottomExToast.setHeight(cKeyBoardHeight);
        bottomExToast.setView(cKeyBoardView);


        centerExToast = new BottomExToast(getApplicationContext());
        centerExToast.setDuration(Toast.LENGTH_SHORT);
        centerExToast.setGravity(Gravity.CENTER);
        // The head toast uses the head height, while the body toast above uses the keyboard
        // height.
        centerExToast.setHeight(cFunHeight);
        centerExToast.setView(cKeyBoardFun);
    }

    /**
     * Clears the session and drops the wrappers, so the next registration builds new ones.
     */
    private void unregisterCEditTextView() {
        cEditTextView = null;
        cKeyBoardName = null;
        bottomExToast = null;
        centerExToast = null;
    }

    private void unregisterCKeyBoardName() {
        cEditTextView = null;
        cKeyBoardName = null;
        bottomExToast = null;
        centerExToast = null;
    }

    /**
     * Both overloads only hide the keyboard and keep the registration, so a later show for the
     * same field skips the setup.
     */
    public void onFinishInput(CEditTextView edittext) {
        String editName = edittext.getCEditTextName();
        hideCKeyBoardView();
    }

    public void onFinishInput(String keyName) {
        hideCKeyBoardView();
    }


    /**
     * onBind returns this binder, and a caller in the same process uses it to reach the service
     * object directly.
     */
    public class CKeyBoardBuild extends Binder {
        public CKeyBoardService getCKeyBoardService() {
            return CKeyBoardService.this;
        }
    }

    /**************************************** init keyboard body **********************************/
    private void initKeyBoardBody() {
        // The body window spans the full width at the bottom. It is not focusable, so the app
        // keeps input focus, and FLAG_SECURE keeps its content out of screenshots and non-secure
        // displays.
        wmLayoutParams = new WindowManager.LayoutParams();
        wmLayoutParams.type = layoutParamsType;
        wmLayoutParams.format = PixelFormat.RGB_888;
        wmLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SECURE;
        wmLayoutParams.gravity = Gravity.BOTTOM;
        wmLayoutParams.x = 0;
        wmLayoutParams.y = 0;
        wmLayoutParams.width = cKeyBoardWidth;
        wmLayoutParams.height = cKeyBoardHeight;

        // The view is created on both paths but added to windowManager only on the direct path; on
        // the toast path registerExToast later gives it to a toast.
        cKeyBoardView = new CKeyBoardView(getApplication());

        if (!isLowVersion && exToastFlag) return;
        windowManager.addView(cKeyBoardView, wmLayoutParams);
    }

    /**************************************** init keyboard head **********************************/
    private void initKeyBoardHead() {
        WindowManager.LayoutParams wmLayout = new WindowManager.LayoutParams();
        // Unlike the body, the head window always uses TYPE_TOAST; it is centred, cFunHeight tall
        // and ignores touches.
        wmLayout.type = WindowManager.LayoutParams.TYPE_TOAST;
        // Translucent, so the transparent parts of the head show the app beneath.
        wmLayout.format = PixelFormat.TRANSLUCENT;
        wmLayout.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmLayout.gravity = Gravity.CENTER;
        wmLayout.x = 0;
        wmLayout.y = 0;
        wmLayout.width = cKeyBoardWidth;
        wmLayout.height = cFunHeight;

        cKeyBoardFun = new RelativeLayout(getApplication());
        gapView = new View(getApplication());
        // Alpha 0 leaves the container itself invisible, so only its children are seen.
        cKeyBoardFun.setBackgroundColor(Color.argb(0, 0x00, 0x00, 0x00));

        // A 1 px strip at the bottom, given id 1, serves as the anchor that the head container is
        // placed above.
        RelativeLayout.LayoutParams set = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        set.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        gapView.setId(1);
        cKeyBoardFun.addView(gapView, set);

        cKeyBoardHead = new CKeyBoardHead(getApplication());
        cKeyBoardTopLayer = new CKeyBoardTopLayer(getApplication());

        // The head container is a quarter of the body height. With a 2000 px display, the body is
        // 800, this is 200, and it sits at the bottom of a 400 px head window.
        RelativeLayout.LayoutParams headSet = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cKeyBoardHeight / 4);
        headSet.addRule(RelativeLayout.ABOVE, 1);
        FrameLayout multiLayout = new FrameLayout(getApplication());
        cKeyBoardFun.addView(multiLayout, headSet);

        FrameLayout.LayoutParams multiSet = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        multiLayout.addView(cKeyBoardHead, multiSet);
        cKeyBoardTopLayer.bringToFront();

        // Added after the head in the same FrameLayout, so the top layer draws over it.
        multiLayout.addView(cKeyBoardTopLayer, multiSet);
        cKeyBoardTopLayer.bringToFront();

        if (!isLowVersion && exToastFlag) return;
        windowManager.addView(cKeyBoardFun, wmLayout);
    }


    /**
     * The sizes come from the default display once, when the service is created. For 1080x2000
     * pixels: width 1080, body (int)(2000*4.0f/10) = 800, head 2000 - 1600 = 400.
     */
    private void initKeyBoardView() {
        Application app = this.getApplication();
        Context context = this.getApplication();
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        cKeyBoardWidth = metrics.widthPixels;

        cKeyBoardHeight = Float.valueOf(metrics.heightPixels * 4.0f / 10).intValue();
        cFunHeight = metrics.heightPixels - 2 * cKeyBoardHeight;
    }

    /**
     * A Handler made with no arguments is bound to the looper of the thread that constructs the
     * service, normally the main thread, so the delayed show runs there.
     */
    private Handler showHandler = new Handler() {
        public void handleMessage(Message msg) {
            showCKeyBoardView();
        }
    };
}
