/*
 * Shows a PIN entry as a row of six dots lying under an invisible CEditText, and passes key,
 * encryption and keyboard calls straight on to that field. initialize first builds the dot row and
 * then adds the CEditText above it, with a watcher that calls initDatas on each text change so one
 * dot appears per typed character. The pass-through methods need initialize to have run first. The
 * Context taken by the constructor is kept for creating the child views and converting dp to
 * pixels.
 */
package cn.zalreria.iprotect.plugin;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.zalreria.iprotect.view.CircleView;

/**
 * A row of dots that mirrors how many PIN characters were typed. Every method but initialize
 * uses cEditText directly and throws NullPointerException while it is null.
 */
public class CPayEditText extends RelativeLayout {
    /**
     * Kept from the constructor because the child views are only built later, in initialize, and
     * dip2px needs it.
     */
    private Context context;
    /**
     * One CircleView per PIN slot, indexed by initDatas; it stays null until initShowInput runs.
     */
    private CircleView[] circleViews;

    private LinearLayout linearLayout;

    private CEditText cEditText;
    /**
     * Fixes the number of dots at six; it is not tied to the maxLength passed to initialize.
     */
    private int inputNumber = 6;

    /**
     * The shorter constructors chain down to the three-argument one, so each of them ends up
     * storing the context.
     */
    public CPayEditText(Context context) {
        this(context, null);
    }

    public CPayEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CPayEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
        // The order matters: the dots must exist before the watcher can call initDatas, and adding
        // cEditText second places it above the dot row so it receives the taps.
        initStyle(backgroundDrawable, passColor, radius, maxLength, spaceWidth, spaceColor);
        initEdit(attrSet, maxLength);
        // Always returns true, because neither step reports a failure.
        return true;
    }

    private void initStyle(int backgroundDrawable, int passColor, int radius, int maxLength, float spaceWidth, int spaceColor) {
        initShowInput(backgroundDrawable, passColor, radius, spaceWidth, spaceColor);
    }

    /**
     * 初始化输入框对象
     *
     * @param attrSet
     * @param maxLength
     */
    private void initEdit(CEditTextAttrSet attrSet, int maxLength) {
        cEditText = new CEditText(context);
        // Writes into the caller's attrSet, and the cast to short wraps values above 32767.
        attrSet.maxLength = (short) maxLength;
        cEditText.initialize(attrSet);
        // The field lies over the dots, invisible, so a tap on the row opens the keyboard.
        cEditText.setTextColor(Color.TRANSPARENT);
        cEditText.setBackgroundColor(Color.TRANSPARENT);
        // Keeps the dots in step with the text; the watcher only forwards afterTextChanged to
        // initDatas.
        cEditText.addTextChangedListener(new CPayEditTextWatcher(this));
        // Added after the dot row, so it is drawn on top of it and fills the same area.
        addView(cEditText, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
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
        // Builds the dot row. The outer layout fills the parent and lays children out
        // horizontally. It must be called before initDatas, which indexes circleViews.
        linearLayout = new LinearLayout(context);
        // 设置背景图片
        linearLayout.setBackgroundResource(backgroundDrawable);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(param);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(linearLayout);
        // The array is sized by inputNumber, so initDatas can index every slot up to inputNumber -
        // 1.
        circleViews = new CircleView[inputNumber];
        // 填充内容
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT);
        param2.weight = 1;
        param2.gravity = Gravity.CENTER;
        // 空格
        LinearLayout.LayoutParams space = new LinearLayout.LayoutParams(dip2px(context, spaceWidth), ViewGroup.LayoutParams.FILL_PARENT);
        // Converts the radius from dp to pixels, for example 10 dp at density 2 gives 20 px.
        radius = dip2px(context, radius);
        for (int i = 0; i < circleViews.length; i++) {
            // 透明的图片
            CircleView image = new CircleView(context);
            image.setCircleRadius(radius);
            image.setCirCleColor(passColor);
            image.setVisibility(View.INVISIBLE);
            circleViews[i] = image;
            linearLayout.addView(image, param2);
            // Separators go only between dots, so six dots get five separators.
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
        // Empty text hides every dot, which is the same result the general loop below would give
        // for length 0.
        if (s.length() == 0) {
            for (int i = 0; i < inputNumber; i++) {
                circleViews[i].setVisibility(View.INVISIBLE);
            }
            return;
        }
        int length = s.length();
        // The loop is bounded by inputNumber, not by length, so text longer than six characters
        // shows all six dots and never indexes past the array. For example, length 3 shows dots 0
        // to 2 and hides dots 3 to 5.
        for (int i = 0; i < inputNumber; i++) {
            if (i < length) {
                circleViews[i].setVisibility(View.VISIBLE);
            } else {
                circleViews[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    public static int dip2px(Context context, float dp) {
        // Scales by screen density and rounds to the nearest pixel, for example 2.5 dp at density
        // 3 gives 7.5, which rounds to 8.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * This and the following methods only forward to cEditText, so their results, errors and side
     * effects all come from that field.
     */
    public String getValue(String sm2PubKey) {
        return cEditText.getValue(sm2PubKey);
    }

    public String getPinValue(String decryptKey) {
        return cEditText.getPinValue(decryptKey);
    }

    public boolean publicKeyModulus(String key) {
        return cEditText.publicKeyModulus(key);
    }

    public boolean publicKeyDER(String key) {
        return cEditText.publicKeyDER(key);
    }

    public boolean publicKeyBlob(String key) {
        return cEditText.publicKeyBlob(key);
    }

    public boolean publicKeyAppModulus(String key) {
        return cEditText.publicKeyAppModulus(key);
    }

    public boolean publicKeyAppDER(String key) {
        return cEditText.publicKeyAppDER(key);
    }

    public boolean publicKeyAppBlob(String key) {
        return cEditText.publicKeyAppBlob(key);
    }

    public boolean publicKeyECC(String x, String y) {
        return cEditText.publicKeyECC(x, y);
    }

    /**
     * Returns the short code from CEditText unchanged; its meaning is defined there.
     */
    public short verify() {
        return cEditText.verify();
    }

    public void clear() {
        cEditText.clear();
    }

    public short getLength() {
        return cEditText.getLength();
    }

    public long getVersion() {
        return cEditText.getVersion();
    }

    public char getComplexDegree() {
        return cEditText.getComplexDegree();
    }

    public String lastError() {
        return cEditText.lastError();
    }

    /**
     * Only the field is told to release its resources; the dot views are left as they are.
     */
    public void onDestroy() {
        cEditText.onDestroy();
    }

    public void openCKbd() {
        cEditText.openCKbd();
    }

    public void closeCKbd() {
        cEditText.closeCKbd();
    }

    public void setChallengeCode(byte[] challengeCode) {
        cEditText.setChallengeCode(challengeCode);
    }

    public byte[] getEncryptedPinCode() {
        return cEditText.getEncryptedPinCode();
    }

    public void setCalcFactor(String value) {
        cEditText.setCalcFactor(value);
    }

    public void setContentType(int contentType) {
        cEditText.setContentType(contentType);
    }

    public void setSoftkbdType(short softKbdType) {
        cEditText.setSoftkbdType(softKbdType);
    }

    /**
     * @param softKbdStyle
     */
    public void setSoftkbdStype(short softKbdStyle) {
        cEditText.setSoftkbdStype(softKbdStyle);
    }

    /**
     * 设置打开键盘类型
     *
     * @param kbdType
     */
    public void setSoftkbdMode(short kbdType) {
        cEditText.setSoftkbdMode(kbdType);
    }

    public void setAccepts(String pattern) {
        cEditText.setAccepts(pattern);
    }

    /**
     * Changes only the field's limit; the number of dots stays at inputNumber, so characters
     * beyond six add no dots.
     */
    public void setMaxLength(short length) {
        cEditText.setMaxLength(length);
    }

    /**
     * 控件最小输入长度
     *
     * @param length
     */
    public void setMinLength(short length) {
        cEditText.setMinLength(length);
    }

    /**
     * 设置验证方式
     *
     * @param modeType
     */
    public void setMode(short modeType) {
        cEditText.setMode(modeType);
    }

    public void setAlgorithmCode(String algorithmCode) {
        cEditText.setAlgorithmCode(algorithmCode);
    }

    public void setDictionaryFilter(String filter) {
        cEditText.setDictionaryFilter(filter);
    }

    public String getReceiverAction() {
        return cEditText.getReceiverAction();
    }

    public String getMeasureValue() {
        return cEditText.getMeasureValue();
    }

    /**
     * @param hashType
     */
    public void setHashRandom(String hashType) {
        cEditText.setHashRandom(hashType);
    }

    /**
     * @param type
     */
    public void setFinishMode(short type) {
        // Last of the pass-through setters; like the others, it throws NullPointerException before
        // initialize has created cEditText.
        cEditText.setFinishMode(type);
    }
}
