package cn.zalreria.iprotect.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.bangcle.andJni.JniLib1501127043;

import java.lang.reflect.Method;

/**
 * A toast-like view that also handles its own touches through onTouch.
 */
public class BottomExToast implements View.OnTouchListener {

	private static final String TAG = "ExToast";

	//
	// view
	//
	private View mView;
	private WindowManager mWM;
	private android.view.WindowManager.LayoutParams params;
	private Context mContext;
	private int gravity = Gravity.BOTTOM;
	private int flags = 0;
	private int viewHeight = 0;

	private Object mTN;
	private Method show;
	private Method hide;

	private Toast toast;
	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper. Constructing
	 * this class on a thread without one throws RuntimeException.
	 */
	private Handler handler = new Handler();

	/**
	 * hint always
	 */
	public static final int LENGTH_ALWAYS = 0;

	/**
	 * hint short
	 */
	public static final int LENGTH_SHORT = 2;

	/** hint long */
	public static final int LENGTH_LONG = 4;

	/**
	 * By default the hint stays up (LENGTH_ALWAYS, 0) until hide() is called.
	 */
	private int mDuration = LENGTH_ALWAYS;

	private int animations = -1;

	private boolean isShow = false;

	/**
	 * Constructor Toast
	 */
	public BottomExToast(Context context) {
		mContext = context;
		if (toast == null) {
			toast = new Toast(mContext);
		}
	}

	/**
	 * Show message
	 */
	public void show() {
		JniLib1501127043.cV(new Object[]{this, 291});
	}

	/**
	 * Hide message
	 */
	public void hide() {
		JniLib1501127043.cV(new Object[]{this, 284});
	}

	/**
	 * hide runnable
	 */
	private Runnable hideRunnable = new Runnable() {

		// Posting this on handler hides the view after a delay instead of at once.
		public void run() {
			hide();
		}

	};

	/**
	 * show runnable
	 */
	private Runnable showRunnable = new Runnable() {

		// mView must already be non-null when this runs, or it throws NullPointerException.
		public void run() {
			mView.setVisibility(View.VISIBLE);
		}

	};

	/**
	 * Return show status show or hide
	 * @return boolean isShow
	 */
	public boolean isShown() {
		return isShow;
	}

	public void setView(View v) {
		JniLib1501127043.cV(new Object[]{this, v, 290});
	}

	/**
	 * Return view
	 * @return view
	 */
	public View getView() {
		return (View) JniLib1501127043.cL(new Object[]{this, 281});
	}

	/**
	 * Set message's show time
	 * @param d
	 */
	public void setDuration(int d) {
		mDuration = d;
	}

	public int getDuration() {
		return mDuration;
	}

	/**
	 * Set view's margins
	 * @param width
	 * @param height
	 */
	public void setMargin(float width, float height) {
		JniLib1501127043.cV(new Object[]{this, width, height, 287});
	}

	public float getHorizontalMargin() {
		return JniLib1501127043.cF(new Object[]{this, 279});
	}

	public float getVerticalMargin() {
		return JniLib1501127043.cF(new Object[]{this, 280});
	}

	/**
	 * Set position
	 * @param gravity
	 * @param xOffset
	 * @param yOffset
	 */
	public void setGravity(int gravity, int xOffset, int yOffset) {
		JniLib1501127043.cV(new Object[]{this, gravity, xOffset, yOffset, 286});
	}

	public int getGravity() {
		return JniLib1501127043.cI(new Object[]{this, 278});
	}

	public int getXOffset() {
		return JniLib1501127043.cI(new Object[]{this, 282});
	}

	public int getYOffset() {
		return JniLib1501127043.cI(new Object[]{this, 283});
	}

	/**
	 * Static factories. The int overload declares Resources.NotFoundException for an unknown
	 * resId.
	 */
	public static BottomExToast makeText(Context context, CharSequence text,
			int duration) {
		return (BottomExToast) JniLib1501127043.cL(new Object[]{context, text, duration, 294});
	}

	public static BottomExToast makeText(Context context, int resId,
			int duration) throws Resources.NotFoundException {
		return (BottomExToast) JniLib1501127043.cL(new Object[]{context, resId, duration, 293});
	}

	public void setText(int resId) {
		JniLib1501127043.cV(new Object[]{this, resId, 288});
	}

	public void setText(CharSequence s) {
		JniLib1501127043.cV(new Object[]{this, s, 289});
	}

	public int getAnimations() {
		return animations;
	}

	public void setAnimations(int animations) {
		this.animations = animations;
	}

	private void initTN() {
		JniLib1501127043.cV(new Object[]{this, 292});
	}

	/**
	 * Only stores the field. The three-argument setGravity takes a different path and also takes
	 * offsets.
	 */
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public void setFlags(int flags) {
	}

	public void setHeight(int height) {
		this.viewHeight = height;
	}

	private void updateViewPosition() {
		JniLib1501127043.cV(new Object[]{this, 295});
	}

	private float x;
	private float y;
	private float mTouchStartX;
	private float mTouchStartY;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return JniLib1501127043.cZ(new Object[]{this, v, event, 285});
	}
}
