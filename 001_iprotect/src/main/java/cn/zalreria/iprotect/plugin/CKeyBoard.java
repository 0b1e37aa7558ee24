/*
 * Drives one secure keyboard from the app side. The constructor opens a CKbdJniLib session named
 * after the keyboard. initCSoftKeyBoard pushes an attribute set into native code and raises the
 * initial flag, and openCKbd starts CKbdActivity with those attributes packed into a Bundle. Talk
 * with the activity goes through LocalBroadcastManager, using action names that end with the
 * native handle: closeCKbd sends a close command, and an inner receiver takes open, close and
 * update notices and hands them to an optional state listener. Until initialization succeeds, most
 * getters return a default value and most setters do nothing; after that they forward to the
 * native wrapper.
 */
package cn.zalreria.iprotect.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

//-----------------------------------------------------------------------------
//	C安全键盘
//-----------------------------------------------------------------------------
public class CKeyBoard {

	private Context 	context;						//上下文
	/**
	 * Prefix for commands sent to the keyboard activity; "_" and the handle are appended before
	 * use.
	 */
	private String 	CKBD_RECEIVED = "CKBD.ACTION_EDIT.HANDLE";
	/**
	 * Prefix for notices coming back from the activity; with handle 3 the action becomes
	 * "CET.ACTION_EDIT.HANDLE_3".
	 */
	private String 	CET_RECEIVED = "CET.ACTION_EDIT.HANDLE";
	private CKbdJniLib 		ckbd 		= null;			//C安全键盘底层库
	private CEditTextAttrSet	attrSet;					//键盘属性
	/**
	 * Sent to the activity in the Bundle and changed by setPopMode.
	 */
	private boolean 	popMode = true;					//密码键盘是否分为两页
	/**
	 * Like popMode, this goes into the Bundle from this field rather than from attrSet, and
	 * setFinishMode updates it.
	 */
	private short 		finishMode = CEditTextAttrSet.SOFT_KBD_FINISH_MODE_CLOSE;

	/**
	 * Non-null exactly while registered, so the start and close helpers register or unregister it
	 * at most once.
	 */
	private CEditTextReceiver 	infoReceiver = null;
	/**
	 * Set only by a successful initCSoftKeyBoard; most of the methods below check it.
	 */
	private boolean 		  	initial = false;

	private CKeyBoardStateInterface ckbdStateInterface = null;
	/**
	 * Passed as the first argument to the listener, and stays null until setWebViewStateFuncName
	 * is called.
	 */
	private String ckbdStateFuncName = null;

	private String cKbdName = null;

	public CKeyBoard(Context context, String cKbdName){
		this.context = context;

		this.cKbdName = cKbdName;
		ckbd = new CKbdJniLib(cKbdName);
	}

	/**
	 * A null attr returns false and leaves initial unchanged. Otherwise attr is kept by reference
	 * and its name is overwritten with this keyboard's name, so later setters such as setMaskChar
	 * change the caller's object.
	 */
	public boolean initCSoftKeyBoard(CEditTextAttrSet attr){
		if ( attr == null )
			return false;
		attrSet = attr;
		attrSet.name = this.cKbdName;

		ckbd.setKbdType(attr.softkbdType);
		ckbd.setKbdStyle(attr.softkbdStype);
		ckbd.setAccepts(attr.accepts);
		ckbd.setMaxLength(attr.maxLength);
		ckbd.setMinLength(attr.minLength);

		ckbd.setKbdRandom(attr.kbdRandom);
		ckbd.setKbdRandomType(attr.kbdRandomType);
		ckbd.setContentType(attr.contentType);
		ckbd.setKbdMode(attr.softkbdMode);
		ckbd.setSwitchMode(attr.switchMode);

		// Raised only after every native setter above has run.
		initial = true;
		return true;
	}
	//-----------------------------------------------------------------------------
	//启动键盘Activity.
	//-----------------------------------------------------------------------------
	private void onStartActivity(){
		// The early return keeps a repeated open from registering a second receiver.
		if ( infoReceiver != null )
			return;

		// The handle suffix gives each keyboard its own channel, and it matches the action the
		// inner receiver checks.
		String receiverHandle = CET_RECEIVED + "_" + ckbd.kbd_handle;
		infoReceiver = new CEditTextReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(receiverHandle);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance( context );
		lbm.registerReceiver( infoReceiver, filter );
	}

	//-----------------------------------------------------------------------------
	//关闭键盘Activity.
	//-----------------------------------------------------------------------------
	private void onCloseActivity(){
		// Does nothing when no receiver is registered, so closeCKbd and destroy can both call it.
		if ( infoReceiver == null )
			return;

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance( context );
		localBroadcastManager.unregisterReceiver(infoReceiver);
		infoReceiver = null;
	}

	//-----------------------------------------------------------------------------
	//组建键盘参数信息
	//-----------------------------------------------------------------------------
	public Bundle createKbdAttrSet(){
		// Reads attrSet directly, so it needs initCSoftKeyBoard to have stored one first.
		Bundle bundle = new Bundle();
		bundle.putString ("cEditTextName", attrSet.name);
		bundle.putBoolean("kbdVibrator", attrSet.kbdVibrator);
		// maskChar is turned into a one-character string.
		bundle.putString ("maskStr", attrSet.maskChar+"");                                 //掩码
		bundle.putInt  ("textColor", attrSet.textColor);//文本颜色
		bundle.putShort("softkbdView", attrSet.softkbdView);//控件的类型
		bundle.putShort("softkbdType", attrSet.softkbdType);//键盘类型
		bundle.putBoolean("popMode", popMode );            //是否翻页
		bundle.putShort("finishMode", finishMode);
		bundle.putBoolean("clearWhenOnPause", attrSet.clearWhenOnPause);
		bundle.putBoolean("isZoomOut",attrSet.isZoomOut);
		bundle.putFloat("zoomOutScaleX",attrSet.zoomOutScaleX);
		bundle.putFloat("zoomOutScaleY",attrSet.zoomOutScaleY);
		return bundle;
	}

	//-----------------------------------------------------------------------------
	//键盘展现, 启动键盘Activity
	//-----------------------------------------------------------------------------
	public void	openCKbd(){
		// Does nothing until initCSoftKeyBoard has succeeded.
		if ( initial == false )
			return;

		//启动Activity
		Intent intent = new Intent(context, CKbdActivity.class);

		intent.putExtras(createKbdAttrSet());
		context.startActivity(intent);
		// Starts listening for notices from the activity that was just launched.
		onStartActivity();	//注册广播监听器
	}

	/**
	 * Does not check initial and registers no receiver. The outcome comes back through the given
	 * activity's onActivityResult with requestCode.
	 */
	public void openCkbdForPay(Activity activity,int requestCode){
		Intent intent = new Intent();
		intent.setClass(activity, CKbdForPayActivity.class);

		intent.putExtras(createKbdAttrSet());

		activity.startActivityForResult(intent, requestCode);
	}

	//-----------------------------------------------------------------------------
	//键盘关闭,发送关闭Activity消息
	//-----------------------------------------------------------------------------
	public void	closeCKbd(){
		// Does nothing until initCSoftKeyBoard has succeeded.
		if ( initial == false )
			return;

		//发送消息到键盘Activity
		Intent intent = new Intent();
		// Commands use the CKBD prefix, while notices use the CET prefix.
		String receiverHandle = CKBD_RECEIVED + "_" + ckbd.kbd_handle;

		intent.setAction( receiverHandle );
		intent.putExtra("CKbdHandle", ckbd.kbd_handle );//每个输入框添加一个handle值,key为"CKbdHandle"
		intent.putExtra("CKbdCommand", "close");
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance( context );
		localBroadcastManager.sendBroadcast(intent);
		// Unregisters right after sending, so notices the activity sends after this point do not
		// reach the state listener.
		onCloseActivity();
	}

	//-----------------------------------------------------------------------------
	//注销sdk
	//-----------------------------------------------------------------------------
	public void destroy(){
		// The receiver goes with the native session. The initial flag is left as it is.
		onCloseActivity();
		ckbd.destroy();
	}

	//-----------------------------------------------------------------------------
	//注册键盘状态监听器
	//-----------------------------------------------------------------------------
	public void setStateInterface(CKeyBoardStateInterface cKeyBoardStateInterface){
		// May be null; the receiver checks for that before each call.
		ckbdStateInterface = cKeyBoardStateInterface;
	}

	public void setWebViewStateFuncName(String name){
		ckbdStateFuncName = name;
	}

	private class	CEditTextReceiver extends BroadcastReceiver{
		/**
		 * Evaluated when the receiver is built, so it reads the same handle that onStartActivity
		 * used for its filter.
		 */
		String receiverHandle = CET_RECEIVED + "_" + ckbd.kbd_handle;
		String updateInfo = "UpdateInfo";
		String closeInfo = "CloseInfo";
		String openInfo = "OpenInfo";

		String cKbdInfo;
		int kbdHandle;

		private CEditTextReceiver(){
		}

		public void onReceive(Context context, Intent intent) {
			// Ignores any broadcast whose action differs from this keyboard's channel.
			if ( !intent.getAction().equals(receiverHandle) )
				return;

			// A missing extra defaults to -1 and is dropped, unless the native handle is also -1.
			kbdHandle = intent.getIntExtra("CKbdHandle", -1 );
			if ( kbdHandle != ckbd.getNativeHandle() )
				return;

			cKbdInfo = intent.getStringExtra("CKbdInfo");
			// Notices without CKbdInfo are ignored, and so never reach the listener.
			if ( cKbdInfo == null )
				return;

			cKbdInfo.toLowerCase().compareTo(updateInfo.toLowerCase());

			// 窗口关闭消息
			if ( cKbdInfo.toLowerCase().compareTo(closeInfo.toLowerCase()) == 0 ){
				// Unregisters this receiver from inside its own callback; the listener below is
				// still called for this notice.
				onCloseActivity();
			}
			// 窗口开启消息
			if ( cKbdInfo.toLowerCase().compareTo(openInfo.toLowerCase()) == 0 ){
				// Has no effect while the receiver is already registered.
				onStartActivity();
			}

			// Every notice that passes the filters, including unknown ones, reaches the listener
			// along with the current plaintext length.
			if ( ckbdStateInterface != null ){
				ckbdStateInterface.receive(ckbdStateFuncName, cKbdName, cKbdInfo, ckbd.getPlaitextLen());//第一个参数,是该输入框js中的函数名
			}
		}
	}
//-------------------函数列表----------------------------

	public String getValue(String timeStamp){  return initial ? ckbd.getCiphertext(timeStamp) : null; }
	/**
	 * These one-line forwarders return null, false, -1 or 0, or do nothing, before
	 * initCSoftKeyBoard; afterwards they return whatever the native wrapper gives.
	 */
	public String getPinValue(String timeStamp){ return initial ? ckbd.getPinCiphertext(timeStamp) : null; }
	public boolean publicKeyModulus(String keyModulus){ return initial ? ckbd.publicKeyModulus(keyModulus) : false; }
	public boolean publicKeyDER(String keyDer){ return initial ? ckbd.publicKeyDER(keyDer) : false; }
	public boolean publicKeyBlob(String keyBlob){ return initial ? ckbd.publicKeyBlob(keyBlob) : false; }

	public boolean publicKeyAppModulus(String keyModulus){ return initial ? ckbd.publicKeyAppModulus(keyModulus) : false; }
	public boolean publicKeyAppDER(String keyDer){ return initial ? ckbd.publicKeyAppDER(keyDer) : false; }
	public boolean publicKeyAppBlob(String keyBlob){ return initial ? ckbd.publicKeyAppBlob(keyBlob) : false; }

	/**
	 * Not checked against initial, so it reaches native code at any time.
	 */
	public boolean publicKeyECC(String x,String y){ return ckbd.publicKeyECC(x,y); }
	public short verify(){  return initial ? ckbd.verify() : -1; }
	public void clear(){ if ( initial == false ) return; ckbd.clearPlaintext(); }
	public short getLength(){ return initial ? ckbd.getPlaitextLen() : 0; }
	public long getVersion(){ return initial ? ckbd.getVersion() : 0; }
	public char getComplexDegree(){ return initial ? ckbd.getComplexDegree() : 0; }
	public String lastError(){ return initial ? ckbd.lastError() : null; }
	public void setChallengeCode(byte[] code){ if ( initial == false ) return; ckbd.setChallengeCode(code); }
	public byte[] getEncryptedPinCode(){ return initial ? ckbd.getEncryptedPinCode() : null; }
	public void setCalcFactor(String factor){ if ( initial == false ) return; ckbd.setCalcFactor(factor); }
	public void setContentType(int contentType){ if (initial == false) return; ckbd.setContentType(contentType); }
	public void setSoftkbdType(short softkbdType){if (initial == false) return; ckbd.setKbdType(softkbdType);}
	public void setSoftkbdStyle(short softkbdStype){if (initial == false) return; ckbd.setKbdStyle(softkbdStype);}
	/**
	 * Changes only attrSet, which takes effect when the next Bundle is built for an open.
	 */
	public void setSoftkbdView(short softkbdView){if (initial == false) return; attrSet.softkbdView = softkbdView;}
	public void setSoftkbdMode(short softkbdMode){if (initial == false) return; ckbd.setKbdMode(softkbdMode);}
	public void setAccepts(String accepts){if (initial == false) return; ckbd.setAccepts(accepts);}
	public void setMaxLength(short maxlength){if (initial == false) return; ckbd.setMaxLength(maxlength);}
	public void setMinLength(short minlength){if (initial == false) return; ckbd.setMinLength(minlength);}
	public void setMode(short mode){ if (initial == false) return; ckbd.setMode(mode); }

	/**
	 * These three are not checked against initial and forward straight to native code.
	 */
	public void setAlgorithmCode(String algorithmCode) { ckbd.setAlgorithmCode(algorithmCode); };
	public void setHashRandom( String salt ) { ckbd.setHashRandom(salt); };
	public void setDictionaryFilter( String dictFilter ) { ckbd.setDictionaryFilter(dictFilter); };

	/**
	 * The same action string the inner receiver listens on.
	 */
	public String getReceiverAction(){ return CET_RECEIVED + "_" + ckbd.kbd_handle; }
	public String getMeasureValue(){ return ckbd.getMeasureValue(); }
	/**
	 * Stored for the Bundle and pushed to native code at the same time.
	 */
	public void setPopMode(boolean mode){ popMode = mode; ckbd.setPopMode(mode); }
	public void setSoftkbdRandom(boolean isRandom){ ckbd.setKbdRandom(isRandom); }
	public void setFinishMode(short mode){ finishMode = mode; ckbd.setFinishMode(mode); }
	/**
	 * Changes attrSet only and is not checked against initial, so it needs initCSoftKeyBoard to
	 * have set attrSet first.
	 */
	public void setMaskChar(char maskChar){ attrSet.maskChar = maskChar; }
	public char getMaskChar(){return attrSet.maskChar;}
	public void setVibrator(boolean flag){attrSet.kbdVibrator=flag;}
	public void setSwitchMode(short switchMode){ ckbd.setSwitchMode(switchMode); }

	/**
	 * Raises isZoomOut; nothing in this class sets it back to false, and the scales reach the
	 * activity through the next Bundle.
	 */
	public void setZoomOut(float zoomOutX,float zoomOutY){
		attrSet.isZoomOut=true;
		attrSet.zoomOutScaleX=zoomOutX;
		attrSet.zoomOutScaleY=zoomOutY;
	}
}
