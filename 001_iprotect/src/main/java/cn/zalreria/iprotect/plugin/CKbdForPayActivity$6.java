/*
 * Click listener for CKbdForPayActivity; each onClick passes itself and the clicked view to one
 * native JNI routine.
 */
package cn.zalreria.iprotect.plugin;

import android.view.View;

import com.bangcle.andJni.JniLib1501127043;

class CKbdForPayActivity$6 implements View.OnClickListener {
	final CKbdForPayActivity activity;

	CKbdForPayActivity$6(CKbdForPayActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The constant 96 is the only argument that differs from the sibling listener.
		JniLib1501127043.cV(new Object[]{this, v, 96});
	}
}
