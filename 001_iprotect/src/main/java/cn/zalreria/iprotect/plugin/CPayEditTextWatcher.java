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
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        payEditText.initDatas(s);
    }
}
