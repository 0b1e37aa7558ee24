/*
 * Hosts the secure keyboard in a full-screen translucent dialog. A bottom-anchored vertical stack
 * holds an auxiliary strip, with CKeyBoardHead under a CKeyBoardTopLayer surface, above the
 * CKeyBoardView key surface. onInitialize must run before show, since it builds and configures the
 * CKbdJniLib, hands the attribute set to the three child views and reads the outside-close flag.
 * onCreate, triggered by the first show, then sizes the layout from the display. show slides the
 * stack up and dismiss slides it down, closing the window only when that animation ends; touches
 * that no child consumes may close the dialog and are passed on to the underlying Activity.
 */
package cn.zalreria.iprotect.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import cn.zalreria.iprotect.service.CKeyBoardUpdateCallBack;

public class CKeyBoardSet extends Dialog {
    /**
     * Must be an Activity whenever outsideClose is true, because onTouchEvent casts it to forward
     * touches.
     */
    private Context      context;

    private RelativeLayout rootLayout;

    private LinearLayout   realLayout;
    private FrameLayout    auxiLayout;

    private Animation      showAnimation, hideAnimation;

    private int            cKeyBoardWidth;
    private int            cKeyBoardBaseHeight;
    private int            cKeyBoardAuxiHeight;
    /**
     * Y coordinate of the top of the key area; touches with a larger Y belong to the keyboard in
     * onTouchEvent. Like the other three sizes, it stays zero until onCreate runs
     * initKeyBoardParams.
     */
    private int            cKeyBoardRegion;

    /**
     * Copied from the attribute set in onInitialize; while false, touches outside the keys get
     * only the default dialog handling.
     */
    private boolean        outsideClose;

    private CEditTextView  cEditTextView;

    private CKeyBoardView  cKeyBoardView;
    private CKeyBoardHead  cKeyBoardHead;
    private CKeyBoardTopLayer cKeyBoardTopLayer;

    private CKbdJniLib     cKbdJniLib;

    /**
     * Set when onInitialize receives a null edit view; results then reach the caller through
     * callbacks instead of a CEditTextView.
     */
    private boolean        isCordova=false;


    public CKeyBoardSet(@NonNull Context       context) {
        // The translucent full-screen theme keeps the screen behind visible above the keyboard
        // stack.
        super      (context, android.R.style.Theme_Translucent);
        this.context=context;
        this.onConstruction (             );
    }

    public CKeyBoardSet(@NonNull Context       context,
                        int                    themeResId) {
        super      (context, android.R.style.Theme_Translucent);
        this.context=context;
        this.onConstruction (             );
    }

    public CKeyBoardSet(@NonNull Context       context,
                        boolean                cancelable,
                        @Nullable DialogInterface.OnCancelListener cancelListener) {
        super      (context, android.R.style.Theme_Translucent);
        this.context=context;
        this.onConstruction (             );
        this.setCancelable  (cancelable   );
        this.setOnCancelListener(cancelListener);
    }

    private void onConstruction() {
        // RELATIVE_TO_SELF fractions measure in rootLayout's own height: show starts one full
        // height below (Y 1) and ends in place (Y 0), hide does the reverse.
        showAnimation =                             new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,1,Animation.RELATIVE_TO_SELF,0);
        hideAnimation =                             new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,1);
        hideAnimation.                  setAnimationListener(new Animation.AnimationListener() {
                                                                 public void onAnimationStart   (Animation animation) {}
                                                                 // Calls Dialog.dismiss directly, because this
                                                                 // class's dismiss only starts the hide animation and
                                                                 // would start it again.
                                                                 public void onAnimationEnd     (Animation animation) {CKeyBoardSet.super.dismiss();}
                                                                 public void onAnimationRepeat  (Animation animation) {}
                                                             });
        // 100 ms each, so the window stays open for that long after dismiss is called.
        showAnimation.                  setDuration(100); hideAnimation.setDuration(100);
        rootLayout   =                              new RelativeLayout(context);
        realLayout   =                              new LinearLayout  (context);
        auxiLayout   =                              new FrameLayout   (context);
        // Child views are created here so onInitialize can configure them before any layout
        // exists; they are attached to layouts only once onCreate runs.
        cKeyBoardView=                              new CKeyBoardView (context);
        cKeyBoardHead=                              new CKeyBoardHead (context);
        cKeyBoardTopLayer=                   new CKeyBoardTopLayer(context);
    }

    /**
     * Builds a CKbdJniLib named by the attribute set and pushes each keyboard option into it. It
     * then initialises the three child views, each of which makes its own CKbdJniLib from the same
     * name, and returns the configured instance.
     */
    public CKbdJniLib          onInitialize(CEditTextView              cEditTextView,
                                            CEditTextAttrSet           cEditTextAttrSet,
                                            CKeyBoardFinishCallBack    finishCallBack) {
        cKbdJniLib   =                              new CKbdJniLib    (cEditTextAttrSet.name);
        cKbdJniLib.                     setKbdType(cEditTextAttrSet.softkbdType);
        cKbdJniLib.                     setKbdStyle(cEditTextAttrSet.softkbdStype);
        cKbdJniLib.                     setAccepts(cEditTextAttrSet.accepts);
        cKbdJniLib.                     setMaxLength(cEditTextAttrSet.maxLength);
        cKbdJniLib.                     setMinLength(cEditTextAttrSet.minLength);
        cKbdJniLib.                     setKbdRandom(cEditTextAttrSet.kbdRandom);
        cKbdJniLib.                     setContentType(cEditTextAttrSet.contentType);
        // Mode 2 becomes pop mode off plus mode 0; any other value passes through unchanged, for
        // example 1 gives setKbdMode(1) with pop mode left untouched.
        if ((cEditTextAttrSet.softkbdMode)==2){
            cKbdJniLib.                     setPopMode(false);
            cKbdJniLib.                     setKbdMode((short)0);
        }else{
            cKbdJniLib.                     setKbdMode((cEditTextAttrSet.softkbdMode));
        }
        cKbdJniLib.                     setSwitchMode(cEditTextAttrSet.switchMode);
        cKbdJniLib.                     setKbdVibrator(cEditTextAttrSet.kbdVibrator);

        outsideClose =                              cEditTextAttrSet.outsideClose;

        this        .                   cEditTextView=cEditTextView;
        cKeyBoardView.                  onInitialize(cEditTextView, cEditTextAttrSet, finishCallBack);
        cKeyBoardHead.                  onInitialize(cEditTextAttrSet);
        cKeyBoardTopLayer.            onInitialize(cEditTextAttrSet);

        // The overloads without an edit view arrive here with null.
        if (cEditTextView==null) isCordova=true;

        return cKbdJniLib;
    }

    /**
     * Callback-only form; the null edit view sets isCordova.
     */
    public CKbdJniLib          onInitialize(CEditTextAttrSet           cEditTextAttrSet,
                                            CKeyBoardFinishCallBack    finishCallBack) {
        return onInitialize(null, cEditTextAttrSet, finishCallBack);
    }

    /**
     * Edit-view form without a finish callback, so CKeyBoardView finishes the edit view on every
     * finishing key.
     */
    public CKbdJniLib          onInitialize(CEditTextView              cEditTextView,
                                            CEditTextAttrSet           cEditTextAttrSet) {
        return onInitialize(cEditTextView, cEditTextAttrSet, null);
    }

    public CKbdJniLib          onInitialize(CEditTextAttrSet           cEditTextAttrSet) {
        return onInitialize(null, cEditTextAttrSet, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to precede setContentView, which is why it comes before the
        // layout is attached.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.initCKeyBoardLayout();
        this.setContentView(rootLayout);
        // Closing on outside touches is left to onTouchEvent and outsideClose instead of the
        // dialog's own rule.
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Order matters: the sizes must exist before the layouts use them, and the strip is added to
     * realLayout before the keys so it sits on top.
     */
    private void initCKeyBoardLayout() {
        this.initKeyBoardParams();
        this.initCKeyBoardRootLayout();
        this.initCKeyBoardAuxiLayout();
        this.initCKeyBoardBaseLayout();
    }

    /**
     * Worked example on a 1080x1920 display: width 1080, base height 1920*0.4 = 768, strip height
     * 768/4 = 192, region 1920-768 = 1152. The float-to-int step truncates any fraction.
     */
    private void initKeyBoardParams() {
        WindowManager windowManager=                (WindowManager)         context.
                                                    getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics=              new DisplayMetrics();
                                                    windowManager.
                                                    getDefaultDisplay().
                                                    getMetrics(displayMetrics);
        cKeyBoardWidth   =                          displayMetrics.widthPixels;
        cKeyBoardBaseHeight=                        (Float.valueOf(displayMetrics.heightPixels*4.0f/10.0f)).intValue();
        cKeyBoardAuxiHeight=                        cKeyBoardBaseHeight/4;
        cKeyBoardRegion  =                          displayMetrics.heightPixels-cKeyBoardBaseHeight;
    }

    private void initCKeyBoardRootLayout() {
        RelativeLayout.LayoutParams layoutParams=   new RelativeLayout.LayoutParams   (ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                       ViewGroup.LayoutParams.MATCH_PARENT);
                                                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                                    rootLayout.setLayoutParams(layoutParams);
                                                    // Hidden until show starts the slide-in, so the
                                                    // stack does not first appear at its final place.
                                                    rootLayout.setVisibility  (View.INVISIBLE);
        LinearLayout.LayoutParams layoutParamsSub=  new LinearLayout.LayoutParams     (ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                       ViewGroup.LayoutParams.WRAP_CONTENT);
                                                    realLayout.setLayoutParams(layoutParamsSub);
                                                    realLayout.setOrientation (LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layoutParamsSub2=new RelativeLayout.LayoutParams  (ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                       ViewGroup.LayoutParams.WRAP_CONTENT);
                                                    layoutParamsSub2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                                    // Bottom alignment keeps the stack against the
                                                    // screen bottom while its height wraps strip plus
                                                    // keys.
                                                    rootLayout.addView(realLayout, layoutParamsSub2);
    }

    private void initCKeyBoardAuxiLayout() {
        LinearLayout.LayoutParams layoutParamsSub=  new LinearLayout.LayoutParams     (ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                       cKeyBoardAuxiHeight);
        FrameLayout.LayoutParams  layoutParamsSubT= new FrameLayout.LayoutParams      (ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                       ViewGroup.LayoutParams.MATCH_PARENT);
                                                    // The strip gets a quarter of the key height, and
                                                    // both of its children fill it.
                                                    realLayout.addView  (auxiLayout, layoutParamsSub);
                                                    auxiLayout.addView  (cKeyBoardHead, layoutParamsSubT);
		                                            cKeyBoardTopLayer.bringToFront();
                                                    // Added after the head, so the top layer draws over
                                                    // it within the frame.
                                                    auxiLayout.addView  (cKeyBoardTopLayer, layoutParamsSubT);
                                                    cKeyBoardTopLayer.bringToFront();
    }

    private void initCKeyBoardBaseLayout() {
        LinearLayout.LayoutParams layoutParamsSub=  new LinearLayout.LayoutParams     (ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                       cKeyBoardBaseHeight);
                                                    // The keys take the full base height below the
                                                    // strip.
                                                    realLayout.addView(cKeyBoardView, layoutParamsSub);
    }

    /**
     * Null until onInitialize has run.
     */
    public String getCKeyBoardName() {
        if (cKbdJniLib != null) return cKbdJniLib.kbd_name;
        return null;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // A touch below the region lies on the key area and gets the default handling.
        if (outsideClose==false)  return super.onTouchEvent(event);
        if (event.getY()>cKeyBoardRegion) return                    super.onTouchEvent(event);

        // In callback mode the dialog closes itself; with an edit view it stays open here.
        if (isCordova&&outsideClose==true){
            this.dismiss();
        }
        // Forwards the touch so the Activity behind still reacts to it.
        return ((Activity)context).dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With an edit view, back lets the edit view hide the keyboard and skips the dialog's
        // default back handling in super.
        if (keyCode==KeyEvent.KEYCODE_BACK&&cEditTextView!=null) {
            cEditTextView.hideCKeyBoardView();
            return false;
        }else {
           return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void show() {
        // super.show must come first: on the first call it runs onCreate, which builds
        // rootLayout's children.
        super.show();
        rootLayout.startAnimation(showAnimation);
        rootLayout.setVisibility (View.VISIBLE);
    }

    @Override
    public void dismiss  () {
        // Starts the slide-out only; the hideAnimation listener closes the window 100 ms later.
        // Dialog.cancel also ends up here.
        rootLayout.startAnimation(hideAnimation);
    }

    /**
     * Registers this dialog and the callbacks with the key view, which can dismiss the dialog
     * after a finishing key when no edit view is set, then shows it.
     */
    public void                showCKeyBoardSet(CKeyBoardUpdateCallBack   updateCallBack,
                                                CKeyBoardFinishCallBack   finishCallBack) {
        cKeyBoardView.   registerCKeyBoardName(this,updateCallBack, finishCallBack);
        this          .                   show(                                        );
    }
}
