/*
 * An EditText that keeps the soft keyboard away: touches are swallowed and the input method is
 * hidden each time the view gains focus.
 */
package cn.zalreria.iprotect.plugin;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CEditTextNoKBD extends EditText {

	/**
	 * Kept from the constructor to reach the input method service in onFocusChanged.
	 */
	private Context cContext;
	public CEditTextNoKBD(Context context) {
		super(context);
		
		cContext = context;
	}

    @Override
    public void setHighlightColor(int color) {

    	super.setHighlightColor(color);

    	return;
    }
    
    public boolean getDefaultEditable() {
    	return true;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Consumes the touch without calling super, so taps neither move the cursor nor raise the
    	// keyboard.
    	return true;
    }
    
    public void onFocusChanged(boolean focused, int direction,
    		Rect previouslyFocusedRect) {
    	super.onFocusChanged(focused, direction, previouslyFocusedRect);
    	if (focused) {
    		InputMethodManager imm = (InputMethodManager) cContext
    				.getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(getWindowToken(), 0);
    	}
    }
}
