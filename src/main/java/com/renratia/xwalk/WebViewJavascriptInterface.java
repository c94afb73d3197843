package com.renratia.xwalk;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import org.xwalk.core.JavascriptInterface;

/**
 * Added to the page under getInterfaceName(). The page calls close() from its home button.
 */
public class WebViewJavascriptInterface {

	private static final String TAG = WebViewJavascriptInterface.class.getSimpleName();
	private static final String INTERFACE_NAME = "WebViewInterface";

	private WebView webView;
	private UnityWebViewTags tags;

	public WebViewJavascriptInterface() {
	}

	public WebViewJavascriptInterface(WebView webView, UnityWebViewTags tags) {
		this.webView = webView;
		this.tags = tags;
	}

	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * Called by the page on a background thread; the WebView is closed on the UI thread. The
	 * fallback interface has no WebView and only logs.
	 */
	@JavascriptInterface
	public void close() {
		if (webView == null) {
			Logging.logWarning(TAG, "close(): no WebView to close.");
			return;
		}
		Logging.log(TAG, "close() from " + tags);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.close();
			}
		});
	}
}
