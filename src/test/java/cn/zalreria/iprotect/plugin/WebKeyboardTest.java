/*
 * Robolectric tests of the headless CKeyBoard and of CWebProxyBridge, which a page uses to manage
 * keyboards by name. Each test makes a bridge over a WebView, opens keyboards through it, and
 * types on the started CKbdActivity. State changes come back either to a CKeyBoardStateInterface
 * or, through the bridge, as javascript: URLs loaded into the WebView that call the page's named
 * function with name, info and length.
 */
package cn.zalreria.iprotect.plugin;

import static cn.zalreria.iprotect.Keys.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import cn.zalreria.iprotect.Keys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

/** The headless keyboard CKeyBoard and the web page's bridge CWebProxyBridge. */
@RunWith(RobolectricTestRunner.class)
public class WebKeyboardTest {
    private Activity activity;
    private WebView webView;
    private CWebProxyBridge bridge;

    @Before
    public void page() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
        bridge = new CWebProxyBridge(activity, webView);
    }

    /**
     * openKeyBoard only records a start request on the activity; startedBy builds the recorded
     * screen so keys can be tapped.
     */
    private CKbdActivity open(String name) {
        bridge.openKeyBoard(name);
        return startedBy(activity, CKbdActivity.class);
    }

    /**
     * Before initCSoftKeyBoard, openCKbd starts nothing and verify is -1; initialising fills the
     * attribute set's name with the keyboard's own. The listener then gets OpenInfo with length 0
     * first, UpdateInfo after the key, and CloseInfo last, after OK.
     */
    @Test
    public void cKeyBoardOpensItsScreenReportsItsStateAndOpensThePayScreen() {
        CKeyBoard keyboard = new CKeyBoard(activity, "headless");
        keyboard.openCKbd();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(-1, keyboard.verify());

        CEditTextAttrSet attrSet = new CEditTextAttrSet();
        attrSet.kbdRandom = false;
        assertTrue(keyboard.initCSoftKeyBoard(attrSet));
        assertEquals("headless", attrSet.name);
        List<String> states = new ArrayList<>();
        keyboard.setStateInterface((func, name, info, length) -> states.add(name + ":" + info + ":" + length));
        keyboard.openCKbd();
        CKbdActivity screen = startedBy(activity, CKbdActivity.class);
        tapQwerty(keyView(screen), Q, OK);
        assertEquals("headless:OpenInfo:0", states.get(0));
        assertTrue(states.contains("headless:UpdateInfo:1"));
        assertEquals("headless:CloseInfo:1", states.get(states.size() - 1));
        assertEquals(1, keyboard.getLength());

        // openCkbdForPay starts the pay screen for a result and passes the keyboard's name as
        // cEditTextName.
        keyboard.openCkbdForPay(activity, 7);
        Intent pay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CKbdForPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("headless", pay.getStringExtra("cEditTextName"));
    }

    /**
     * createKeyBoard refuses a null name; each state is rendered as
     * javascript:function('name','info',length), so the last loaded URL always shows the latest
     * state.
     */
    @Test
    public void bridgeRunsThePageStateFunctionAsItsKeyboardIsUsed() throws Exception {
        assertFalse(bridge.createKeyBoard(null));
        assertTrue(bridge.createKeyBoard("pwd"));
        bridge.setKeyBoardRandom("pwd", false);
        bridge.setStateInterface("pwd", "onKbdState");
        CKbdActivity screen = open("pwd");
        assertEquals("javascript:onKbdState('pwd','OpenInfo',0)", shadowOf(webView).getLastLoadedUrl());
        tapQwerty(keyView(screen), Q, Q + 1);
        assertEquals("javascript:onKbdState('pwd','UpdateInfo',2)", shadowOf(webView).getLastLoadedUrl());
        tapQwerty(keyView(screen), OK);
        assertEquals("javascript:onKbdState('pwd','CloseInfo',2)", shadowOf(webView).getLastLoadedUrl());

        KeyPair keys = Keys.rsaKeys();
        assertTrue(bridge.publicKeyModulus("pwd", modulus(keys)));
        assertEquals("qw1", decrypt(keys, bridge.getValue("pwd", "1")));
        StringBuffer cipher = new StringBuffer();
        // getCipherText returns 0 and appends to the buffer the encryption of the fourth argument
        // followed by the second, here timerequest; an unknown name gives -1.
        assertEquals(0, bridge.getCipherText("pwd", "request", modulus(keys), "time", null, cipher));
        assertEquals("timerequest", decrypt(keys, cipher.toString()));
        assertEquals(-1, bridge.getCipherText("none", "request", modulus(keys), "time", null, cipher));
        // clearKeyBoard empties the text, so the length goes back to 0.
        bridge.clearKeyBoard("pwd");
        assertEquals(0, bridge.getLength("pwd"));
    }

    /**
     * SOFT_KBD_FINISH_MODE_NOT_CLOSE adds clearWhenOnPause to the screen's intent, and on OK the
     * page still gets CloseInfo while the screen stays open.
     */
    @Test
    public void bridgeFinishModeNotCloseKeepsTheScreenOpenAfterOk() {
        bridge.createKeyBoard("stay");
        bridge.setKeyBoardRandom("stay", false);
        bridge.setStateInterface("stay", "onKbdState");
        bridge.setFinishMode("stay", CEditTextAttrSet.SOFT_KBD_FINISH_MODE_NOT_CLOSE);
        CKbdActivity screen = open("stay");
        assertTrue(screen.getIntent().getBooleanExtra("clearWhenOnPause", false));
        tapQwerty(keyView(screen), Q, OK);
        idle();
        assertEquals("javascript:onKbdState('stay','CloseInfo',1)", shadowOf(webView).getLastLoadedUrl());
        assertFalse(screen.isFinishing());
    }

    /**
     * The setters reach the keyboard of the given name: with minimum and maximum both 3, one key
     * gives -2, and four taps leave 3 characters, QWE as the later decryption shows, all of one
     * kind, so W.
     */
    @Test
    public void bridgeSettersReachTheKeyboardOfTheirName() throws Exception {
        bridge.createKeyBoard("b");
        bridge.setKeyBoardRandom("b", (short) 0);
        bridge.setMaxLength("b", (short) 3);
        bridge.setMinLength("b", (short) 3);
        bridge.setKeyBoardStyle("b", (short) 1);
        CKbdActivity screen = open("b");
        tapQwerty(keyView(screen), Q);
        assertEquals(-2, bridge.verify("b"));
        tapQwerty(keyView(screen), Q + 1, Q + 2, Q + 3);
        assertEquals(3, bridge.getLength("b"));
        assertEquals('W', bridge.getComplexDegree("b"));
        bridge.setAccepts("b", "[a-z]+");
        assertEquals(-3, bridge.verify("b"));
        // [:upper:]+ accepts QWE, so the next failures come from the dictionary entry WE (-5) and
        // then the numeric content type (-6).
        bridge.setAccepts("b", "[:upper:]+");
        bridge.setDictionaryFilter("b", "WE");
        assertEquals(-5, bridge.verify("b"));
        bridge.setDictionaryFilter("b", "");
        bridge.setContentType("b", CEditTextAttrSet.CONTENT_TYPE_INPUT_NUM);
        assertEquals(-6, bridge.verify("b"));

        KeyPair app = Keys.rsaKeys();
        assertTrue(bridge.publicKeyAppModulus("b", modulus(app)));
        // With no calc factor set, the PIN plaintext carries null between the text and the
        // argument, giving QWEnull2.
        assertEquals("QWEnull2", decrypt(app, bridge.getPinValue("b", "2")));
        assertEquals(1, bridge.getVersion("b"));
        assertNull(bridge.getMeasureValue("b"));

        // Type 2 switches to the 7 x 2 grid; the view and zoom settings reach the next screen as
        // the intent extras softkbdView and zoomOutScaleY.
        bridge.setKeyBoardType("b", (short) 2);
        bridge.setKeyBoardView("b", (short) 1);
        bridge.setZoomOut("b", 0.5f, 0.25f);
        bridge.clearKeyBoard("b");
        CKbdActivity numbers = open("b");
        assertEquals(1, numbers.getIntent().getShortExtra("softkbdView", (short) 0));
        assertEquals(0.25f, numbers.getIntent().getFloatExtra("zoomOutScaleY", 0), 0);
        tap(keyView(numbers), 7, 2, 0);
        assertEquals(1, bridge.getLength("b"));
        bridge.closeKeyBoard("b");
        idle();
        assertTrue(numbers.isFinishing());

        // After destroyKeyBoard the name is unknown: verify gives -1 and the degree is E.
        bridge.destroyKeyBoard("b");
        assertEquals(-1, bridge.verify("b"));
        assertEquals('E', bridge.getComplexDegree("b"));
    }

    /**
     * Nine creates drop k0, which now reports version 0 against 1 for k8; k1 gives -1 only because
     * clearKeyBoard emptied its text.
     */
    @Test
    public void bridgeKeepsAtMostEightKeyboardsDroppingTheOldest() {
        for (int i = 0; i <= 8; i++) {
            bridge.createKeyBoard("k" + i);
        }
        assertEquals(-1, bridge.verify("k0"));
        bridge.clearKeyBoard("k1");
        assertEquals(-1, bridge.verify("k1"));
        assertEquals(1, bridge.getVersion("k8"));
        assertEquals(0, bridge.getVersion("k0"));
    }
}
