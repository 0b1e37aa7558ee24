package cn.zalreria.iprotect.plugin;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.EditText;

import com.bangcle.andJni.JniLib1501127043;

public class CEditTextNoKBD extends EditText {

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
    	return JniLib1501127043.cZ(new Object[]{this, 48});
    }
    
    /**
     * Returning true without calling super consumes every touch, so taps do not move the cursor or
     * change the selection through EditText's own handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	return true;
    }
    
    public void onFocusChanged(boolean focused, int direction,
    		Rect previouslyFocusedRect) {
    	JniLib1501127043.cV(new Object[]{this, focused, direction, previouslyFocusedRect, 49});
    }
}
