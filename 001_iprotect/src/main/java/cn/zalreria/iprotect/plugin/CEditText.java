/*
 * Turns an EditText into a masked field for a separate keyboard activity. The view never holds
 * typed characters, only a run of mask characters whose count comes from the native CKbdJniLib
 * object that owns the plaintext. initialize must run first: it creates that object from a
 * CEditTextAttrSet and sets the flag that most public methods check. A tap release or gaining
 * focus starts CKbdActivity with a Bundle of display settings and registers a local broadcast
 * receiver keyed by the native handle. The keyboard's update and close notices then redraw the
 * mask, and a close notice may also unregister the receiver, while getValue and the key setters
 * reach into the native object.
 */
package cn.zalreria.iprotect.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.UUID;

@SuppressLint("ClickableViewAccessibility")
public class CEditText extends EditText {

    /**
     * Prefix of the broadcast action that carries commands to the keyboard; closeCKbd appends an
     * underscore and the native kbd_handle to form the full action.
     */
    private String CKBD_RECEIVED = "CKBD.ACTION_EDIT.HANDLE";

    /**
     * Prefix of the action this view listens on; the receiver, onStartActivity and
     * getReceiverAction each build the same "<prefix>_<kbd_handle>" string, so all three must stay
     * in step.
     */
    private String CET_RECEIVED = "CET.ACTION_EDIT.HANDLE";

    /**
     * Non-null exactly while registered with LocalBroadcastManager; onStartActivity and
     * onCloseActivity test it so that they never register or unregister twice.
     */
    private CEditTextReceiver infoReceiver = null;

    private Context cETContext;

    private CKbdJniLib ckbd = null;

    private String cEditTextName = null;

    private String maskStr = "*";

    /**
     * Window soft input mode saved when focus arrives and restored, with the forward-navigation
     * bit added, when focus leaves.
     */
    private int softInputMode;

    private int textColor = Color.BLACK;

    private boolean vibrator = false;

    /**
     * Set at the end of initialize and cleared by onDestroy; while false, most public methods
     * return a neutral value (null, false, 0 or -1) instead of touching ckbd.
     */
    private boolean initial = false;

    private short softkbdView = 0;

    private short softkbdType = 0;

    private boolean clearWhenOpenKbd = true;

    private boolean clearWhenOnPause = true;

    /**
     * Value 0 makes the receiver unregister itself on a close notice; copied from the attribute
     * set and changeable through setFinishMode.
     */
    private short finishMode = 0;

    /**
     * Cleared only when the requested keyboard mode is the no-pop value 2; sent to the keyboard
     * activity in the bundle.
     */
    private boolean popMode = true;

    private boolean isZoomOut = false;

    private float zoomOutScaleX = (float) (2.0 / 3.0);

    private float zoomOutScaleY = (float) (2.0 / 3.0);

    private class CEditTextReceiver extends BroadcastReceiver {
        /**
         * Built during construction from ckbd, so a receiver can only be created after initialize
         * has made the native object.
         */
        String receiverHandle = CET_RECEIVED + "_" + ckbd.kbd_handle;
        int kbdHandle;
        String cKbdInfo;
        String updateInfo = "UpdateInfo";
        String closeInfo = "CloseInfo";
        String openInfo = "OpenInfo";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(receiverHandle)) {
                kbdHandle = intent.getIntExtra("CKbdHandle", -1);
                // Drops broadcasts that carry another keyboard's handle, or none at all (the -1
                // default), even when the action matches.
                if (kbdHandle != ckbd.getNativeHandle()) {
                    return;
                }
                cKbdInfo = intent.getStringExtra("CKbdInfo");
                if (null == cKbdInfo) {
                    return;
                }

                // Notices are matched ignoring case; an update only redraws the mask so the shown
                // length follows the native plaintext.
                if (cKbdInfo.toLowerCase().compareTo(updateInfo.toLowerCase()) == 0) {
                    onSetContentWithMask();
                }
                if (cKbdInfo.toLowerCase().compareTo(closeInfo.toLowerCase()) == 0) {
                    onSetContentWithMask();
                    // With finish mode 0 the close notice ends the session: the receiver
                    // unregisters, and the next opening registers a fresh one.
                    if (finishMode == 0) {
                        onCloseActivity();
                    }
                }
                // An open notice is accepted but has no effect here.
                if (cKbdInfo.toLowerCase().compareTo(openInfo.toLowerCase()) == 0) {
                }
            }
        }
    }

    public CEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cETContext = context;
    }

    public CEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        cETContext = context;
    }

    public CEditText(Context context) {
        super(context);
        cETContext = context;
    }

    /**
     * Installs a touch listener that sets the input type to TYPE_NULL only while the event is
     * passed to onTouchEvent, then restores it, so EditText's own touch handling does not bring up
     * the system input method; returning true keeps the default handling from running a second
     * time.
     */
    private void hideSystemInput() {
        this.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int inType = CEditText.this.getInputType();
                CEditText.this.setInputType(InputType.TYPE_NULL);
                CEditText.this.onTouchEvent(event);
                CEditText.this.setInputType(inType);
                return true;
            }
        });
    }

    /**
     * Returns false for a null set, and true with no changes if the view is already initialized,
     * so a second set is ignored until onDestroy. The passed attr object itself can be modified.
     */
    public boolean initialize(CEditTextAttrSet attr) {

        if (null == attr) {
            return false;
        }

        if (initial) {
            return true;
        }
        CEditTextAttrSet tmpSet = new CEditTextAttrSet();
        // A name left at the default is replaced by a random UUID, giving each field its own
        // native object name; two fields built from plain new CEditTextAttrSet() get different
        // names.
        if (attr.name.equalsIgnoreCase(tmpSet.name)) {
            UUID uuid = UUID.randomUUID();
            cEditTextName = uuid.toString();
        } else {
            cEditTextName = attr.name;
        }
        ckbd = new CKbdJniLib(cEditTextName);

        setSingleLine();

        setTextColor(attr.textColor);

        // Switch mode 1 (alpha/number) combined with the money type 1 becomes the number type 2,
        // and this write also goes back into the caller's attr.
        if (attr.switchMode == 1 && attr.softkbdType == 1) {
            attr.softkbdType = 2;
        }

        ckbd.setKbdType(attr.softkbdType);
        ckbd.setKbdStyle(attr.softkbdStype);
        ckbd.setAccepts(attr.accepts);
        ckbd.setMaxLength(attr.maxLength);
        ckbd.setMinLength(attr.minLength);
        ckbd.setKbdRandom(attr.kbdRandom);
        ckbd.setKbdRandomType(attr.kbdRandomType);
        ckbd.setContentType(attr.contentType);
        // Mode 2 is never passed to the native side: the view keeps it as popMode=false for the
        // activity, and the native object gets mode 0.
        if (attr.softkbdMode == 2) {
            popMode = false;
            ckbd.setKbdMode((short) 0);
        } else {
            ckbd.setKbdMode(attr.softkbdMode);
        }
        ckbd.setSwitchMode(attr.switchMode);
        ckbd.setFinishMode(attr.finishMode);
        textColor = attr.textColor;
        vibrator = attr.kbdVibrator;
        softkbdView = attr.softkbdView;
        softkbdType = attr.softkbdType;
        clearWhenOpenKbd = attr.clearWhenOpenKbd;
        clearWhenOnPause = attr.clearWhenOnPause;
        finishMode = attr.finishMode;

        // One-character mask string, e.g. maskChar '#' gives "#"; each plaintext character is
        // later shown as one copy of it.
        maskStr = String.format("%c", attr.maskChar);

        isZoomOut = attr.isZoomOut;
        zoomOutScaleX = attr.zoomOutScaleX;
        zoomOutScaleY = attr.zoomOutScaleY;
        // set text with mask string
        onSetContentWithMask();

        // The touch listener is installed only here, so before initialize onTouchEvent alone
        // handles touches and swallows them.
        hideSystemInput();

        initial = true;

        return true;
    }

    /**
     * Unregisters any live receiver and releases the native object; ckbd is used without a null
     * check, so this expects initialize to have run. Afterwards initialize may be called again to
     * build a new native object.
     */
    public void onDestroy() {
        if(infoReceiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(cETContext);
            lbm.unregisterReceiver(infoReceiver);
        }
        infoReceiver = null;
        ckbd.destroy();
        initial = false;
    }

    /**
     * Registers the receiver at most once per open session; repeated taps that reopen the keyboard
     * reuse the existing registration.
     */
    private void onStartActivity() {
        if (null != infoReceiver)
            return;
        String receiverHandle = CET_RECEIVED + "_" + ckbd.kbd_handle;
        infoReceiver = new CEditTextReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(receiverHandle);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(cETContext);
        lbm.registerReceiver(infoReceiver, filter);
    }

    private void onCloseActivity() {
        if (null == infoReceiver)
            return;
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(cETContext);
        lbm.unregisterReceiver(infoReceiver);
        infoReceiver = null;
    }

    @Override
    public void setHighlightColor(int color) {
        super.setHighlightColor(color);
    }

    /**
     * Left empty, so no context menu items are added for this field.
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, Home, Menu and Search are reported as unhandled so they reach the activity; every
        // other key is consumed without calling super, so hardware keys never change the text.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
            return false;
        }
        return true;
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until an Activity is found; returns
     * null when the chain ends without one, as with an application context.
     */
    private Activity getActivity(Context context) {

        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            return (Activity) context;
        } else {
            return null;
        }
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            Activity activity = getActivity(cETContext);
            if (null == activity) {
                return;
            }
            // Saved before the keyboard opens so that the focus-loss branch can restore it.
            softInputMode = activity.getWindow().getAttributes().softInputMode;
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides any system keyboard already showing, since input now comes from CKbdActivity.
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

            this.setCursorVisible(true);

            this.requestFocus();
            Intent intent = new Intent(cETContext, CKbdActivity.class);
            intent.putExtras(createKbdAttrSet());
            cETContext.startActivity(intent);
            // startActivity returns before the activity appears, so clearing here still runs
            // before any keyboard input, and the mask redrawn next shows the cleared length (zero
            // when clearing is on).
            if (clearWhenOpenKbd) {
                ckbd.clearPlaintext();
            }
            onSetContentWithMask();
            onStartActivity();
            this.setSelection(this.length());
        } else {
            InputMethodManager imm = (InputMethodManager) cETContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            this.setCursorVisible(false);

            Activity activity = getActivity(cETContext);
            if (null != activity) {
                // Restores the saved mode with SOFT_INPUT_IS_FORWARD_NAVIGATION OR'ed in; if focus
                // was never gained here, softInputMode is still 0 and only that bit is set.
                activity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION | softInputMode);
            }

        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // When the view turns INVISIBLE while focused, the window's soft input state is set to
        // unchanged; GONE and VISIBLE go straight to super.
        if (visibility == View.INVISIBLE) {

            Activity activity = getActivity(cETContext);
            if (this.hasFocus() && null != activity) {
                activity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
            }

        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Before initialize every touch is consumed and dropped, so the field cannot be focused or
        // edited by touch.
        if (!initial) {
            return true;
        }

        switch (event.getAction()) {
            // Only the release of a tap opens the keyboard, following the focus-gain steps minus
            // saving the window mode and hiding the system input method.
            case MotionEvent.ACTION_UP:
                this.requestFocus();
                Intent intent = new Intent(cETContext, CKbdActivity.class);
                intent.putExtras(createKbdAttrSet());
                cETContext.startActivity(intent);

                if (clearWhenOpenKbd) {
                    ckbd.clearPlaintext();
                }

                onSetContentWithMask();
                onStartActivity();

                break;
            default:
                break;
        }

        // super still runs for every action, so focus and selection handling go on, and the caret
        // is then forced back to the end.
        super.onTouchEvent(event);
        this.setSelection(this.length());
        return true;
    }

    /**
     * Packs the settings captured by initialize into extras for CKbdActivity; setters that only
     * reach ckbd, such as setSoftkbdType, leave the softkbdType sent here unchanged, while
     * setFinishMode and setZoomOut do change what is sent.
     */
    private Bundle createKbdAttrSet() {
        Bundle bundle = new Bundle();

        bundle.putString("cEditTextName", cEditTextName);
        bundle.putBoolean("kbdVibrator", vibrator);
        bundle.putString("maskStr", maskStr);
        bundle.putInt("textColor", textColor);
        bundle.putShort("softkbdView", softkbdView);
        bundle.putShort("softkbdType", softkbdType);
        bundle.putShort("finishMode", finishMode);
        bundle.putBoolean("popMode", popMode);
        bundle.putBoolean("isZoomOut", isZoomOut);
        bundle.putFloat("zoomOutScaleX", zoomOutScaleX);
        bundle.putFloat("zoomOutScaleY", zoomOutScaleY);
        bundle.putBoolean("clearWhenOnPause", clearWhenOnPause);
        return bundle;
    }

    /**
     * Rebuilds the text as the mask repeated once per native plaintext character, e.g. length 3
     * with mask "*" gives "***"; the length is read again on each pass of the loop.
     */
    private void onSetContentWithMask() {
        String str = "";
        for (int i = 0; i < ckbd.getPlaitextLen(); i++) {
            str = str + maskStr;
        }
        this.setText(str);
        this.setSelection(this.length());
    }

    @SuppressWarnings({"unused", "SameParameterValue"})
    private void openSystemSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) cETContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        requestFocus();
        imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Returns null before initialize; otherwise passes timeStamp to the native object and returns
     * its ciphertext.
     */
    public String getValue(String timeStamp) {
        if (!initial) {
            return null;
        }
        return ckbd.getCiphertext(timeStamp);
    }

    public String getPinValue(String timeStamp) {
        if (!initial) {
            return null;
        }
        return ckbd.getPinCiphertext(timeStamp);
    }

    /**
     * 设置公钥
     * @param keyModulus Modulus值
     * @return 设置成功则返回true
     */
    public boolean publicKeyModulus(String keyModulus) {
        if (!initial) {
            return false;
        }
        return ckbd.publicKeyModulus(keyModulus);
    }

    /**
     * 设置公钥
     * @param keyDer der值
     * @return 设置成功则返回true
     */
    public boolean publicKeyDER(String keyDer) {
        if (!initial) {
            return false;
        }
        return ckbd.publicKeyDER(keyDer);
    }
    

    /**
     * 设置公钥
     * @param keyBlob Blob值
     * @return 设置成功则返回true
     */
    public boolean publicKeyBlob(String keyBlob) {
        if (!initial) {
            return false;
        }
        return ckbd.publicKeyBlob(keyBlob);
    }

    /**
     * 设置验证用公钥Modulus
     */
    public boolean publicKeyAppModulus(String keyModulus) {
        if (!initial) {
            return false;
        }
        return ckbd.publicKeyAppModulus(keyModulus);
    }

    /**
     * 设置验证用公钥DER
     */
    public boolean publicKeyAppDER(String keyDer) {
        if (!initial) {
            return false;
        }
        return ckbd.publicKeyAppDER(keyDer);
    }

    /**
     * 设置验证用公钥Blob
     */
    public boolean publicKeyAppBlob(String keyBlob) {
        if (!initial) {
            return false;
        }
        return ckbd.publicKeyAppBlob(keyBlob);
    }

    /**
     * 设置ECC公钥
     * @param x ECC xy值
     * @param y ECC xy值
     * @return 设置成功则返回true
     */
    public boolean publicKeyECC(String x, String y) {
        // Reaches ckbd without the initial check, so it must follow initialize.
        return ckbd.publicKeyECC(x, y);
    }

    /**
     * pin码校验
     * @return 未初始化时返回-1
     */
    public short verify() {
        if (!initial) {
            return -1;
        }
        return ckbd.verify();
    }

    /**
     * 清除安全组件内部数据
     * @note 清空CEditText及安全组件内部数据
     */
    public void clear() {
        if (!initial) {
            return;
        }
        ckbd.clearPlaintext();
        // Both sides are cleared, the native plaintext and the mask text, so the shown length
        // keeps matching the native one.
        this.setText("");
    }

    /**
     * 获得安全组件明文长度
     * @return 安全组件明文长度
     */
    public short getLength() {
        if (!initial) {
            return 0;
        }
        return ckbd.getPlaitextLen();
    }

    /**
     * 获得安全组件版本号
     * @return 安全组件版本号
     */
    public long getVersion() {
        if (!initial) {
            return 0;
        }
        return ckbd.getVersion();
    }

    /**
     * 获得复杂度级别
     */
    public char getComplexDegree() {
        if (!initial) {
            return 0;
        }
        return ckbd.getComplexDegree();
    }

    /**
     * 获取最后错误码
     */
    public String lastError() {
        if (!initial) {
            return null;
        }
        return ckbd.lastError();
    }

    /**
     * 弹出键盘
     */
    public void openCKbd() {
        // Unlike the touch and focus paths this does not clear the plaintext, so existing input is
        // kept and shown masked.
        if (!initial) {
            Log.e("DEBUG_INFO", "not initialize!");
            return;
        }

        Intent intent = new Intent(cETContext, CKbdActivity.class);
        intent.putExtras(createKbdAttrSet());
        cETContext.startActivity(intent);
        onSetContentWithMask();
        onStartActivity();
    }

    /**通知键盘退出 */
    public void closeCKbd() {
        // Broadcasts a "close" command on "<CKBD prefix>_<kbd_handle>" with the handle as an
        // extra, then unregisters the receiver at once, so any notice sent later by the closing
        // keyboard is not handled here.
        if (!initial) {
            return;
        }

        Intent intent = new Intent();
        String action = CKBD_RECEIVED + "_" + ckbd.kbd_handle;
        intent.setAction(action);
        intent.putExtra("CKbdHandle", ckbd.kbd_handle);
        intent.putExtra("CKbdCommand", "close");

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(cETContext);
        lbm.sendBroadcast(intent);

        onCloseActivity();
    }
    
    /**设置挑战码*/
    public void setChallengeCode(byte[] code) {
        if (!initial) {
            return;
        }
        ckbd.setChallengeCode(code);
    }

    public byte[] getEncryptedPinCode() {
        if (!initial) {
            return null;
        }
        return ckbd.getEncryptedPinCode();
    }

    public void setCalcFactor(String factor) {
        if (!initial) {
            return;
        }
        ckbd.setCalcFactor(factor);
    }

    public void setContentType(int contentType) {
        if (!initial) {
            return;
        }
        ckbd.setContentType(contentType);
    }

    public void setSoftkbdType(short softkbdType) {
        if (!initial) {
            return;
        }
        ckbd.setKbdType(softkbdType);
    }

    public void setSoftkbdStype(short softkbdStype) {
        if (!initial) {
            return;
        }
        ckbd.setKbdStyle(softkbdStype);
    }

    public void setSoftkbdMode(short softkbdMode) {
        if (!initial) {
            return;
        }
        ckbd.setKbdMode(softkbdMode);
    }

    public void setAccepts(String accepts) {
        if (!initial) {
            return;
        }
        ckbd.setAccepts(accepts);
    }

    public void setMaxLength(short maxlength) {
        if (!initial) {
            return;
        }
        ckbd.setMaxLength(maxlength);
    }
    
    public void setMinLength(short minlength) {
        if (!initial) {
            return;
        }
        ckbd.setMinLength(minlength);
    }

    public void setMode(short mode) {
        if (!initial) {
            return;
        }
        ckbd.setMode(mode);
    }

    /**
     * This method and the ones after it skip the initial check and use ckbd directly, so they are
     * only valid after initialize.
     */
    public void setAlgorithmCode(String algorithmCode) {
        ckbd.setAlgorithmCode(algorithmCode);
    }

    public void setHashRandom(String salt) {
        ckbd.setHashRandom(salt);
    }

    public void setDictionaryFilter(String dictFilter) {
        ckbd.setDictionaryFilter(dictFilter);
    }

    /**
     * Same action string the receiver is registered on; outside code sending on it is accepted
     * only when the CKbdHandle extra also matches the native handle.
     */
    public String getReceiverAction() {
        return CET_RECEIVED + "_" + ckbd.kbd_handle;
    }

    public String getMeasureValue() {
        return ckbd.getMeasureValue();
    }

    public void setFinishMode(short finishMode) {
        // The field drives the receiver's close handling and the next bundle; the native call
        // hands the same value to the keyboard side.
        this.finishMode = finishMode;
        this.ckbd.setFinishMode(finishMode);
    }

    /**
     * Only stored for the next bundle built when the keyboard opens; this sets isZoomOut to true
     * and cannot clear it.
     */
    public void setZoomOut(float zoomOutX, float zoomOutY) {
        this.isZoomOut = true;
        this.zoomOutScaleX = zoomOutX;
        this.zoomOutScaleY = zoomOutY;
    }

}
