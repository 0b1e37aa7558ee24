/*
 * Wraps one native keyboard session held by the loaded shared library. The constructor asks native
 * code for an integer handle, and each instance method then forwards that handle and its own
 * arguments to a matching private native method, returning the native result unchanged. Surface
 * callbacks for the first page, the second page, the input box and the bubble drive native
 * rendering, and touchEvent passes touches in. Setters configure input rules and public keys
 * before ciphertext is read back. The handle is the state all these calls share, so destroy
 * belongs last; a static helper separately checks whether an su shell can be run.
 */
package cn.zalreria.iprotect.plugin;

import cn.zalreria.iprotect.utils.CBuildConfig;

import java.io.DataOutputStream;

//-----------------------------------------------------------------------------
//	连接C安全键盘底层so库
//-----------------------------------------------------------------------------
public class CKbdJniLib{
	/**
	 * Returns the handle that every other native method here takes as its first argument;
	 * getNativeMessages is the one exception.
	 */
	private native int	createNativeSession(String name);
	private native void destroyNativeSession(int handle);

	private native void setNativeSurfaceCreated(int handle);
	private native void setNativeDrawFrame(int handle);
	private native void setNativeSurfaceChanged(int handle, int width, int height, int vertical);
	private native void setNativeSurfaceClose(int handle);

	private native void setNativePopSurfaceCreated(int handle);
	private native void setNativePopDrawFrame(int handle,boolean isShowInput);
	private native void setNativePopSurfaceChanged(int handle, int width, int height);

	private native void setNativeInputSurfaceCreated(int handle);
	private native void	setNativeInputDrawFrame(int handle);
	private native void	setNativeInputSurfaceChanged(int handle, int width, int height);


	private native void setNativePopTopSurfaceCreated(int handle);
	private native void setNativePopTopDrawFrame(int handle);
	private native void setNativePopTopSurfaceChanged(int handle, int width, int height);


	/**
	 * The int result of native touch handling is handed back unchanged by touchEvent.
	 */
	private native int	setNativeTouchPos(int handle, int type, float x, float y);

	private native void   setNativeAccepts(int handle, String accepts);
	private native void   setNativeMinLength(int handle, short minlength);
	private native void   setNativeMaxLength(int handle, short maxlength);
	private native void   setNativeKbdRandom(int handle, boolean kbdRandom);
	private native void   setNativeKbdRandomType(int handle, short kbdRandomType);
	private native void	setNativeKbdVibrator(int handle, boolean kbdVibrator);
	private native boolean getNativeKbdVibrator(int handle);

	/**
	 * The App group and the plain group are separate native setters, and each takes a key as a
	 * modulus, DER or blob string; the boolean result reports whether native code accepted it.
	 */
	private native boolean setNativePublicKeyAppModulus(int handle, String keyModulus);
	private native boolean setNativePublicKeyAppDER(int handle, String keyDer);
	private native boolean setNativePublicKeyAppBlob(int handle, String keyBlob);

	private native boolean setNativePublicKeyModulus(int handle, String keyModulus);
	private native boolean setNativePublicKeyDER(int handle, String keyDer);
	private native boolean setNativePublicKeyBlob(int handle, String keyBlob);
	private native boolean setNativePublicKeyECC(int handle, String x, String y);

	private native void   setNativeKbdType(int handle, short kbdType);
	private native void   setNativeKbdStyle(int handle, short kbdStyle);
	private native void   setNativeKbdMode(int handle, short kbdMode);
	private native void   setNativeContentType(int handle, int contentType);

	private native long	getNativeVersion(int handle);
	private native short   getNativeVerify(int handle);
	private native short   getNativeContentLen(int handle);
	private native int	clearNativePlaintext(int handle);
	private native char getNativeDegree(int handle);

	/**
	 * randomString is filled from the timeStamp argument of getCiphertext and getPinCiphertext.
	 */
	private native String  getNativeContent(int handle, String randomString);
	private native String  getNativePinContent(int handle, String randomString);
	private native String  getNativeLastError(int handle);
	private native String  getNativeMeasureValue(int handle);
	private native void   setNativeChallengeCode(int handle, byte[] code);
	private native void   setNativeKbdFactor(int handle, String factor);
	private native byte[]  getNativeEncryptedPinCode(int handle);

	private native void setNativeMode(int handle, short mode);
	private native void setNativeAlgorithmCode(int handle, String algorithmCode);               //设置算法类型
	private native void setNativeHashRandom(int handle, String salt);                           //设置弱口令检测中的hash扰动因子
	private native void setNativeDictionaryFilter(int handle, String dictFilter);               //设置弱口令检测中的字典过滤
	/**
	 * Takes no handle, so the messages it returns are not tied to any one session.
	 */
	private native String[] getNativeMessages();
	private native void setNativePopMode(int handle ,boolean popFlag);
	private native void setNativeSwitchMode(int handle, short mode);
	private native void setNativeFinishMode(int handle, short mode);

	static{ 
		// Runs once, when the class is initialized; if the library cannot be loaded,
		// initialization throws and none of the native methods can be reached.
		System.loadLibrary(CBuildConfig.loadLibraryName);
	}

	/**
	 * Stays -1 only until the constructor's native call returns. It is public so CKeyBoard can
	 * append it to its broadcast action names.
	 */
	public int			kbd_handle		= -1;

	public String kbd_name = null;//键盘的名字

	/**
	 * Set by setSurfaceCreated and never cleared in this class, not even by setSurfaceClose or
	 * destroy.
	 */
	public boolean isInitialized=false;

	/**
	 * Each instance creates its own native session, so each one owns exactly one handle.
	 */
	public CKbdJniLib(String name){
		kbd_handle = createNativeSession(name);
		kbd_name = name;
	}

	/**
	 * kbd_handle keeps its value after this call.
	 */
	public void destroy(){
		destroyNativeSession(kbd_handle);
	}

	//第一页
	public void	setSurfaceCreated(){
		// The flag is raised before the native surface-created callback runs.
		isInitialized=true;
		setNativeSurfaceCreated(kbd_handle);
	}
	public void setDrawFrame(){
		setNativeDrawFrame(kbd_handle);
	}
	public void	setSurfaceChanged(int width, int height, int vertical){
		setNativeSurfaceChanged(kbd_handle, width, height, vertical);
	}
	public void	setSurfaceClose(){
		setNativeSurfaceClose(kbd_handle);
	}

	//第二页
	public void	setPopSurfaceCreated(){
		setNativePopSurfaceCreated(kbd_handle);
	}
	/**
	 * isShowInput is passed straight to the native draw of the second page.
	 */
	public void setPopDrawFrame(boolean isShowInput){
		setNativePopDrawFrame(kbd_handle,isShowInput);
	}
	public void	setPopSurfaceChanged(int width, int height){
		setNativePopSurfaceChanged(kbd_handle, width, height);
	}

	//输入框
	public void	setPopTopSurfaceCreated(){
		setNativePopTopSurfaceCreated(kbd_handle);
	}
	public void setPopTopDrawFrame(){
		setNativePopTopDrawFrame(kbd_handle);
	}
	public void	setPopTopSurfaceChanged(int width, int height){
		setNativePopTopSurfaceChanged(kbd_handle, width, height);
	}

	//气泡
	public void setInputSurfaceCreated(){
		setNativeInputSurfaceCreated(kbd_handle);
	}
	public void	setInputDrawFrame(){
		setNativeInputDrawFrame(kbd_handle);
	}
	public void	setInputSurfaceChanged(int width, int height){
		setNativeInputSurfaceChanged(kbd_handle, width, height);
	}

	/**
	 * type, x and y reach native code unchanged, and its int result is returned as is.
	 */
	public int touchEvent(int type, float x, float y){
		return setNativeTouchPos(kbd_handle, type, x, y);
	}

	public boolean	publicKeyAppModulus(String keyModulus){
		return setNativePublicKeyAppModulus(kbd_handle, keyModulus);
	}
	public boolean	publicKeyAppDER(String keyDer){
		return setNativePublicKeyAppDER(kbd_handle, keyDer);
	}
	public boolean	publicKeyAppBlob(String keyBlob){
		return setNativePublicKeyAppBlob(kbd_handle, keyBlob);
	}

	public boolean	publicKeyModulus(String keyModulus){
		return setNativePublicKeyModulus(kbd_handle, keyModulus);
	}
	public boolean	publicKeyDER(String keyDer){
		return setNativePublicKeyDER(kbd_handle, keyDer);
	}
	public boolean	publicKeyBlob(String keyBlob){
		return setNativePublicKeyBlob(kbd_handle, keyBlob);
	}
	public boolean	publicKeyECC(String x,String y){
		return setNativePublicKeyECC(kbd_handle, x,y);
	}
	public void setAccepts(String accepts){
		setNativeAccepts(kbd_handle, accepts);
	}
	public void setMinLength(short minlength){
		setNativeMinLength(kbd_handle, minlength);
	}
	public void setMaxLength(short maxlength){
		setNativeMaxLength(kbd_handle, maxlength);
	}
	public void setKbdRandom(boolean kbdRandom){
		setNativeKbdRandom(kbd_handle, kbdRandom);
	}
	public void	setKbdRandomType(short kbdRandomType){
		setNativeKbdRandomType(kbd_handle, kbdRandomType);
	}
	public void	setKbdVibrator(boolean kbdVibrator){
		setNativeKbdVibrator(kbd_handle, kbdVibrator);
	}
	public boolean	getKbdVibrator(){ return getNativeKbdVibrator(kbd_handle); }

	/**
	 * CKeyBoard also passes this length to its state listener on every notice.
	 */
	public short	getPlaitextLen(){
		return getNativeContentLen(kbd_handle);
	}
	/**
	 * Both ciphertext getters send timeStamp to native code as its random string.
	 */
	public String getCiphertext(String timeStamp){ return getNativeContent(kbd_handle, timeStamp); }
	public String getPinCiphertext(String timeStamp){ return getNativePinContent(kbd_handle, timeStamp); }
	public int		clearPlaintext(){ return clearNativePlaintext(kbd_handle); }
	public char		getComplexDegree(){ return getNativeDegree(kbd_handle); }
	public long getVersion(){ return getNativeVersion(kbd_handle); }
	/**
	 * Returns the cached handle without a native call; CKeyBoard's receiver compares incoming
	 * broadcast handles against this value.
	 */
	public int getNativeHandle(){ return kbd_handle; }
	public short	verify(){
		return getNativeVerify(kbd_handle);
	}
	public void setContentType(int type){ setNativeContentType(kbd_handle, type); }
	public void setKbdType(short kbdType){ setNativeKbdType(kbd_handle, kbdType); }
	public void setKbdStyle(short kbdStyle){
		setNativeKbdStyle(kbd_handle, kbdStyle);
	}
	public void setKbdMode(short kbdMode){
		setNativeKbdMode(kbd_handle, kbdMode);
	}

	public String lastError(){ return getNativeLastError(kbd_handle); }
	public void setChallengeCode(byte[] code){ setNativeChallengeCode(kbd_handle, code); }
	public void setCalcFactor(String factor){ setNativeKbdFactor(kbd_handle, factor); }
	public byte[] getEncryptedPinCode(){ return getNativeEncryptedPinCode(kbd_handle); }
	public String getMeasureValue(){ return getNativeMeasureValue(kbd_handle); }
	public String[] getStringMessages(){ return getNativeMessages(); }

	public void setMode(short mode){
		setNativeMode( kbd_handle, mode );
	};

	//设置算法类型
	public void setAlgorithmCode(String algorithmCode) {
		setNativeAlgorithmCode( kbd_handle, algorithmCode );
	};

	//设置弱口令扰动因子
	public void setHashRandom( String salt )
	{
		setNativeHashRandom(kbd_handle, salt);
	};

	public void setDictionaryFilter( String dictFilter )
	{
		setNativeDictionaryFilter( kbd_handle, dictFilter );
	};

	//设置第二页是否上下滑
	public void setPopMode(boolean popFlag){
		setNativePopMode(kbd_handle,popFlag);
	}

	//设置在非第一页时,点击字符键盘的模式
	public void setSwitchMode(short mode){
		setNativeSwitchMode( kbd_handle, mode );
	}

	public void setFinishMode(short mode){
		setNativeFinishMode(kbd_handle, mode);
	}

	/**
	 * Static, so it needs no session and works before any keyboard is created.
	 */
	public static boolean isRoot() {
		return checkRoot();
	}

	/**
	 * synchronized static, so concurrent callers run the check one at a time on the class lock.
	 */
	private synchronized static boolean checkRoot() {
		Process process = null;
		DataOutputStream os = null;
		try {
			// Starts su, writes exit to its stdin and waits. Any exception, such as su not being
			// found, makes the result false.
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("exit\n");
			os.flush();
			// Blocks the calling thread until the su process ends.
			int exitValue = process.waitFor();
			// A nonzero exit code, for example when su refuses, gives false.
			if (exitValue != 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			// Exceptions thrown during cleanup are only printed, so the result decided in the try
			// block stands.
			try {
				if (os != null) {
					os.close();
				}
				process.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached only when su started and exited with 0.
		return true;
	}

}
