/*
 * A masked input field that blocks the system keyboard and drives a custom keyboard through
 * CKeyBoardSet. The typed characters are held by a CKbdJniLib instance, and the field only shows
 * mask characters. initialize must run before the field can keep focus: it builds the keyboard and
 * native library and schedules one screen measurement. Gaining focus posts delayed messages to the
 * handler that lift the root view and show the keyboard. Losing focus, screen-off, hiding or an
 * outside tap dismisses the keyboard and restores the layout. While focused, the clipboard holds
 * an empty clip, and selection, copy and paste are refused.
 */
package cn.zalreria.iprotect.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;

import java.util.UUID;

public class CEditTextView extends EditText {
	
	// 状态栏/屏幕相关高度
	private int statusBarHeight = 0;
	/**
	 * Filled once by initStatusBarHeight from the window's visible display frame; they stay 0
	 * until that message runs.
	 */
	private int screenHeight = 0;
	private int screenWidth = 0;
	
	// 键盘/区域高度
	private int cEditTextHeight = 0;
	/**
	 * The assumed keyboard height, set to half the visible screen height.
	 */
	private int cKeyBoardHeight = 0;
	/**
	 * How far the root view is lifted so the field's bottom clears the keyboard area; it stays 0
	 * when the field already sits above that area, and both push and restore are skipped.
	 */
	private int cEditTextPush = 0;
	
	// 多线程通讯消息值
	private final int HANDLE_PUSH_CEDITTEXT = 1000;
	/**
	 * Message codes dispatched by the handler, so layout and keyboard work always runs on the
	 * handler's thread.
	 */
	private final int HANDLE_SHOW_CKEYBOARD = 1001;
	private final int HANDLE_INIT_STATUS_HEIGHT = 1002;
	private final int HANDLE_SHOW_SYSTEM_INPUT = 1003;
	
	// 游标消息值
	private final int HANDLE_SHOW_CURSOR = 2000;
	/**
	 * Posted by the cursor thread to blink the cursor.
	 */
	private final int HANDLE_HIDE_CURSOR = 2001;

	// 弹出控件时间延迟
	private static final int delayTime = 120;
	/**
	 * Derived in onConstruction from delayTime.
	 */
	private int delayCKeyBoard;
	private int delayCEditText;
	private int delaySystemInput;
	
	private View rootView;
	private Context cETContext;
	private CEditTextAttrSet cTextAttrSet;
	private CKeyBoardSet cKeyBoardSet;
	private CKbdJniLib cKbdJniLib;
	
	/**
	 * Set by the first initialize; getValue and getPinValue throw until it is true.
	 */
	private boolean hasInitialize = false;
	/**
	 * Window soft-input mode saved on focus and written back, with the forward-navigation flag
	 * added, on blur.
	 */
	private int softInputMode;
	
	private CKeyBoardFinishCallBack finishCallBack = null;
	private final String notInitialize = "uninitialized";
	/**
	 * Clipboard content saved on focus; null means nothing to restore, so it is restored at most
	 * once.
	 */
	private ClipData clipData = null;
	
	private Thread cursorThread;
	private final String TAG = "CEditTextView";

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

	/**
	 * Shared by all three constructors. It registers the screen-off receiver, so onDestroy must be
	 * called to unregister it.
	 */
	private void onConstruction (Context context) {
		cETContext = context;
		
		// With delayTime 120: the push waits 180 ms, the keyboard 120 ms and the system keyboard
		// 360 ms.
		delayCEditText = delayTime * 3 / 2;
		delayCKeyBoard = delayTime;
		delaySystemInput = delayTime * 3;
		
		registerScreenStateReceiver();
		
		// 对粘贴复制代码进行屏蔽
		setCustomSelectionActionModeCallback(new ActionModeCallBackInterceptor());
		
		// Together with the action-mode interceptor, this keeps selection handles and the
		// copy/paste menu from appearing.
		setLongClickable(false);
	}
	
	public void initialize(CEditTextAttrSet attrSet) {
		initialize(attrSet, null);
	}
	
	/**
	 * A name equal to the default label is replaced with a random UUID in the caller's object,
	 * before that object is copied.
	 */
	public void initialize(CEditTextAttrSet attrSet, CKeyBoardFinishCallBack finishCallBack) {
		if (attrSet.name.equals("CC-iProtect plugin")) {
			attrSet.name = UUID.randomUUID().toString();
		}
		
		// The field keeps its own copy, so the setters below change this copy and not the caller's
		// object.
		cTextAttrSet = new CEditTextAttrSet(attrSet);
		
		// 键盘类型设置
		setSingleLine();
		setTextColor(cTextAttrSet.textColor);
		// With switchMode 1, keyboard type 1 is turned into type 2.
		if ((cTextAttrSet.switchMode == 1) && 
			(cTextAttrSet.softkbdType == 1)) {
			cTextAttrSet.softkbdType = 2;
		}
		
		// Only the first call builds the keyboard set and native library, and only that call's
		// callback reaches them; later calls just refresh the attributes and the stored callback.
		if (!hasInitialize) {
			cKeyBoardSet = new CKeyBoardSet(cETContext);
			
			// 初始化键盘
			cKbdJniLib = cKeyBoardSet.onInitialize(this, cTextAttrSet, finishCallBack);
		}
		
		this.finishCallBack = finishCallBack;
		// The screen measurement is posted 240 ms later (delayTime * 2); it reads the field's
		// on-screen rectangle.
		hasInitialize = true;
		
		// 初始化状态栏
		handler.sendEmptyMessageDelayed(HANDLE_INIT_STATUS_HEIGHT, delayTime * 2);
	}
	
	/**
	 * Pairs with the registration done in onConstruction and stops the blink thread.
	 */
	public void onDestroy() {
		unregisterScreenStateReceiver();
		if (cursorThread != null) {
			cursorThread.interrupt();
		}
	}
	
	/**
	 * Builds plaitextLen mask characters and moves the caret to the end; with 3 and '*' the text
	 * is "***", and 0 gives an empty field.
	 */
	public void updateContent(int plaitextLen) {
		String str = "";
		
		for (int i = 0; i < plaitextLen; i++) {
			str += cTextAttrSet.maskChar;
		}
		
		setText(str);
		setSelection(this.length());
	}
	
	public void onFinishInput() {
		hideCKeyBoardView();
	}
	
	/**
	 * Runs its body only while statusBarHeight is 0, and the context must be an Activity. For
	 * example, a frame from 50 to 1920 gives a keyboard height of 960; a field bottom at 1400
	 * gives 520, which is below 960, so the push is 440.
	 */
	private void initStatusBarHeight() {
		if (statusBarHeight == 0) {
			rootView = ((ViewGroup) ((Activity)cETContext).findViewById(
					android.R.id.content)).getChildAt(0);
			Rect frame = new Rect();
			((Activity)cETContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			statusBarHeight = frame.top;
			
			screenHeight = frame.bottom;
			screenWidth = frame.right;
			
			cKeyBoardHeight = screenHeight / 2;
			
			getGlobalVisibleRect(frame);
			cEditTextHeight = screenHeight - frame.bottom;
			
			if (cEditTextHeight < cKeyBoardHeight) {
				cEditTextPush = cKeyBoardHeight - cEditTextHeight;
			}
		}
	}
	
	/**
	 * Lays the root view out shifted up by cEditTextPush while keeping its full screen size;
	 * hideCKeyBoardView lays it back at 0.
	 */
	private synchronized void pushCEditTextView() {
		if (cEditTextPush != 0) {
			rootView.layout(0, -cEditTextPush, screenWidth, screenHeight - cEditTextPush);	
		}
		
		Log.e(TAG, "pushCEditTextView");
	}
	
	/**
	 * With outsideClose, every view in the decor tree gets touchListener. A new blink thread
	 * starts only when none is alive, so repeated shows share one thread.
	 */
	private synchronized void showCKeyBoardView() {
		cKeyBoardSet.show();
		
		if (cTextAttrSet.outsideClose) {
			dispatchOnTouch((ViewGroup)((Activity) cETContext).getWindow().getDecorView());
		}
		
		if (cursorThread == null || !cursorThread.isAlive()) {
			// The thread only posts messages, so setCursorVisible runs on the handler's thread. On
			// interrupt it posts a final show, so the cursor ends up visible.
			cursorThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						while (true) {
							Thread.sleep(500);
							handler.sendEmptyMessage(HANDLE_HIDE_CURSOR);
							Thread.sleep(500);
							handler.sendEmptyMessage(HANDLE_SHOW_CURSOR);
						}
					} catch (InterruptedException e) {
						handler.sendEmptyMessage(HANDLE_SHOW_CURSOR);
					}
				}
			});
			
			cursorThread.start();
		}
	}
	
	/**
	 * Pending push and show messages are removed first, so a delayed show queued by focus cannot
	 * reopen the keyboard after this dismissal.
	 */
	public void hideCKeyBoardView() {
		handler.removeMessages(HANDLE_PUSH_CEDITTEXT);
		handler.removeMessages(HANDLE_SHOW_CKEYBOARD);
		
		if (cursorThread != null && cursorThread.isAlive()) {
			cursorThread.interrupt();
		}
		
		if (cEditTextPush != 0) {
			rootView.layout(0, 0, screenWidth, screenHeight);
		}
		
		cKeyBoardSet.dismiss();
	}
	
	/**
	 * Acts only on ACTION_UP; returning false lets the touched view handle the touch as usual.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() != MotionEvent.ACTION_UP) {
				return false;
			}
			
			if (cKeyBoardSet.isShowing()) {
				if (v == CEditTextView.this) {
					return false;
				}
				
				// A tap on another view closes the keyboard. If that view is a plain EditText, not
				// a CEditTextView, the system keyboard is toggled 360 ms later.
				hideCKeyBoardView();
				
				// 实现软件自带键盘输入
				if (!(v instanceof CEditTextView)) {
					if (v instanceof EditText) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							handler.sendEmptyMessageDelayed(HANDLE_SHOW_SYSTEM_INPUT, delayTime * 3);
						}
					}
				}
				
			}
			else {
				// A tap on this focused field while the keyboard is hidden is consumed and schedules
				// the same show sequence as gaining focus. On an unfocused field the tap goes on, so
				// the field takes focus, which shows the keyboard.
				if (v == CEditTextView.this && hasFocus()) {
					handler.sendEmptyMessageDelayed(HANDLE_PUSH_CEDITTEXT, delayCEditText);
					handler.sendEmptyMessageDelayed(HANDLE_SHOW_CKEYBOARD, delayCKeyBoard);
					return true;
				}
			}
			
			return false;
		}
	};
	
	/**
	 * Walks the tree depth-first. setOnTouchListener replaces any listener a view already had.
	 */
	private void dispatchOnTouch(ViewGroup viewGroup) {
		if (viewGroup == null) 
			return;
		
		int childCount = viewGroup.getChildCount();
		for (int i=0; i<childCount; i++) { 
			View view = viewGroup.getChildAt(i);
			view.setOnTouchListener(touchListener);
			
			if (view instanceof ViewGroup) {
				dispatchOnTouch((ViewGroup)view);
			}
		}
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Hidden while focused: the window's soft-input mode is set to unchanged and the custom
		// keyboard is dismissed.
		if ((visibility==View.INVISIBLE)) {
            if (hasFocus()) {
            	((Activity)cETContext).getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
                hideCKeyBoardView();
            }
        }
		
		super.onVisibilityChanged(changedView, visibility);
	}
	
	@Override
	public void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {		
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			// Focus is given up at once if initialize has not built the native library and
			// attributes.
			if ((cKbdJniLib == null) || (cTextAttrSet == null)) {
				clearFocus();
				return;
			}
			
			int inputType = this.getInputType();
			this.setInputType(InputType.TYPE_NULL);
			this.setInputType(inputType);
			
			setCursorVisible(true);
			softInputMode = ((Activity)cETContext).getWindow().getAttributes().softInputMode;
			
			InputMethodManager imm = (InputMethodManager) 
					cETContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The system keyboard is hidden so that only the custom keyboard appears.
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			
			if ((cKbdJniLib != null) && (cTextAttrSet != null)) {
				// With clearWhenOpenKbd, both the native plaintext and the shown mask are emptied
				// on every focus.
				if (cTextAttrSet.clearWhenOpenKbd) {
					cKbdJniLib.clearPlaintext();
					updateContent(0);
				}
			
				// The keyboard shows at 120 ms, before the layout is lifted at 180 ms.
				handler.sendEmptyMessageDelayed(HANDLE_PUSH_CEDITTEXT, delayCEditText);
				handler.sendEmptyMessageDelayed(HANDLE_SHOW_CKEYBOARD, delayCKeyBoard);
			}
			
			ClipboardManager clipboardManager = (ClipboardManager)cETContext.
					getSystemService(Context.CLIPBOARD_SERVICE);
			// The current clip is saved and replaced by an empty plain-text clip until blur
			// restores it.
			clipData = clipboardManager.getPrimaryClip();
			ClipData data = ClipData.newPlainText("", "");
			clipboardManager.setPrimaryClip(data);
		}
		else {
			InputMethodManager imm = (InputMethodManager) 
					cETContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			setCursorVisible(false);
			hideCKeyBoardView();
			
			((Activity)cETContext).getWindow().setSoftInputMode(
					softInputMode | WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION);
			
			// Restores the clip saved on focus and then drops it, so a later blur without a new
			// focus does not write it again.
			if (clipData != null) {
				ClipboardManager clipboardManager = (ClipboardManager)cETContext.
						getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.setPrimaryClip(clipData);
				
				clipData = null;
			}
		}
	}
	
	
	/**
	 * Registered on the field's context for ACTION_SCREEN_OFF only.
	 */
	private void registerScreenStateReceiver() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		
		this.cETContext.registerReceiver(screenStateReceiver, filter);
	}
	
	private void unregisterScreenStateReceiver() {
		this.cETContext.unregisterReceiver(screenStateReceiver);
	}
	
	private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Only the focused field dismisses its keyboard when the screen turns off.
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				if (!hasFocus())
					return;
				
				hideCKeyBoardView();
			}
		}
	};
	
	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper, which here is
	 * the thread that builds the view.
	 */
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
					
				case HANDLE_SHOW_SYSTEM_INPUT:
					InputMethodManager imm = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Toggles the system keyboard for the plain EditText that was tapped while the
					// custom keyboard was open.
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					break;
					
				case HANDLE_SHOW_CURSOR:
					setCursorVisible(true);
					break;
					
				case HANDLE_HIDE_CURSOR:
					setCursorVisible(false);
					break;
					
				default:
					break;
			}
		};
	};
	
	/**
	 * Returns the native instance's name, or null before initialize.
	 */
	public String getCEditTextName() {
		if (cKbdJniLib != null)
			return cKbdJniLib.kbd_name;
		else
			return null;
	}
	
	/**
	 * Throws if initialize never ran and returns null without a native library. A null ciphertext
	 * becomes an Exception carrying lastError(); because of + "", a null error becomes the text
	 * "null".
	 */
	public String getValue(String timeStamp) throws Exception {
		if (!hasInitialize)
			throw new Exception(notInitialize);
		
		if (cKbdJniLib == null)
			return null;
		
		String value = cKbdJniLib.getCiphertext(timeStamp);
		if (value == null)
			throw new Exception(lastError() + "");
		return value;
	}
	
	public String getPinValue(String timeStamp) throws Exception {
		if (!hasInitialize)
			throw new Exception(notInitialize);
		
		if (cKbdJniLib == null)
			return null;
		
		String value = cKbdJniLib.getPinCiphertext(timeStamp);
		if (value == null)
			throw new Exception(lastError() + "");
		return value;
	}
	
	/**
	 * Each public-key setter below returns true only when the native library exists and accepts
	 * the key.
	 */
	public boolean publicKeyModulus(String keyModulus) {
		if (cKbdJniLib != null) {
			if (cKbdJniLib.publicKeyModulus(keyModulus))
				return true;
		}
		
		return false;
	}
	
	public boolean publicKeyDER(String keyDer) {
		if (cKbdJniLib != null) {
			if (cKbdJniLib.publicKeyDER(keyDer))
				return true;
		}
		
		return false;
	}
	
	public boolean publicKeyBlob(String keyBlob) {
		if (cKbdJniLib != null) {
			if (cKbdJniLib.publicKeyBlob(keyBlob))
				return true;
		}
		
		return false;
	}
	
	public boolean publicKeyAppModulus(String keyModulus) {
		if (cKbdJniLib != null) {
			if (cKbdJniLib.publicKeyAppModulus(keyModulus))
				return true;
		}
		
		return false;
	}
	
	public boolean publicKeyAppDER(String keyDer) {
		if (cKbdJniLib != null) {
			if (cKbdJniLib.publicKeyAppDER(keyDer))
				return true;
		}
		
		return false;
	}
	
	public boolean publicKeyAppBlob(String keyBlob) {
		if (cKbdJniLib != null) {
			if (cKbdJniLib.publicKeyAppBlob(keyBlob))
				return true;
		}
		
		return false;
	}
	
	public boolean publicKeyECC(String x, String y) {
		if (cKbdJniLib != null) {
			if (cKbdJniLib.publicKeyECC(x, y))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns -1 when there is no native library.
	 */
	public short verify() {
		if (cKbdJniLib == null)
			return -1;
		
		return cKbdJniLib.verify();
	}
	
	/**
	 * Clears both the native plaintext and the displayed mask, with the caret at 0.
	 */
	public void clear() {
		if (cKbdJniLib == null)
			return;
		
		cKbdJniLib.clearPlaintext();
		super.setText("");
		this.setSelection(0);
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
	
	/**
	 * Returns 'W' when there is no native library.
	 */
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
	
	public void setChallengeCode(byte[] code) {
		if (cKbdJniLib == null)
			return;
		
		cKbdJniLib.setChallengeCode(code);
	}
	
	public byte[] getEncryptedPinCode() {
		if (cKbdJniLib == null)
			return null;
		
		return cKbdJniLib.getEncryptedPinCode();
	}
	
	public void setCalcFactor(String factor) {
		if (cKbdJniLib == null)
			return;
		
		cKbdJniLib.setCalcFactor(factor);
	}
	
	/**
	 * This setter and the others that store values write the local attribute copy even without a
	 * native library, so cTextAttrSet must exist, which requires initialize first.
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
	 * This setter and the next three only forward to the native library and store nothing locally.
	 */
	public void setMode(short mode) {
		if (cKbdJniLib == null)
			return;
		
		cKbdJniLib.setMode(mode);
	}
	
	public void setAlgorithmCode(String algorithmCode) {
		if (cKbdJniLib == null)
			return;
		
		cKbdJniLib.setAlgorithmCode(algorithmCode);
	}
	
	public void setHashRandom(String salt) {
		if (cKbdJniLib == null)
			return;
		
		cKbdJniLib.setHashRandom(salt);
	}
	
	public void setDictionaryFilter(String dictFilter) {
		if (cKbdJniLib == null)
			return;
		
		cKbdJniLib.setDictionaryFilter(dictFilter);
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
	 * Only stores the zoom settings in the attribute copy; nothing is sent to the native library
	 * here.
	 */
	public void setZoomOut(float zoomOutX, float zoomOutY) {
		cTextAttrSet.isZoomOut = true;
		cTextAttrSet.zoomOutScaleX = zoomOutX;
		cTextAttrSet.zoomOutScaleY = zoomOutY;
	}
	
	/**
	 * This and the next methods each return false, reporting paste, suggestions, cut, copy and
	 * selection as unavailable.
	 */
	boolean canPaste() {  
        return false;  
    }
	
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
	
	/**
	 * Returns false without calling super, so context-menu actions such as paste do nothing.
	 */
	public boolean onTextContextMenuItem(int id) {  
        return false;  
    }
	
	/**
	 * Returning false from onCreateActionMode cancels the selection action mode, so no copy/paste
	 * toolbar appears.
	 */
	private class ActionModeCallBackInterceptor implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {}
	}
}
