package cn.zalreria.iprotect.plugin;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.zalreria.iprotect.view.CircleView;

import com.bangcle.andJni.JniLib1501127043;

/**
 * A row of dots that mirrors how many PIN characters were typed. clear(), openCKbd() and
 * closeCKbd() use cEditText directly and throw NullPointerException while it is null.
 */
public class CPayEditText extends RelativeLayout {
    private Context context;
    private CircleView[] circleViews;

    private LinearLayout linearLayout;

    private CEditText cEditText;
    /**
     * Fixes the dot count at 6. circleViews is sized from this value and initDatas loops up to it,
     * so the two must stay equal.
     */
    private int inputNumber = 6;

    public CPayEditText(Context context) {
        this(context, null);
    }

    public CPayEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CPayEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context is kept because initShowInput builds every child view from it.
        this.context = context;
    }

    /**
     * 缺省密码字符数目为六位
     *
     * @param attrSet
     * @param backgroundDrawable
     * @param passColor
     * @param radius
     * @param maxLength
     * @param spaceWidth
     * @param spaceColor
     * @return
     */
    public boolean initialize(CEditTextAttrSet attrSet, int backgroundDrawable, int passColor, int radius, int maxLength, float spaceWidth, int spaceColor) {
        return JniLib1501127043.cZ(new Object[]{this, attrSet, backgroundDrawable, passColor, radius, maxLength, spaceWidth, spaceColor, 215});
    }

    private void initStyle(int backgroundDrawable, int passColor, int radius, int maxLength, float spaceWidth, int spaceColor) {
        JniLib1501127043.cV(new Object[]{this, backgroundDrawable, passColor, radius, maxLength, spaceWidth, spaceColor, 241});
    }

    /**
     * 初始化输入框对象
     *
     * @param attrSet
     * @param maxLength
     */
    private void initEdit(CEditTextAttrSet attrSet, int maxLength) {
        JniLib1501127043.cV(new Object[]{this, attrSet, maxLength, 240});
    }

    /**
     * Initialize the state of image
     *
     * @param backgroundDrawable
     * @param passColor
     * @param radius
     * @param spaceWidth
     * @param spaceColor
     */
    private void initShowInput(int backgroundDrawable, int passColor, int radius, float spaceWidth, int spaceColor) {
        // Builds the dot row. The outer layout fills the parent (-1, -1) and lays children out
        // horizontally. It must be called before initDatas, which indexes circleViews.
        linearLayout = new LinearLayout(context);
        // 设置背景图片
        linearLayout.setBackgroundResource(backgroundDrawable);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(-1, -1);
        linearLayout.setLayoutParams(param);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(linearLayout);
        circleViews = new CircleView[inputNumber];
        // 填充内容
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT);
        param2.weight = 1;
        param2.gravity = Gravity.CENTER;
        // 空格
        LinearLayout.LayoutParams space = new LinearLayout.LayoutParams(dip2px(context, spaceWidth), ViewGroup.LayoutParams.FILL_PARENT);
        // radius is reused to hold the px value, so the dp input is not kept past this line.
        radius = dip2px(context, radius);
        for (int i = 0; i < circleViews.length; i++) {
            LinearLayout linearLayout2 = new LinearLayout(context);
            linearLayout2.setLayoutParams(param);
            // 透明的图片
            CircleView image = new CircleView(context);
            image.setCircleRadius(radius);
            image.setCirCleColor(passColor);
            // Dots start hidden and appear only through initDatas.
            image.setVisibility(View.INVISIBLE);
            circleViews[i] = image;
            linearLayout.addView(image, param2);
            // Separators go only between dots: 6 dots give 5 lines, with none after the last.
            if (i < circleViews.length - 1) {
                View line = new View(context);
                line.setBackgroundColor(spaceColor);
                linearLayout.addView(line, space);
            }
        }
    }

    /**
     * 按输入长度显示圆点
     *
     * @param s
     */
    public void initDatas(Editable s) {
        // A null Editable throws here. Empty input hides every dot.
        if (s.length() == 0) {
            for (int i = 0; i < inputNumber; i++) {
                circleViews[i].setVisibility(View.INVISIBLE);
            }
            return;
        }
        int length = s.length();
        // A length of 3 shows dots 0 to 2 and hides 3 to 5. Lengths above inputNumber show all 6
        // and ignore the rest.
        for (int i = 0; i < inputNumber; i++) {
            if (i < length) {
                circleViews[i].setVisibility(View.VISIBLE);
            } else {
                circleViews[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    public static int dip2px(Context context, float dp) {
        // Static, so it needs only the passed context and no widget instance.
        return JniLib1501127043.cI(new Object[]{context, dp, 239});
    }

    public String getValue(String sm2PubKey) {
        return (String) JniLib1501127043.cL(new Object[]{this, sm2PubKey, 213});
    }

    public String getPinValue(String decryptKey) {
        return (String) JniLib1501127043.cL(new Object[]{this, decryptKey, 211});
    }

    public boolean publicKeyModulus(String key) {
        return JniLib1501127043.cZ(new Object[]{this, key, 223});
    }

    public boolean publicKeyDER(String key) {
        return JniLib1501127043.cZ(new Object[]{this, key, 221});
    }

    public boolean publicKeyBlob(String key) {
        return JniLib1501127043.cZ(new Object[]{this, key, 220});
    }

    public boolean publicKeyAppModulus(String key) {
        return JniLib1501127043.cZ(new Object[]{this, key, 219});
    }

    public boolean publicKeyAppDER(String key) {
        return JniLib1501127043.cZ(new Object[]{this, key, 218});
    }

    public boolean publicKeyAppBlob(String key) {
        return JniLib1501127043.cZ(new Object[]{this, key, 217});
    }

    public boolean publicKeyECC(String x, String y) {
        return JniLib1501127043.cZ(new Object[]{this, x, y, 222});
    }

    public short verify() {
        return JniLib1501127043.cS(new Object[]{this, 238});
    }

    public void clear() {
        // Goes through the inner CEditText rather than native code, unlike most methods here.
        cEditText.clear();
    }

    public short getLength() {
        return JniLib1501127043.cS(new Object[]{this, 209});
    }

    public long getVersion() {
        return JniLib1501127043.cJ(new Object[]{this, 214});
    }

    public char getComplexDegree() {
        return JniLib1501127043.cC(new Object[]{this, 207});
    }

    public String lastError() {
        return (String) JniLib1501127043.cL(new Object[]{this, 216});
    }

    public void openCKbd() {
        cEditText.openCKbd();
    }

    public void closeCKbd() {
        cEditText.closeCKbd();
    }

    public void setChallengeCode(byte[] challengeCode) {
        JniLib1501127043.cV(new Object[]{this, challengeCode, 227});
    }

    public byte[] getEncryptedPinCode() {
        return (byte[]) JniLib1501127043.cL(new Object[]{this, 208});
    }

    public void setCalcFactor(String value) {
        JniLib1501127043.cV(new Object[]{this, value, 226});
    }

    public void setContentType(int contentType) {
        JniLib1501127043.cV(new Object[]{this, contentType, 228});
    }

    public void setSoftkbdType(short softKbdType) {
        JniLib1501127043.cV(new Object[]{this, softKbdType, 237});
    }

    /**
     * @param softKbdStyle
     */
    public void setSoftkbdStype(short softKbdStyle) {
        JniLib1501127043.cV(new Object[]{this, softKbdStyle, 236});
    }

    /**
     * 设置打开键盘类型
     *
     * @param kbdType
     */
    public void setSoftkbdMode(short kbdType) {
        JniLib1501127043.cV(new Object[]{this, kbdType, 235});
    }

    public void setAccepts(String pattern) {
        JniLib1501127043.cV(new Object[]{this, pattern, 224});
    }

    public void setMaxLength(short length) {
        JniLib1501127043.cV(new Object[]{this, length, 232});
    }

    /**
     * 控件最小输入长度
     *
     * @param length
     */
    public void setMinLength(short length) {
        JniLib1501127043.cV(new Object[]{this, length, 233});
    }

    /**
     * 设置验证方式
     *
     * @param modeType
     */
    public void setMode(short modeType) {
        JniLib1501127043.cV(new Object[]{this, modeType, 234});
    }

    public void setAlgorithmCode(String algorithmCode) {
        JniLib1501127043.cV(new Object[]{this, algorithmCode, 225});
    }

    public void setDictionaryFilter(String filter) {
        JniLib1501127043.cV(new Object[]{this, filter, 229});
    }

    public String getReceiverAction() {
        return (String) JniLib1501127043.cL(new Object[]{this, 212});
    }

    public String getMeasureValue() {
        return (String) JniLib1501127043.cL(new Object[]{this, 210});
    }

    /**
     * @param hashType
     */
    public void setHashRandom(String hashType) {
        JniLib1501127043.cV(new Object[]{this, hashType, 231});
    }

    /**
     * @param type
     */
    public void setFinishMode(short type) {
        JniLib1501127043.cV(new Object[]{this, type, 230});
    }
}
