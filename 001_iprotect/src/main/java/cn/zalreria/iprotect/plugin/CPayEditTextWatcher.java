package cn.zalreria.iprotect.plugin;

import android.text.Editable;
import android.text.TextWatcher;

import com.bangcle.andJni.JniLib1501127043;

/**
 * 输入框文字监听类
 */
class CPayEditTextWatcher implements TextWatcher {
    /**
     * Kept final so every callback works on the same widget. All three TextWatcher callbacks hand
     * this watcher and their arguments to native code unchanged.
     */
    final CPayEditText payEditText;

    CPayEditTextWatcher(CPayEditText payEditText) {
        this.payEditText = payEditText;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        JniLib1501127043.cV(new Object[]{this, charSequence, i, i1, i2, 205});
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        JniLib1501127043.cV(new Object[]{this, charSequence, i, i1, i2, 206});
    }

    @Override
    public void afterTextChanged(Editable editable) {
        JniLib1501127043.cV(new Object[]{this, editable, 204});
    }
}
