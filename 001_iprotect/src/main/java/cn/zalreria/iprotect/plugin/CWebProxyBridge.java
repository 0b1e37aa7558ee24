/*
 * Lets JavaScript in a WebView drive secure soft keyboards by name: each JavascriptInterface
 * method finds the CKeyBoard registered under that name and forwards the call to it. Two parallel
 * lists hold the keyboards and their names at matching indexes, and every add or remove changes
 * both, so index i in one always pairs with index i in the other. createKeyBoard must run first
 * for a name; calls that use an unknown name do nothing or return a fixed fallback value. Keyboard
 * state changes reach the page as javascript: URLs loaded on the WebView's thread.
 */
package cn.zalreria.iprotect.plugin;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.zalreria.iprotect.utils.AlgUtils;

import java.util.ArrayList;
import java.util.List;

public class CWebProxyBridge
{
    /**
     * Cap on live keyboards; once it is reached, createKeyBoard evicts index 0, the
     * earliest-created keyboard still present.
     */
    private final int KBD_MAX_NUM = 8;
    private Context context;
    private WebView webView;
    /**
     * Keyboards in creation order; entry i is the keyboard named by entry i of saKbdName.
     */
    private List<CKeyBoard> cKeyBoards;
    /**
     * Names never repeat, because createKeyBoard returns early for a name that is already present,
     * so each lookup loop can stop at its first match.
     */
    private List<String> saKbdName;

    /**
     * Keeps the context used to build keyboards and the WebView that receives state callbacks;
     * both lists start empty.
     */
    public CWebProxyBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
        cKeyBoards = new ArrayList<CKeyBoard>();
        saKbdName = new ArrayList<String>();
    }

    @JavascriptInterface
    public boolean createKeyBoard(String kbdName) {
        // Rejecting null keeps every stored name non-null, which the lookups below rely on because
        // they call equals on the stored name.
        if (kbdName == null)
            return false;

        // An existing name returns true without rebuilding, so repeated creation keeps the
        // settings already applied to that keyboard.
        int nSize = cKeyBoards.size();
        for (int i=0; i<nSize; i++) {
            String name = saKbdName.get(i);
            if (name.equals(kbdName)) {
                return true;
            }
        }

        // drop the oldest keyboard once the limit is reached
        if (cKeyBoards.size() >= KBD_MAX_NUM) {
            // Example: with keyboards a to h present, creating i destroys a and removes it from
            // both lists, then appends i, leaving b to i.
            CKeyBoard cKeyBoard = cKeyBoards.get(0);
            cKeyBoard.destroy();
            cKeyBoards.remove(0);
            saKbdName.remove(0);
        }
        // The attribute set carries only the name; every other keyboard setting comes from the
        // setter calls the page makes afterwards.
        CKeyBoard newCKeyBoard =  new CKeyBoard(context, kbdName);
        CEditTextAttrSet cEditTextAttrSet = new CEditTextAttrSet();
        cEditTextAttrSet.name = kbdName;
        newCKeyBoard.initCSoftKeyBoard(cEditTextAttrSet);
        // Appending to both lists together keeps their indexes aligned.
        cKeyBoards.add(newCKeyBoard);
        saKbdName.add(kbdName);

        return true;
    }

    /**
     * Stores the page function name on the keyboard and installs a callback that reports each
     * state change back to the page.
     */
    @JavascriptInterface
    public void setStateInterface(String kbdName, String strWebViewFunName) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setWebViewStateFuncName(strWebViewFunName);
                // The script quotes fakeKey and cid as string literals and passes state as a
                // number, so originalKey "onKbd", fakeKey "k1", cid "c" and state 2 give
                // "javascript:onKbd('k1','c',2)".
                cKeyBoards.get(i).setStateInterface(new CKeyBoardStateInterface() {
                    @Override
                    public void receive(String originalKey, String fakeKey, String cid, int state) {
                        // runs the page's function originalKey(name, info, length)
                        final String script = "javascript:" + originalKey + "('" + fakeKey + "','" + cid + "'," + state + ")";
                        // WebView methods must run on its UI thread, so loadUrl is posted there
                        // whatever thread receive is called on.
                        webView.post(new Runnable() {
                            public void run() {
                                webView.loadUrl(script);
                            }
                        });
                    }
                });
                return;
            }
        }
    }

    @JavascriptInterface
    public void destroyKeyBoard(String kbdName) {
        // An unknown name is a no-op. The keyboard is destroyed before it leaves the lists, and
        // the method returns straight after removal so the shifted indexes are never walked.
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                CKeyBoard cKeyBoard = cKeyBoards.get(i);
                cKeyBoard.destroy();
                cKeyBoards.remove(i);
                saKbdName.remove(i);
                return;
            }
        }
    }

    @JavascriptInterface
    public void openKeyBoard(String kbdName) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).openCKbd();
                return;
            }
        }
    }

    @JavascriptInterface
    public void closeKeyBoard(String kbdName) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).closeCKbd();
                return;
            }
        }
    }

    @JavascriptInterface
    public void clearKeyBoard(String kbdName) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).clear();
                return;
            }
        }
    }

    /**
     * Type 0 also forces pop mode off; other types leave pop mode as it was.
     */
    @JavascriptInterface
    public void setKeyBoardType(String kbdName, short type) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setSoftkbdType(type);
                if (type == 0)
                    cKeyBoards.get(i).setPopMode(false);
                return;
            }
        }
    }

    @JavascriptInterface
    public void setKeyBoardStyle(String kbdName, short style) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setSoftkbdStyle(style);
                return;
            }
        }
    }

    /**
     * View mode 1 also turns pop mode on. Because setKeyBoardType with type 0 turns it off,
     * whichever of the two calls runs last decides pop mode.
     */
    @JavascriptInterface
    public void setKeyBoardView(String kbdName, short mode) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setSoftkbdView(mode);
                if (mode == 1)
                    cKeyBoards.get(i).setPopMode(true);
                return;
            }
        }
    }

    @JavascriptInterface
    public void setKeyBoardRandom(String kbdName, boolean bol) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setSoftkbdRandom(bol);
                return;
            }
        }
    }

    /**
     * Numeric form of the boolean overload: 0 disables randomisation and any other value, negative
     * ones included, enables it.
     */
    @JavascriptInterface
    public void setKeyBoardRandom(String kbdName, short nRandom) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                if (nRandom == 0)
                    cKeyBoards.get(i).setSoftkbdRandom(false);
                else
                    cKeyBoards.get(i).setSoftkbdRandom(true);
                return;
            }
        }
    }

    /**
     * The salt is passed to the keyboard unchanged; null means that no keyboard has this name.
     */
    @JavascriptInterface
    public String getValue(String kbdName, String saltForErrorCode) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).getValue(saltForErrorCode);
            }
        }
        return null;
    }

    /**
     * Same lookup as getValue but reads the keyboard's PIN value; null again means the name was
     * not found.
     */
    @JavascriptInterface
    public String getPinValue(String kbdName, String saltForErrorCode) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).getPinValue(saltForErrorCode);
            }
        }
        return null;
    }

    /**
     * The maximum and minimum length go to the keyboard as given; nothing here checks that the
     * minimum stays below the maximum.
     */
    @JavascriptInterface
    public void setMaxLength(String kbdName, short maxLength) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setMaxLength(maxLength);
                return;
            }
        }
    }

    @JavascriptInterface
    public void setMinLength(String kbdName, short minLength) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setMinLength(minLength);
                return;
            }
        }
    }

    @JavascriptInterface
    public void setContentType(String kbdName, int contentType) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setContentType(contentType);
                return;
            }
        }
    }

    /**
     * Returns the keyboard's own result for the modulus and false when the name is unknown, so
     * false alone does not tell the page which of the two happened.
     */
    @JavascriptInterface
    public boolean publicKeyModulus(String kbdName, String moudlus) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).publicKeyModulus(moudlus);
            }
        }
        return false;
    }

    @JavascriptInterface
    public boolean publicKeyAppModulus(String kbdName, String moudlus) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).publicKeyAppModulus(moudlus);
            }
        }
        return false;
    }

    /**
     * Both curve point coordinates are passed as strings; as with the modulus setters, false also
     * covers an unknown name.
     */
    @JavascriptInterface
    public boolean publicKeyECC(String kbdName, String point_x, String point_y) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).publicKeyECC(point_x, point_y);
            }
        }
        return false;
    }

    /**
     * Fallbacks for an unknown name: -1 here, 0 from getLength and getVersion, and 'E' from
     * getComplexDegree, so callers must treat these values as possible not-found results.
     */
    @JavascriptInterface
    public short verify(String kbdName)  {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).verify();
            }
        }
        return -1;
    }

    @JavascriptInterface
    public short getLength(String kbdName) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).getLength();
            }
        }
        return 0;
    }

    @JavascriptInterface
    public long getVersion(String kbdName) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).getVersion();
            }
        }
        return 0;
    }

    @JavascriptInterface
    public char getComplexDegree(String kbdName) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).getComplexDegree();
            }
        }
        return 'E';
    }

    /**
     * Returns the keyboard's last error text, or null when the name is unknown, which the page
     * cannot tell apart from a keyboard reporting no error.
     */
    @JavascriptInterface
    public String lastError(String kbdName) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).lastError();
            }
        }
        return null;
    }

    @JavascriptInterface
    public void setAccepts(String kbdName, String Acc) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setAccepts(Acc);
                return;
            }
        }
    }

    /**
     * The dictionary string is handed to the keyboard unchanged; any parsing of it happens inside
     * CKeyBoard.
     */
    @JavascriptInterface
    public void setDictionaryFilter(String kbdName, String dict) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setDictionaryFilter(dict);
                return;
            }
        }
    }

    @JavascriptInterface
    public String getMeasureValue(String kbdName) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).getMeasureValue();
            }
        }
        return null;
    }

    /**
     * The finish mode, zoom axes and algorithm code are forwarded unchanged, and an unknown name
     * ignores the call.
     */
    @JavascriptInterface
    public void setFinishMode(String kbdName, short mode) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setFinishMode(mode);
                return;
            }
        }
    }

    @JavascriptInterface
    public void setZoomOut(String kbdName, float axisX, float axisY) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setZoomOut(axisX, axisY);
                return;
            }
        }
    }

    @JavascriptInterface
    public void setAlgorithmCode(String kbdName, String AlgoKey) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setAlgorithmCode(AlgoKey);
                return;
            }
        }
    }

    /**
     * Not annotated, so page script cannot call it; only Java callers can. The name only decides
     * whether AlgUtils runs, and the arguments reach it reordered as UI key, database key, factor,
     * then message. Output goes into data, and the return value is the AlgUtils result, or -1 when
     * the name is unknown.
     */
    public int getCipherText(String kbdName, String sKeyboardCipherMessage, String randomUIEncrypKey,
                             String randomFactor, String randomDbKey, StringBuffer data) {
        for (int i=0; i<cKeyBoards.size(); i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return AlgUtils.getCipherText(randomUIEncrypKey, randomDbKey, randomFactor, sKeyboardCipherMessage, data);
            }
        }
        return -1;
    }
}
