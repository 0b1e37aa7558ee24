/*
 * Hosts a WebView that loads a bundled HTML page with JavaScript and DOM storage enabled and gives
 * the page's scripts a CWebProxyBridge object. It also listens for local broadcasts carrying one
 * fixed action and logs their keyboard name and info extras. The receiver is registered in
 * onCreate and unregistered in onDestroy, so it only receives while the activity exists.
 */
package cn.zalreria.iprotect.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import cn.zalreria.iprotect.plugin.CKeyBoard;
import cn.zalreria.iprotect.plugin.CWebProxyBridge;

public class LoginWebActivity extends Activity {
	
	public WebView webView;
	private Button abButton;

	CKeyBoard saSoftKeyBoard = null;

	private TextReceiver commandReceiver = new TextReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_web);
		
		webView = (WebView)findViewById(R.id.webView);

		webView.getSettings().setJavaScriptEnabled( true );
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
	      
	        @Override
	        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	            // Delegates to the default handling, so page alerts behave as if no custom client
	            // were set.
	            return super.onJsAlert(view, url, message, result);
	        }
	    });


		// Page scripts reach the bridge under the global name ProxyBridge, and it must be added
		// before loadUrl so the page can see it on load.
		webView.addJavascriptInterface(new CWebProxyBridge(this,webView), "ProxyBridge");

	    webView.loadUrl("file:///android_asset/input_webview.html");
		// LocalBroadcastManager only delivers intents sent inside this app's process with the same
		// action string.
		LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver,
				new IntentFilter(commandReceiver.receiver_action));
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
		super.onDestroy();
	}

	public class TextReceiver extends BroadcastReceiver {
		
		String receiver_action="cn.zalreria.iprotect.plugin.ckbd";
		String updateInfo="UpdateInfo";
		String closeInfo="CloseInfo";
		String cKbdInfo;
		int kbdHandle;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Logs only intents whose action matches receiver_action; a missing extra logs as
			// "null".
			if(intent.getAction().equals(receiver_action)){
				Log.e("onReceive","CKbdName:"+intent.getStringExtra("CKbdName"));
				Log.e("onReceive","CKbdInfo:"+intent.getStringExtra("CKbdInfo"));
				Log.e("onReceive","over");
			}
		}

	}
}
