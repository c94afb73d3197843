/*
 * Opens a URL in a full-screen WebViewDialogFragment and tells Unity when it appears and
 * disappears. display may add a showHomeButton query parameter, sends the appear callback and
 * creates a new fragment. It then posts a DisplayRunnable to the UI thread, which passes the URL
 * and a JavaScript interface to the fragment and shows it. close sends the disappear callback,
 * restores immersive mode on a RenraTiaNativeActivity host and dismisses the fragment from the
 * last display call.
 */
package com.renratia.xwalk;

import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;

import com.renratia.Logging;
import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.utils.UnityMessenger;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;

public class WebView {
	/**
	 * Same text as WebViewDialogFragment.TAG, the tag that fragment uses to find and dismiss
	 * itself.
	 */
	protected static final String DIALOG_FRAGMENT_TAG = "WebViewDialogFragment";
	
	protected WebViewDialogFragment webViewDialogFragment;
	/**
	 * Each display call makes its own runnable, holding that call's URL and fragment. It holds this
	 * WebView weakly, so a queued run after collection does nothing.
	 */
	private DisplayRunnable displayRunnable;
	private UnityWebViewTags tags;
	private boolean shouldAppendHomeButtonParam;
	
	public WebView(String fragmentTag, String cbDidAppear, String cbDidDisappear, String appendHomeButtonParameter) {
		tags = new UnityWebViewTags(fragmentTag, cbDidAppear, cbDidDisappear);
		// Only "true" in any case with optional surrounding spaces enables it: " TRUE " does,
		// while null or "yes" do not.
		shouldAppendHomeButtonParam = (appendHomeButtonParameter != null && appendHomeButtonParameter.trim().toLowerCase().equals("true"));
	}
	
    public WebViewDialogFragment getDialogFragment(){
    	return webViewDialogFragment;
    }
    
	public void display (String url)
	{
		Logging.log(tags.getFragmentTag(), "display()");
		if (shouldAppendHomeButtonParam) {
			url = appendHomeButtonParam(url);
		}
		UnityMessenger.sendMessage("TocaGrowTool", tags.getCallbackDidAppear(), "appear");
		
		// Each call replaces the stored fragment, so close acts on the most recent one.
		webViewDialogFragment = new WebViewDialogFragment(tags);	
		displayRunnable = new DisplayRunnable(this);
		displayRunnable.setUrl(url);
		UnityPlayer.currentActivity.runOnUiThread(displayRunnable);
	}
	
	private String appendHomeButtonParam (String url) {
		Uri uri = null;
		try { uri = Uri.parse(url); } catch (Exception e) {}
		if (uri != null) {
			try {
				String showHomeButtonParam = uri.getQueryParameter("showHomeButton");				
				
				if (showHomeButtonParam == null) {
					// The parameter is added only when absent: "page?a=1" becomes
					// "page?a=1&showHomeButton=true", while "page?showHomeButton=false" is kept.
					// If parsing or the lookup throws, as getQueryParameter does for an opaque
					// URI, the URL is returned unchanged.
					uri = uri.buildUpon().appendQueryParameter("showHomeButton", "true").build();
				}
				
				url = uri.toString();
			} catch (Exception e) {}
		}
			
		return url;
	}

	public void close() {
		// Needs an earlier display call, because it uses the fragment that display created.
		Logging.log(tags.getFragmentTag(), "close()");
		UnityMessenger.sendMessage("TocaGrowTool", tags.getCallbackDidDisappear(), "disappear");
		
		if (webViewDialogFragment.getActivity() instanceof RenraTiaNativeActivity) {
			((RenraTiaNativeActivity) webViewDialogFragment.getActivity()).enableImmersive();
		}
		
		webViewDialogFragment.dismiss();
	}
	
	static class DisplayRunnable implements Runnable
	{
		private String url;
		private WeakReference<WebView> parent;
		private WebViewDialogFragment webViewDialogFragment;
		
		public DisplayRunnable (WebView parent) {
			this.parent = new WeakReference<WebView>(parent);
			// The fragment is captured now, so a later display that replaces the parent's field
			// does not change what this run shows.
			this.webViewDialogFragment = parent.webViewDialogFragment;
		}
		
		protected void setUrl (String url) {this.url = url;}
		
		@Override
		public void run ()
		{
			if(parent.get() == null) {
				Logging.log(DisplayRunnable.class.getSimpleName(), "WebView has been GCd, do nuthin.");
			} else {
				if(webViewDialogFragment != null){
					Bundle bundle = new Bundle();
					bundle.putString(WebViewDialogFragment.savedUrlKey, url);
					webViewDialogFragment.setArguments(bundle);
					if(parent.get().getWebViewJavascriptInterface() != null) {
						webViewDialogFragment.setJavaScriptInterface(parent.get().getWebViewJavascriptInterface());
					}
					FragmentManager manager = UnityPlayer.currentActivity.getFragmentManager();
					webViewDialogFragment.show(manager, DIALOG_FRAGMENT_TAG);
				} else {
					Logging.logError("WebView", "webViewDialogFragment is null");
				}
			}
		}
	}

	public WebViewJavascriptInterface getWebViewJavascriptInterface () {
		return new WebViewJavascriptInterface(this, tags);
	}
	
	public UnityWebViewTags getTags() {
		return tags;
	}
}
