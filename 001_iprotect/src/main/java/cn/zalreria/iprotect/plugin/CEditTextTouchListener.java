package cn.zalreria.iprotect.plugin;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener tied to one CEditText. Like the listener of CEditText.hideSystemInput, onTouch
 * hands the touch to editText with its input type briefly TYPE_NULL and consumes it.
 */
class CEditTextTouchListener implements View.OnTouchListener {
	
	final CEditText editText;
	
	CEditTextTouchListener(CEditText editText) {
		this.editText = editText;
	}

	public boolean onTouch(View v, MotionEvent event) {
		int inType = editText.getInputType();
		editText.setInputType(InputType.TYPE_NULL);
		editText.onTouchEvent(event);
		editText.setInputType(inType);
		return true;
	}
}
