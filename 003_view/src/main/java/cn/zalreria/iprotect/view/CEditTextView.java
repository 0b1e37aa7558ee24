package cn.zalreria.iprotect.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.CFocusLoseCallBack;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;
import cn.zalreria.iprotect.service.CKeyBoardStateCallBack;

import java.util.UUID;

public class CEditTextView extends EditText {
	private int statusBarHeight = 0;
	private int screenHeight = 0;
	private int screenWidth = 0;
	private int cEditTextHeight = 0;
	private int cKeyBoardHeight = 0;
	private int cEditTextPush = 0;
	private boolean pushFlag = false;
	private final int HANDLE_PUSH_CEDITTEXT = 1000;
	private final int HANDLE_SHOW_CKEYBOARD = 1001;
	private final int HANDLE_INIT_STATUS_HEIGHT = 1002;
	private final int HANDLE_SHOW_SYSTEM_INPUT = 1003;
	private final int HANDLE_SHOW_CURSOR = 2000;
	private final int HANDLE_HIDE_CURSOR = 2001;

	private static final int delayTime = 150;
	private int delayCKeyBoard;
	private int delayCEditText;
	private int delaySystemInput;

	private View rootView;
	private Activity activity;
	private Context cETContext;
	private CEditTextAttrSet cTextAttrSet;
	private CKeyBoardSet cKeyBoardSet;
	private CKbdJniLib cKbdJniLib;

	private boolean hasInitialize = false;
	private Rect rootViewRect = null;

	private int softInputMode;
	private CKeyBoardFinishCallBack finishCallBack = null;
	private CFocusLoseCallBack focusLoseCallBack = null;
	private CKeyBoardStateCallBack stateCallBack = null;
	private final String notInitialize = "uninitialized";
	private ClipData clipData = null;
	private Thread cursorThread;
	private final String TAG = "CEditTextView";
	private Dialog dialog = null;

	public CEditTextView(Context context) {
		super(context);
		onConstruction(context);
	}

	public CEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onConstruction(context);
	}

	public CEditTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onConstruction(context);
	}

	private void onConstruction(Context context) {
		cETContext = context;
		activity = getActivity(context);
		// With delayTime 150 this gives 225 ms for the push, 150 ms for the keyboard and 450 ms
		// before the system input method is toggled, so the keyboard is shown before the field is
		// pushed.
		delayCEditText = delayTime * 3 / 2;
		delayCKeyBoard = delayTime;
		delaySystemInput = delayCEditText * 2;
		setCustomSelectionActionModeCallback(new ActionModeCallBackInterceptor());
		setLongClickable(false); // long press is disabled
	}

	public void initialize(CEditTextAttrSet attrSet) {
		initialize(attrSet, null, null);
	}

	public void initialize(CEditTextAttrSet attrSet,
			CKeyBoardFinishCallBack callBack) {
		initialize(attrSet, callBack, null);
	}

	public void initialize(CEditTextAttrSet attrSet,
			CKeyBoardFinishCallBack finishCallBack,
			CKeyBoardStateCallBack stateCallback) {

		// The caller's attrSet is changed in place before it is copied.
		if (attrSet.name.equals("CC-iProtect plugin")) {// the default name is replaced by a unique one
			attrSet.name = UUID.randomUUID().toString();
		}

		cTextAttrSet = new CEditTextAttrSet(attrSet);
		setSingleLine();
		setTextColor(cTextAttrSet.textColor);

		// switchMode 1 does not keep softkbdType 1; it becomes 2.
		if (cTextAttrSet.switchMode == 1
				&& cTextAttrSet.softkbdType == 1) {
			cTextAttrSet.softkbdType = 2;
		}

		// Only the first call, or the first after onDestroy, builds the keyboard set and native
		// library; later calls do not pass new attributes or callbacks to them.
		if (!hasInitialize) {
			cKeyBoardSet = new CKeyBoardSet(cETContext);
			cKbdJniLib = cKeyBoardSet.onInitialize(this, cTextAttrSet,
					finishCallBack, stateCallback);
		}

		this.finishCallBack = finishCallBack;
		hasInitialize = true;
		// Measuring is deferred by 300 ms so it reads on-screen positions after initialize
		// returns.
		handler.sendEmptyMessageDelayed(HANDLE_INIT_STATUS_HEIGHT, 300);
	}

	/**
	 * Resets the initialized state and hides the keyboard: pending shows are dropped, the blink
	 * thread stops and a pushed layout is pulled back.
	 */
	public void onDestroy() {
		// After this, getValue and getPinValue throw until initialize is called again.
		hasInitialize = false;
		if (cKeyBoardSet != null)
		{
			hideCKeyBoardView();
		}
	}

	public void setDialogObject(Dialog setDialog)
	{
		dialog = setDialog;
	}

	/**
	 * Shows plaitextLen mask characters with the caret at the end, e.g. 3 with '*' gives "***"; 0
	 * empties the field.
	 */
	public void updateContent(int plaitextLen) {
		String str = "";
		for (int i = 0; i < plaitextLen; i++) {
			str += cTextAttrSet.maskChar;
		}
		setText(str);
		setSelection(length());
	}

	public void onFinishInput() {
		hideCKeyBoardView();
	}

	private Activity getActivity(Context context) {
		// Unwraps ContextWrapper layers until an Activity is found; returns null if there is none.
		while (!(context instanceof Activity) && context instanceof ContextWrapper)
			context = ((ContextWrapper) context).getBaseContext();
		if (context instanceof Activity)
			return (Activity) context;
		return null;
	}

	private void initStatusBarHeight() {
		// Measuring runs once; if frame.top is 0 it repeats on every call.
		if (statusBarHeight == 0) {
			if (cETContext instanceof Activity)
				rootView = ((ViewGroup) ((Activity) cETContext).findViewById(android.R.id.content)).getChildAt(0);
			else
				rootView = getRootView();// context is not an Activity
			rootViewRect = new Rect();
			getRootView().getGlobalVisibleRect(rootViewRect);

			Activity activity = getActivity(cETContext);
			Rect frame = new Rect();
			activity.getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(frame);
			statusBarHeight = frame.top;
			screenHeight = frame.bottom;
			screenWidth = frame.right;

			// The keyboard is taken as the lower half of the visible frame. For example, with
			// frame.bottom 1920 the keyboard height is 960; a field whose top is 600 px above the
			// bottom gives cEditTextPush 360.
			cKeyBoardHeight = screenHeight / 2;

			Rect viewFrame = new Rect();
			getGlobalVisibleRect(viewFrame);
			int[] location = new int[2];
			getLocationOnScreen(location);
			// Outside an Activity the view's own visible height is also subtracted.
			if (cETContext instanceof Activity)
				cEditTextHeight = screenHeight - location[1];
			else
				cEditTextHeight = screenHeight - location[1] - (viewFrame.bottom - viewFrame.top);

			// A field already in the upper half leaves cEditTextPush at 0, and push and pull then
			// do nothing.
			if (cEditTextHeight < cKeyBoardHeight)
				cEditTextPush = cKeyBoardHeight - cEditTextHeight;

			/** push ceditTextView */
			if (cKeyBoardSet.isShowing() && !pushFlag) 
			{
				handler.sendEmptyMessageDelayed(HANDLE_PUSH_CEDITTEXT,
						delayCEditText);
			}
		}
	}

	synchronized private void pushCEditTextView() {
		// pushFlag pairs each push with one pull, so repeated pushes from the delayed messages and
		// the direct show move the layout only once.
		if (cEditTextPush == 0 || pushFlag) {
			return;
		}
		pushFlag = true;
		if(dialog != null)
		{
			// Inside a dialog the whole dialog window is moved up by cEditTextPush instead of
			// relaying out the content view.
			WindowManager.LayoutParams lap = dialog.getWindow().getAttributes(); 
			lap.y -= cEditTextPush; 
			dialog.getWindow().setAttributes(lap);
			return;
		}
		rootView.layout(rootViewRect.left, rootViewRect.top - cEditTextPush,
				rootViewRect.right, rootViewRect.bottom - cEditTextPush);
	}

	synchronized public void pullCEditTextView() {
		if (cEditTextPush == 0 || !pushFlag) {
			return;
		}
		pushFlag = false;
		if(dialog != null)
		{
			WindowManager.LayoutParams lap = dialog.getWindow().getAttributes(); 
			lap.y += cEditTextPush; 
			dialog.getWindow().setAttributes(lap);
			return;
		}
		rootView.layout(rootViewRect.left, rootViewRect.top,
				rootViewRect.right, rootViewRect.bottom);
	}

	synchronized public void showCKeyBoardView() {
		pushCEditTextView();
		cKeyBoardSet.show();

		if (cTextAttrSet.outsideClose) {
			if (cETContext instanceof Activity)
				dispatchOnTouch((ViewGroup) activity.getWindow().getDecorView());
			else
				dispatchOnTouch((ViewGroup) getRootView());
		}

		// Only one blink thread runs at a time; a live thread is reused on repeated shows.
		if (cursorThread == null || !cursorThread.isAlive()) {
			// blinks the cursor until interrupted
			cursorThread = new Thread(new Runnable() {
				public void run() {
					try {
						while (true) {
							Thread.sleep(500);
							// Cursor changes are posted through the handler because this thread
							// may not touch the view.
							handler.sendEmptyMessage(HANDLE_HIDE_CURSOR);
							Thread.sleep(500);
							handler.sendEmptyMessage(HANDLE_SHOW_CURSOR);
						}
					} catch (InterruptedException e) {
						// Interrupting the thread ends blinking with the cursor visible.
						handler.sendEmptyMessage(HANDLE_SHOW_CURSOR);
					}
				}
			});
			cursorThread.start();
		}
		rootViewRect = new Rect();
		getRootView().getGlobalVisibleRect(rootViewRect);
	}

	public void hideCKeyBoardView() {
		// Pending delayed push/show messages are dropped first so a scheduled show cannot reopen
		// the keyboard after this hide.
		handler.removeMessages(HANDLE_PUSH_CEDITTEXT);
		handler.removeMessages(HANDLE_SHOW_CKEYBOARD);

		if (cursorThread != null && cursorThread.isAlive())
			cursorThread.interrupt();

		// The pull must come before the dismiss; pushFlag makes it a no-op if no push happened.
		pullCEditTextView();
		cKeyBoardSet.dismiss();
	}

	private OnTouchListener touchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int nAction = event.getAction();
			// Only ACTION_UP is handled, so down and move events pass through unchanged.
			if (nAction != MotionEvent.ACTION_UP)	// only handle up event
				return false;

			if (cKeyBoardSet.isShowing())
			{
				// Tapping this field while the keyboard is up keeps it open.
				if (v == CEditTextView.this)
					return false;
				
				// touching another view hides the keyboard at once
				hideCKeyBoardView();
	
				// Another CEditTextView gets no system input method; a plain EditText gets it
				// toggled on after 450 ms, once the keyboard is gone.
				if (!(v instanceof CEditTextView))
				{
					if (v instanceof EditText)
					{
						MotionEvent evt = event;
						if (evt.getAction() == MotionEvent.ACTION_UP)
						{
							handler.sendEmptyMessageDelayed(HANDLE_SHOW_SYSTEM_INPUT, delaySystemInput);
						}
					}
				}
			}
			else
			{
				if (v == CEditTextView.this)
				{
					v.requestFocus();
					handler.sendEmptyMessageDelayed(HANDLE_PUSH_CEDITTEXT,
							delayCEditText);
					handler.sendEmptyMessageDelayed(HANDLE_SHOW_CKEYBOARD,
							delayCKeyBoard);
					// Consuming the up event keeps EditText from handling the tap itself.
					return true;
				}
			}

			return false;
		}
	};

	/**
	 * Replaces any touch listener already set on every descendant view.
	 */
	private void dispatchOnTouch(ViewGroup viewGroup) {
		if (viewGroup == null)
			return;
		int count = viewGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = viewGroup.getChildAt(i);
			view.setOnTouchListener(touchListener);
			if (view instanceof ViewGroup)
				dispatchOnTouch((ViewGroup) view);
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// The Activity is found behind any context wrappers.
		if (visibility == android.view.View.INVISIBLE && hasFocus()) {
			activity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			hideCKeyBoardView();
		}
		super.onVisibilityChanged(changedView, visibility);
	}

	public void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			// Focus before initialize is dropped at once.
			if (cKbdJniLib == null || cTextAttrSet == null)
            {
                clearFocus();
                return;
            }
			int inputType = getInputType();
			setInputType(InputType.TYPE_NULL); // keeps the system keyboard from showing
			setInputType(inputType);
			setCursorVisible(true);

			Activity parent = getActivity(cETContext);
			// Saved here and restored when focus is lost.
			softInputMode = parent.getWindow().getAttributes().softInputMode;
			InputMethodManager imm = (InputMethodManager) cETContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);

			if (cKbdJniLib != null && cTextAttrSet != null) {
                if (cTextAttrSet.clearWhenOpenKbd) {
                    cKbdJniLib.clearPlaintext();
                    updateContent(0);
                }
                handler.sendEmptyMessageDelayed(HANDLE_PUSH_CEDITTEXT,
                        delayCEditText);
                handler.sendEmptyMessageDelayed(HANDLE_SHOW_CKEYBOARD,
                        delayCKeyBoard);
            }

			// The current clip is saved and replaced with empty text while focused; it is restored
			// on focus loss only if there was one.
			ClipboardManager cmb = (ClipboardManager) cETContext
					.getSystemService(getContext().CLIPBOARD_SERVICE);
			clipData = cmb.getPrimaryClip();
			ClipData data = ClipData.newPlainText("", "");// forbid paste edit operation
			cmb.setPrimaryClip(data);

			// The delayed messages scheduled above call this again; the push is then a no-op and
			// the blink thread is reused.
			showCKeyBoardView();
		} else {
			InputMethodManager imm = (InputMethodManager) cETContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			setCursorVisible(false);
			activity.getWindow().setSoftInputMode(softInputMode);

			if (clipData != null) {
				ClipboardManager cmb = (ClipboardManager) cETContext
						.getSystemService(getContext().CLIPBOARD_SERVICE);
				cmb.setPrimaryClip(clipData);
				clipData = null;
			}
			if (focusLoseCallBack != null)
				focusLoseCallBack.onFocusLost();
		}
	}

	
	private void registerScreenStateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		if (hasInitialize)
			cETContext.unregisterReceiver(screenStateReceiver);
		cETContext.registerReceiver(screenStateReceiver, filter);
	}

	private void unregisterScreenStateReceiver() {
		cETContext.unregisterReceiver(screenStateReceiver);
	}

	private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// Screen-off only hides the keyboard for the focused field.
				if (!hasFocus())
					return;
                hideCKeyBoardView();
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_PUSH_CEDITTEXT:
				pushCEditTextView();
				break;
			case HANDLE_SHOW_CKEYBOARD:
				showCKeyBoardView();
				break;
			case HANDLE_INIT_STATUS_HEIGHT:
				initStatusBarHeight();
				break;
			case HANDLE_SHOW_SYSTEM_INPUT: // show system soft input method
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			case HANDLE_SHOW_CURSOR:
				setCursorVisible(true);
				break;
			case HANDLE_HIDE_CURSOR:
				setCursorVisible(false);
				break;
			}
		};
	};

    public String getCEditTextName()
    {
    	String text = null;
    	if(cKbdJniLib!=null)
    		text = cKbdJniLib.kbd_name;
    	return text;
    }
	
	/**
	 * Returning false from onCreateActionMode stops the selection action mode from starting.
	 */
	private class ActionModeCallBackInterceptor implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(android.view.ActionMode mode, android.view.Menu menu) {
			return false;
		}

		@Override
		public boolean onPrepareActionMode(android.view.ActionMode mode, android.view.Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(android.view.ActionMode mode, android.view.MenuItem item) {
			return false;
		}

		@Override
		public void onDestroyActionMode(android.view.ActionMode mode) {
		}
	}


	boolean canPaste() {
		return false;
	}

	@Override
	public boolean isSuggestionsEnabled() {
		return false;
	}

	boolean canCut() {
		return false;
	}

	boolean canCopy() {
		return false;
	}

	boolean canSelectAllText() {
		return false;
	}

	boolean canSelectText() {
		return false;
	}

	boolean textCanBeSelected() {
		return false;
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
		return false;
	}
	
	/** Returns the ciphertext of the input. */
	public String getValue(String hash) throws Exception {
		if (!hasInitialize)
			throw new Exception(notInitialize);
		// Without the native library this returns null instead of throwing.
		if (cKbdJniLib == null)
			return null;

		String result = cKbdJniLib.getCiphertext(hash);
		// lastError() + "" turns a null error into the text "null" so the exception always has a
		// message.
		if (result == null)
			throw new Exception(lastError() + "");
		return result;
	}

	/** Returns the PIN ciphertext of the input. */
	public String getPinValue(String hash) throws Exception {
		if (!hasInitialize)
			throw new Exception(notInitialize);
		if (cKbdJniLib == null)
			return null;

		String result = cKbdJniLib.getPinCiphertext(hash);
		if (result == null)
			throw new Exception(lastError() + "");
		return result;
	}

	public boolean publicKeyModulus(String pubKey) {
		if (cKbdJniLib != null && cKbdJniLib.publicKeyModulus(pubKey))
			return true;
		return false;
	}

	public boolean publicKeyDER(String pubKey) {
		if (cKbdJniLib != null && cKbdJniLib.publicKeyDER(pubKey))
			return true;
		return false;
	}

	public boolean publicKeyBlob(String pubKey) {
		if (cKbdJniLib != null && cKbdJniLib.publicKeyBlob(pubKey))
			return true;
		return false;
	}

	public boolean publicKeyAppModulus(String pubKey) {
		if (cKbdJniLib != null && cKbdJniLib.publicKeyAppModulus(pubKey))
			return true;
		return false;
	}

	public boolean publicKeyAppDER(String pubKey) {
		if (cKbdJniLib != null && cKbdJniLib.publicKeyAppDER(pubKey))
			return true;
		return false;
	}

	public boolean publicKeyAppBlob(String pubKey) {
		if (cKbdJniLib != null && cKbdJniLib.publicKeyAppBlob(pubKey))
			return true;
		return false;
	}

	public boolean publicKeyECC(String pubKeyX, String pubKeyY) {
		if (cKbdJniLib != null && cKbdJniLib.publicKeyECC(pubKeyX, pubKeyY))
			return true;
		return false;
	}

	public short verify() {
		// -1 means there is no native library.
		if (cKbdJniLib == null)
			return -1;
		return cKbdJniLib.verify();
	}

	public void clear() {
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.clearPlaintext();
		setText("");
		setSelection(0);
	}

	public short getLength() {
		if (cKbdJniLib == null)
			return 0;
		return cKbdJniLib.getPlaitextLen();
	}

	public long getVersion() {
		if (cKbdJniLib == null)
			return 0;
		return cKbdJniLib.getVersion();
	}

	public char getComplexDegree() {
		if (cKbdJniLib == null)
			return 'W';
		return cKbdJniLib.getComplexDegree();
	}

	public String lastError() {
		if (cKbdJniLib == null)
			return null;
		return cKbdJniLib.lastError();
	}

	public void setChallengeCode(byte[] challengeCode) {
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setChallengeCode(challengeCode);
	}

	public byte[] getEncryptedPinCode() {
		if (cKbdJniLib == null)
			return null;
		return cKbdJniLib.getEncryptedPinCode();
	}

	public void setCalcFactor(String calcFactor) {
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setCalcFactor(calcFactor);
	}

	/**
	 * Must be called after initialize, since cTextAttrSet is only set there; the value is kept in
	 * the attribute copy even without the native library.
	 */
	public void setContentType(short contentType) {
		cTextAttrSet.contentType = contentType;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setContentType(contentType);
	}

	public void setSoftkbdType(short softkbdType) {
		cTextAttrSet.softkbdType = softkbdType;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setKbdType(softkbdType);
	}

	public void setSoftkbdStype(short softkbdStype) {
		cTextAttrSet.softkbdStype = softkbdStype;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setKbdStyle(softkbdStype);
	}

	public void setSoftkbdMode(short softkbdMode) {
		cTextAttrSet.softkbdMode = softkbdMode;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setKbdMode(softkbdMode);
	}

	public void setAccepts(String accepts) {
		cTextAttrSet.accepts = accepts;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setAccepts(accepts);
	}

	public void setMaxLength(short maxlength) {
		cTextAttrSet.maxLength = maxlength;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setMaxLength(maxlength);
	}

	public void setMinLength(short minlength) {
		cTextAttrSet.minLength = minlength;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setMinLength(minlength);
	}

	/**
	 * Not stored in the attribute set, so it is lost if the native library is absent.
	 */
	public void setMode(short mode) {
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setMode(mode);
	}

	public void setAlgorithmCode(String algCode) {
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setAlgorithmCode(algCode);
	}

	public void setHashRandom(String randomFactor) {
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setHashRandom(randomFactor);
	}

	public void setDictionaryFilter(String rules) {
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setDictionaryFilter(rules);
	}

	public String getMeasureValue() {
		if (cKbdJniLib == null)
			return null;
		return cKbdJniLib.getMeasureValue();
	}

	public void setFinishMode(short finishMode) {
		cTextAttrSet.finishMode = finishMode;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setFinishMode(finishMode);
	}

	/**
	 * Only stored in the attribute set; nothing is passed to the native library here.
	 */
	public void setZoomOut(float scaleX, float scaleY) {
		cTextAttrSet.isZoomOut = true;
		cTextAttrSet.zoomOutScaleX = scaleX;
		cTextAttrSet.zoomOutScaleY = scaleY;
	}

	public void setKbdRandom(boolean enabled) {
		cTextAttrSet.kbdRandom = enabled;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setKbdRandom(enabled);
	}

	public void setConfirmStyle(short confirmStyle) {
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setConfirmStyle(confirmStyle);
	}

	public void setFocusLoseCallBack(CFocusLoseCallBack callBack) {
		focusLoseCallBack = callBack;
	}

	public void setKeyBoardStateCallBack(CKeyBoardStateCallBack callBack) {
		stateCallBack = callBack;
	}

}
