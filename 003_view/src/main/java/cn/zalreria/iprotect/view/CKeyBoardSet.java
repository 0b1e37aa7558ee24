/*
 * Hosts the keyboard in a translucent, secure dialog: a vertical column pinned to the bottom of
 * the screen, with the head strip and a top layer stacked in an upper band above the main keyboard
 * view. onInitialize must run before the first show, because onCreate sizes the layout from the
 * library instance it creates. onInitialize configures that instance from the attribute set and
 * passes the same attributes and finish callback to all three child views, each of which binds its
 * own instance under the same name. show and dismiss slide the column in and out over 100 ms. The
 * window itself closes only when the hide animation ends, and both report to the state callback
 * with 1 for shown and 0 for hidden. When outsideClose is set, touches above the keyboard are
 * forwarded to the owning activity or close the dialog.
 */
package cn.zalreria.iprotect.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;
import cn.zalreria.iprotect.service.CKeyBoardStateCallBack;
import cn.zalreria.iprotect.service.CKeyBoardUpdateCallBack;

/**
 * CKeyBoard对话框，用于CEditTextView弹出键盘
 */
public class CKeyBoardSet extends Dialog {

    /**
     * Set when onInitialize receives no target view, meaning results go to callbacks rather than
     * to an edit view.
     */
    private boolean isCordova = false;
    /**
     * Separate from Dialog.isShowing(): cleared as soon as a hide starts, while the window stays
     * open until the animation ends.
     */
    private boolean isShowing;

    private Context context;
    private CEditTextView cEditTextView;

    private CKbdJniLib cKbdJniLib;
    /**
     * Pixel sizes filled by initKeyBoardParams during onCreate; cKeyBoardRegion is the screen y
     * where the keyboard column begins.
     */
    private int cKeyBoardWidth;
    private int cKeyBoardBaseHeight;
    private int cKeyBoardAuxiHeight;
    private int cKeyBoardRegion;
    private boolean outsideClose;

    private RelativeLayout rootLayout;
    private LinearLayout realLayout;
    private FrameLayout auxiLayout;

    private CKeyBoardView cKeyBoardView;
    private CKeyBoardHead cKeyBoardHead;
    private CKeyBoardTopLayer cKeyBoardTopLayer;

    private Animation showAnimation;
    private Animation hideAnimation;

    private CKeyBoardStateCallBack stateCallBack = null;

    public CKeyBoardSet(@NonNull Context context) {
        super(context, android.R.style.Theme_Translucent);
        this.context = context;
        onConstruction();
    }

    public CKeyBoardSet(@NonNull Context context, int themeResId) {
        super(context, android.R.style.Theme_Translucent);
        this.context = context;
        onConstruction();
    }

    public CKeyBoardSet(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, android.R.style.Theme_Translucent);
        this.context = context;
        onConstruction();
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
    }

    private void onConstruction() {
        // Both animations move by one full height of the column: show goes from one height below
        // up to rest, and hide goes from rest down one height.
        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Calls Dialog.dismiss directly; the overridden dismiss would return at once
                // because isShowing is already false by then.
                CKeyBoardSet.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        showAnimation.setDuration(100);
        hideAnimation.setDuration(100);
        rootLayout = new RelativeLayout(context);
        realLayout = new LinearLayout(context);
        auxiLayout = new FrameLayout(context);
        cKeyBoardView = new CKeyBoardView(context);
        cKeyBoardHead = new CKeyBoardHead(context);
        cKeyBoardTopLayer = new CKeyBoardTopLayer(context);
        // SurfaceView.setSecure keeps each GL surface out of screenshots and off non-secure
        // displays; it is applied only above API 17.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cKeyBoardView.setSecure(true);
            cKeyBoardHead.setSecure(true);
            cKeyBoardTopLayer.setSecure(true);
        }
    }

    /**
     * Each call builds a new library instance under the field's name, pushes every attribute into
     * it and returns it to the caller.
     */
    public CKbdJniLib onInitialize(CEditTextView target, CEditTextAttrSet cEditTextAttrSet, CKeyBoardFinishCallBack finishCallBack, CKeyBoardStateCallBack stateCallBack) {
        cKbdJniLib = new CKbdJniLib(cEditTextAttrSet.name);
        cKbdJniLib.setKbdType(cEditTextAttrSet.softkbdType);
        cKbdJniLib.setKbdStyle(cEditTextAttrSet.softkbdStype);
        cKbdJniLib.setAccepts(cEditTextAttrSet.accepts);
        cKbdJniLib.setMaxLength(cEditTextAttrSet.maxLength);
        cKbdJniLib.setMinLength(cEditTextAttrSet.minLength);
        cKbdJniLib.setKbdRandom(cEditTextAttrSet.kbdRandom);
        cKbdJniLib.setContentType(cEditTextAttrSet.contentType);
        cKbdJniLib.setKbdMode(cEditTextAttrSet.softkbdMode);
        cKbdJniLib.setConfirmStyle(cEditTextAttrSet.confirmStyle);
        // Mode 0x02 reaches the library as mode 0x00 with pop mode switched off; any other mode is
        // passed through unchanged.
        if (cEditTextAttrSet.softkbdMode == (short) 0x02) {
            cKbdJniLib.setPopMode(false);
            cKbdJniLib.setKbdMode((short) 0x00);
        } else {
            cKbdJniLib.setKbdMode(cEditTextAttrSet.softkbdMode);
        }
        cKbdJniLib.setSwitchMode(cEditTextAttrSet.switchMode);
        cKbdJniLib.setKbdVibrator(cEditTextAttrSet.kbdVibrator);
        this.outsideClose = cEditTextAttrSet.outsideClose;
        this.cEditTextView = target;
        this.stateCallBack = stateCallBack;
        // The children get the finish callback here, and showCKeyBoardSet later registers it with
        // them again, along with the dialog.
        cKeyBoardView.onInitialize(target, cEditTextAttrSet, finishCallBack);
        cKeyBoardHead.onInitialize(target, cEditTextAttrSet, finishCallBack);
        cKeyBoardTopLayer.onInitialize(cEditTextAttrSet);
        if(target == null)
            isCordova = true;
        return cKbdJniLib;
    }

    /**
     * The shorter overloads pass null for the target view and for whichever callbacks they omit.
     */
    public CKbdJniLib onInitialize(CEditTextAttrSet cEditTextAttrSet, CKeyBoardFinishCallBack finishCallBack) {
        return this.onInitialize(null, cEditTextAttrSet, finishCallBack, null);
    }

    public CKbdJniLib onInitialize(CEditTextView target, CEditTextAttrSet cEditTextAttrSet) {
        return this.onInitialize(target, cEditTextAttrSet, null, null);
    }

    public CKbdJniLib onInitialize(CEditTextAttrSet cEditTextAttrSet) {
        return this.onInitialize(null, cEditTextAttrSet, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // onCreate runs on the first show, so cKbdJniLib must already be set by onInitialize at
        // that point.
        initCKeyBoardLayout();
        setContentView(rootLayout);
        // Outside touches do not cancel the dialog; onTouchEvent applies the outsideClose rule
        // instead.
        setCanceledOnTouchOutside(false);
    }

    private void initCKeyBoardLayout() {
        // Sizes come first because the two band layouts that follow use the computed heights.
        initKeyBoardParams();
        initCKeyBoardRootLayout();
        initCKeyBoardAuxiLayout();
        initCKeyBoardBaseLayout();
    }

    private void initKeyBoardParams1() {
        if (cKbdJniLib.getEncryptType() == (short) 0x78)
            CEditTextAttrSet.SOFT_KBD_HEIGHT_SCALE = 3.3f;
        if (cKbdJniLib.getHeightType() == 0x00)
            CEditTextAttrSet.SOFT_KBD_HEIGHT_SCALE = 4.0f;
        else if (cKbdJniLib.getHeightType() == 0x01)
            CEditTextAttrSet.SOFT_KBD_HEIGHT_SCALE = 3.3f;
        else if (cKbdJniLib.getHeightType() == 0x02)
            CEditTextAttrSet.SOFT_KBD_HEIGHT_SCALE = 3.5f;
        else
            CEditTextAttrSet.SOFT_KBD_HEIGHT_SCALE = 4.0f;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        cKeyBoardBaseHeight = Float.valueOf(((float) dm.heightPixels * CEditTextAttrSet.SOFT_KBD_HEIGHT_SCALE) / 10).intValue();
        cKeyBoardAuxiHeight = cKeyBoardBaseHeight / 4;
        if (cKbdJniLib.getEncryptType() == (short) 0x78)
            cKeyBoardRegion = dm.heightPixels - cKeyBoardBaseHeight - cKeyBoardAuxiHeight;
        else
            cKeyBoardRegion = dm.heightPixels - cKeyBoardBaseHeight;
    }

    /**
     * Sizes the keyboard from the screen width. For example, width 1080 and height type 0 give a
     * scale of 0.5625; 1080*4/10 is integer math and gives 432, and 432/0.5625 gives a base height
     * of 768. The band above is 768/4 = 192. For encrypt type 0x78, the region starts at the
     * screen height minus 960.
     */
    private void initKeyBoardParams() {
        if (cKbdJniLib.getHeightType() == 0x01)
            CEditTextAttrSet.SOFT_WIDTH_HEIGHT_SCALE = 0.6818f;
        else if (cKbdJniLib.getHeightType() == 0x02)
            CEditTextAttrSet.SOFT_WIDTH_HEIGHT_SCALE = 0.6429f;
        else
            CEditTextAttrSet.SOFT_WIDTH_HEIGHT_SCALE = 0.5625f;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        cKeyBoardWidth = dm.widthPixels;
        cKeyBoardBaseHeight = (int) (cKeyBoardWidth * 4 / 10 / CEditTextAttrSet.SOFT_WIDTH_HEIGHT_SCALE);
        cKeyBoardAuxiHeight = cKeyBoardBaseHeight / 4;
        if (cKbdJniLib.getEncryptType() == (short) 0x78)
            cKeyBoardRegion = dm.heightPixels - cKeyBoardBaseHeight - cKeyBoardAuxiHeight;
        else
            cKeyBoardRegion = dm.heightPixels - cKeyBoardBaseHeight;
    }

    /**
     * The root fills the window, and the column inside it is aligned to the bottom with its height
     * wrapping the two bands.
     */
    private void initCKeyBoardRootLayout() {
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.setLayoutParams(rootParams);
        // Kept invisible until show makes it visible, so nothing is drawn before the slide-in
        // starts.
        rootLayout.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams paramsLinearLayoutSub = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        realLayout.setLayoutParams(paramsLinearLayoutSub);
        realLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams rootParamsSub = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rootParamsSub.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(realLayout, rootParamsSub);
    }

    private void initCKeyBoardAuxiLayout() {
        LinearLayout.LayoutParams auxiParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cKeyBoardAuxiHeight);
        FrameLayout.LayoutParams auxiParamsSub = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        realLayout.addView(auxiLayout, auxiParams);
        auxiLayout.addView(cKeyBoardHead, auxiParamsSub);
        cKeyBoardTopLayer.bringToFront();
        // Added after the head in the same FrameLayout, so the top layer is drawn over the head
        // strip.
        auxiLayout.addView(cKeyBoardTopLayer, auxiParamsSub);
        cKeyBoardTopLayer.bringToFront();
    }

    private void initCKeyBoardBaseLayout() {
        LinearLayout.LayoutParams baseParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cKeyBoardBaseHeight);
        realLayout.addView(cKeyBoardView, baseParams);
    }

    /**
     * Returns null before onInitialize.
     */
    public String getCKeyBoardName() {
        if (cKbdJniLib != null)
            return cKbdJniLib.kbd_name;
        else
            return null;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Touches below the region line fall inside the keyboard and get the dialog's default
        // handling; only touches above it are forwarded or close the dialog.
        if (!this.outsideClose)
            return super.onTouchEvent(event);
        else if (event.getY() > cKeyBoardRegion)
            return super.onTouchEvent(event);
        else if (context instanceof Activity) {
            // The activity under the dialog receives the touch, and the keyboard stays open.
            return ((Activity) context).dispatchTouchEvent(event);
        } else {
            this.dismiss();
            return true;
        }
    }

    private Activity getActivity(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With an edit view attached, Back is handed to that view to hide the keyboard, and the
        // base handling is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK && cEditTextView != null) {
            cEditTextView.hideCKeyBoardView();
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void show() {
        // Dialog's own isShowing() guards against a second show. The field mirrors it so dismiss
        // can tell that a hide is already under way; a show during that hide goes on, and its
        // animation replaces the hide's, whose end would close the window.
        if (isShowing() && isShowing)
            return;
        else
            isShowing = true;
        super.show();
        rootLayout.startAnimation(showAnimation);
        rootLayout.setVisibility(View.VISIBLE);
        if (stateCallBack != null)
            stateCallBack.onStateChanged(1);
    }

    @Override
    public void dismiss() {
        // Returns early if the window is closed or a hide is already under way, so repeated
        // dismiss calls during the animation do nothing.
        if (!isShowing() || !isShowing)
            return;
        else
            isShowing = false;
        // Only starts the slide-out here; the window closes in the hide listener.
        rootLayout.startAnimation(hideAnimation);
        if (cEditTextView != null)
            cEditTextView.pullCEditTextView();
        if (stateCallBack != null)
            stateCallBack.onStateChanged(0);
        // Closes the surface on the dialog's own library instance; the child views hold instances
        // of their own.
        if (cKbdJniLib != null)
            cKbdJniLib.setSurfaceClose();
    }

    /**
     * Gives both GL views the dialog and the callbacks before showing, which they need in order to
     * dismiss and to pick their vibration setting.
     */
    public void showCKeyBoardSet(CKeyBoardUpdateCallBack updateCallBack, CKeyBoardFinishCallBack finishCallBack) {
        cKeyBoardView.registerCKeyBoardName(this, updateCallBack, finishCallBack);
        cKeyBoardHead.registerCKeyBoardName(this, finishCallBack);
        this.show();
    }

}
