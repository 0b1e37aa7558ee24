package cn.zalreria.iprotect.plugin;

import android.view.MotionEvent;
import android.view.View;

import com.bangcle.andJni.JniLib1501127043;

/**
 * Touch listener tied to one CEditText. onTouch passes this listener, the view and the event
 * together, so the target field is reachable through editText.
 */
class CEditTextTouchListener implements View.OnTouchListener {
	
	final CEditText editText;
	
	CEditTextTouchListener(CEditText editText) {
		this.editText = editText;
	}

	public boolean onTouch(View v, MotionEvent event) {
		return JniLib1501127043.cZ(new Object[]{this, v, event, 0});
	}
}
