/*
 * Holds the configuration that CEditText.initialize reads: public fields with defaults, plus named
 * constants for the allowed short values. A caller creates one, changes fields and passes it in,
 * and initialize may rewrite softkbdType in that same object. The copy constructor duplicates
 * every field; since all are primitives or immutable Strings, the copy shares no mutable state
 * with its source.
 */
package cn.zalreria.iprotect.plugin;

import android.graphics.Color;

public class CEditTextAttrSet {

    // About keyboard type
    public static final short SOFT_KBD_QWERTY = 0;
    /**
     * initialize turns the money type into the number type when switchMode is 1.
     */
    public static final short SOFT_KBD_MONEY = 1;
    public static final short SOFT_KBD_NUMBER = 2;

    // About keyboard style
    public static final short SOFT_KBD_QWERTY_ALPHA_LOWER = 0;
    public static final short SOFT_KBD_QWERTY_ALPHA_UPPER = 1;
    public static final short SOFT_KBD_QWERTY_SYMBOL_1 = 2;
    public static final short SOFT_KBD_QWERTY_SYMBOL_2 = 3;

    // About keyboard display mode (with edittext or not)
    public static final short SOFT_KBD_NO_EDITTEXT = 0;
    /**
     * Values for softkbdView, which CEditText only forwards in the keyboard bundle.
     */
    public static final short SOFT_KBD_WITH_EDITTEXT = 1;

    // About content type
    public static final short CONTENT_TYPE_INPUT_ANY = 0;      ///< 0:任意输入
    public static final short CONTENT_TYPE_INPUT_NUM = 1;      ///< 1:只能输入数字
    public static final short CONTENT_TYPE_INPUT_LETTER = 2;   ///< 2:只能输入字母
    public static final short CONTENT_TYPE_INPUT_PUNCT = 4;    ///< 4:只能输入标点符号


    // About work mode
    public static final short WORK_MODE_FOR_DEVELOPMENT = 0;        ///< 普通开发算法
    public static final short WORK_MODE_FOR_PRODUCT = 1;            ///< 普通产品算法
    public static final short WORK_MODE_FOR_PRODUCT_ADVANCE = 2;    ///< 高级产品算法
    public static final short WORK_MODE_FOR_PRODUCT_SM2 = 3;        ///< 国密SM2算法
    public static final short WORK_MODE_FOR_TEST = 4;               ///< 算法测试用例


    // About keyboard mode
    public static final short SOFT_KBD_MODE_KDOWN_CHANGE = 0;       ///< 0: 键盘点变，允许键盘弹出收起
    public static final short SOFT_KBD_MODE_KDOWN_NOCHANGE = 1;     ///< 1: 键盘不变, 允许键盘弹出收起
    public static final short SOFT_KBD_MODE_KDOWN_NOPOP = 2;        ///< 2: 键盘不变, 不允许键盘弹出

    // About switch mode
    public static final short SOFT_KBD_SWITCH_BETWEEN_ALPHA_SYMBOL = 0;     ///< 0: 在字母/符号之间切换
    public static final short SOFT_KBD_SWITCH_BETWEEN_ALPHA_NUMBER = 1;     ///< 1: 在字母/数字之间切换
    public static final short SOFT_KBD_SWITCH_ALPHA_SYMBOL_NUMBER = 2;      ///< 2: 在字母/符号/数字之间切换

    // About finish mode
    public static final short SOFT_KBD_FINISH_MODE_CLOSE = 0;       ///< 0: 输入完成是否键盘退出
    public static final short SOFT_KBD_FINISH_MODE_NOT_CLOSE = 1;   ///< 1: 输入完成是否键盘不退出

    // About keyboard random type
    public static final short SOFT_KBD_RANDOM_TYPE_ALL =0;      ///< 0: 全部字符随机
    public static final short SOFT_KBD_RANDOM_TYPE_NUMBER = 1;   ///< 1: 只有数字随机

    public static final float SOFT_KBD_HEIGHT_SCALE = (float) 4.0;

    /**
     * initialize compares a set's name with this default, ignoring case, and substitutes a random
     * UUID when they match, so set a distinct name to get a stable one.
     */
    public String name = "CC-iProtect plugin";
    public int textColor = Color.BLACK;
    public short softkbdType = SOFT_KBD_QWERTY;
    public short softkbdStype = SOFT_KBD_QWERTY_ALPHA_LOWER;
    public short softkbdView = SOFT_KBD_NO_EDITTEXT;
    /**
     * Value 2 is never sent to the native side; initialize maps it to popMode=false and native
     * mode 0.
     */
    public short softkbdMode = SOFT_KBD_MODE_KDOWN_CHANGE;
    /**
     * Formatted by initialize into a one-character String used as the mask.
     */
    public char maskChar = '*';
    /**
     * Passed to the native object unchanged.
     */
    public String accepts = "[:print:]+";
    /**
     * Both lengths go to the native object as given; nothing here checks that minLength is at most
     * maxLength.
     */
    public short maxLength = 12 ;
    public short minLength = 6 ;
    public boolean kbdRandom = true;
    public short kbdRandomType = SOFT_KBD_RANDOM_TYPE_ALL;

    public boolean kbdVibrator = false;

    public boolean adjustTime = false;
    /**
     * When true, each keyboard opened by touch or focus starts from an empty plaintext; openCKbd
     * never clears.
     */
    public boolean clearWhenOpenKbd = true;
    /**
     * Only forwarded to CKbdActivity in the bundle.
     */
    public boolean clearWhenOnPause = true;
    public boolean outsideClose = true;
    public boolean isZoomOut = false;
    /**
     * Two thirds in each direction, the same as the CEditText field defaults that apply before
     * initialize.
     */
    public float zoomOutScaleX = (float) (2.0/3.0);
    public float zoomOutScaleY = (float) (2.0/3.0);
    public short contentType = CONTENT_TYPE_INPUT_ANY;
    public short switchMode = SOFT_KBD_SWITCH_BETWEEN_ALPHA_SYMBOL;
    public short finishMode = SOFT_KBD_FINISH_MODE_CLOSE;


    public CEditTextAttrSet() {
        super();
    }

    /**
     * Field-by-field copy; the source must not be null, and a newly added field must be copied
     * here too or copies fall back to its default.
     */
    public CEditTextAttrSet(CEditTextAttrSet attrSet) {

        name = attrSet.name;
        textColor = attrSet.textColor;
        softkbdType = attrSet.softkbdType;;
        softkbdStype = attrSet.softkbdStype;
        softkbdView = attrSet.softkbdView;
        softkbdMode = attrSet.softkbdMode;
        maskChar = attrSet.maskChar;
        accepts = attrSet.accepts;
        maxLength = attrSet.maxLength;
        minLength = attrSet.minLength;
        kbdRandom = attrSet.kbdRandom;
        kbdRandomType = attrSet.kbdRandomType;
        kbdVibrator = attrSet.kbdVibrator;
        adjustTime = attrSet.adjustTime;
        clearWhenOpenKbd = attrSet.clearWhenOpenKbd;
        clearWhenOnPause = attrSet.clearWhenOnPause;
        outsideClose = attrSet.outsideClose;
        isZoomOut = attrSet.isZoomOut;
        zoomOutScaleX = attrSet.zoomOutScaleX;
        zoomOutScaleY = attrSet.zoomOutScaleY;
        contentType = attrSet.contentType;
        switchMode = attrSet.switchMode;
        finishMode = attrSet.finishMode;
    }
}
