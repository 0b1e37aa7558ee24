/*
 * Shows a caller-supplied view in its own toast-type window through WindowManager: full width, at
 * the bottom by default, and draggable. The window stays up until hide() is called, or it is
 * removed after a set number of seconds. show() first rebuilds the layout params from the gravity,
 * height and animation fields, then adds the view. isShow keeps show() and hide() from adding or
 * removing the window twice. A view must be set, either with setView or through makeText, before
 * show() is called.
 */
package cn.zalreria.iprotect.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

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
	/**
	 * Zero means WRAP_CONTENT when initTN builds the params; any other value is used as the window
	 * height in pixels.
	 */
	private int viewHeight = 0;

	private Object mTN;
	private Method show;
	private Method hide;

	private Toast toast;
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
	 * The default of zero means show() schedules no timed hide.
	 */
	private int mDuration = LENGTH_ALWAYS;

	/**
	 * Passed unchanged as the window animation resource; -1 is the value used when setAnimations
	 * is never called.
	 */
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
		// Adding a view that is already attached makes WindowManager throw, so a second show()
		// while visible does nothing.
		if (isShow) return;
		// The params are rebuilt on each show, so setGravity(int), setHeight and setAnimations
		// take effect only from the next show().
		initTN();
		mWM.addView(mView, params);
		isShow = true;
		// The duration counts seconds; LENGTH_ALWAYS stays until hide().
		if (mDuration != LENGTH_ALWAYS) {
			// For example, LENGTH_SHORT (2) posts hideRunnable after 2000 ms.
			handler.postDelayed(hideRunnable, mDuration * 1000);
		}
	}

	/**
	 * Hide message
	 */
	public void hide() {
		if (!isShow) return;
		// Clearing isShow after removal lets a later show() add the view again.
		mWM.removeView(mView);
		isShow = false;
	}

	/**
	 * hide runnable
	 */
	private Runnable hideRunnable = new Runnable() {

		public void run() {
			hide();
		}

	};

	/**
	 * show runnable
	 */
	private Runnable showRunnable = new Runnable() {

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

	/**
	 * Registers this object as the touch listener, which is what makes the window draggable.
	 */
	public void setView(View v) {
		mView = v;
		mView.setOnTouchListener(this);
	}

	/**
	 * Return view
	 * @return view
	 */
	public View getView() {
		return mView;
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
		toast.setMargin(width, height);
	}

	public float getHorizontalMargin() {
		return toast.getHorizontalMargin();
	}

	public float getVerticalMargin() {
		return toast.getVerticalMargin();
	}

	/**
	 * Set position
	 * @param gravity
	 * @param xOffset
	 * @param yOffset
	 */
	public void setGravity(int gravity, int xOffset, int yOffset) {
		toast.setGravity(gravity, xOffset, yOffset);
	}

	public int getGravity() {
		return toast.getGravity();
	}

	public int getXOffset() {
		return toast.getXOffset();
	}

	public int getYOffset() {
		return toast.getYOffset();
	}

	/**
	 * Wraps the text in a plain TextView, which is the view type that setText later casts to.
	 */
	public static BottomExToast makeText(Context context, CharSequence text,
			int duration) {
		BottomExToast exToast = new BottomExToast(context);
		TextView textView = new TextView(context);
		textView.setText(text);
		exToast.setView(textView);
		exToast.setDuration(duration);
		return exToast;
	}

	public static BottomExToast makeText(Context context, int resId,
			int duration) throws Resources.NotFoundException {
		return makeText(context, context.getResources().getText(resId), duration);
	}

	public void setText(int resId) {
		setText(mContext.getResources().getText(resId));
	}

	/**
	 * Works only when the view is a TextView, as it is for toasts built by makeText.
	 */
	public void setText(CharSequence s) {
		((TextView) mView).setText(s);
	}

	public int getAnimations() {
		return animations;
	}

	public void setAnimations(int animations) {
		this.animations = animations;
	}

	private void initTN() {
		mWM = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		params = new WindowManager.LayoutParams();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		// For example, setHeight(200) gives a 200 px window, while the default of 0 wraps the
		// content.
		params.height = viewHeight == 0 ? WindowManager.LayoutParams.WRAP_CONTENT : viewHeight;
		params.gravity = gravity;
		params.flags = flags;
		params.format = PixelFormat.TRANSLUCENT;
		params.type = WindowManager.LayoutParams.TYPE_TOAST;
		params.windowAnimations = animations;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public void setFlags(int flags) {
	}

	public void setHeight(int height) {
		this.viewHeight = height;
	}

	private void updateViewPosition() {
		// The raw screen position minus the touch point inside the view keeps the grabbed spot
		// under the finger. For example, raw x 300 with a touch-down x of 50 gives params.x 250.
		params.x = (int) (x - mTouchStartX);
		params.y = (int) (y - mTouchStartY);
		mWM.updateViewLayout(mView, params);
	}

	private float x;
	private float y;
	private float mTouchStartX;
	private float mTouchStartY;

	/**
	 * Dragging moves the window. The touch is not consumed, so the view still handles it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// getX/getY are relative to the view. The offsets are recorded once per gesture
				// and then used by every later move.
				mTouchStartX = event.getX();
				mTouchStartY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				x = event.getRawX();
				y = event.getRawY();
				updateViewPosition();
				break;
		}
		return false;
	}
}
