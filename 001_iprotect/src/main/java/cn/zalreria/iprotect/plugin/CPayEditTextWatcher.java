package cn.zalreria.iprotect.plugin;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 输入框文字监听类
 */
class CPayEditTextWatcher implements TextWatcher {
    /**
     * Kept final so every callback works on the same widget. Only afterTextChanged acts: it shows
     * one dot per character.
     */
    final CPayEditText payEditText;

    CPayEditTextWatcher(CPayEditText payEditText) {
        this.payEditText = payEditText;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        payEditText.initDatas(editable);
    }
}
