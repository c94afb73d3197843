/*
 * Full-screen dialog that hosts an XWalkView, loads one URL and keeps that URL across recreation.
 * The URL arrives in the arguments set by WebView's DisplayRunnable. When the arguments lack it,
 * onCreate falls back to the saved instance state and then to a copy in shared preferences written
 * on pause. onCreateView builds the view, attaches the JavaScript interface and starts the load.
 * Two client classes share the webLoadError flag, so a failed page or resource load dismisses the
 * dialog. Lifecycle callbacks pause and resume the view, notify registered listeners and send
 * Unity the disappear callback named in the tags.
 */
package com.renratia.xwalk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.renratia.Logging;
import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.utils.ResourceUtil;
import com.renratia.utils.UnityMessenger;

import java.util.ArrayList;
import java.util.List;

import org.chromium.base.CommandLine;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WebViewDialogFragment extends DialogFragment {
    
    /**
     * Static and so shared by all instances: onCreateView sets it to true, and after that any
     * pause of a fragment that has a view dismisses the dialog.
     */
    public static boolean ShouldCloseWebViewOnPause = false;
    public static final String TAG = "WebViewDialogFragment";
    public static final String savedUrlKey = "savedUrl";
    static final String savedTagsKey = "savedTags";
    /**
     * Switches for the XWalk runtime, applied once per process in onCreateView; the first entry
     * fills the program-name position ahead of the flags.
     */
    static final String[] INIT_SWITCHES = {
    	"Xwalk", 
    	"--disable-pull-to-refresh-effect", 
    	"--disable-overscroll-edge-effect",
    	"--disable-pinch"
    	};
    private WebViewJavascriptInterface javaScriptInterface;
 
    private List<WebViewDialogListener> webViewDialogListeners;
    private String url;
    private XWalkView webView;
    
    private UnityWebViewTags tags;
    
    /**
     * Set by the resource client on any resource load error; read and cleared by the UI client
     * when the page load stops.
     */
    public boolean webLoadError;
    
    public interface WebViewDialogListener{
        void onWebViewAppear();
        void onWebViewDisappear();
    }   
    
    public WebViewDialogFragment(UnityWebViewTags tags){
        Logging.log(TAG, "WebViewDialogFragment was called.");
        if(url != null && url.equals("")) Logging.log(TAG, "The url is empty.");
        
        this.tags = tags;
    }

    /**
     * Used by Android to restore a shown dialog; onCreate takes the tags back from the saved state.
     */
    public WebViewDialogFragment(){
        this(null);
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tags passed to the constructor take precedence; a fragment that Android rebuilds through
        // the no-argument constructor gets them back from the state written by
        // onSaveInstanceState.
        if (tags == null && savedInstanceState != null) tags = (UnityWebViewTags) savedInstanceState.getSerializable(savedTagsKey);
        if(url == null) {
        	// The URL is looked up in order: arguments, then saved state, then shared preferences.
        	// An argument that is present but empty leaves url null without trying the other two.
        	String valueUrl = this.getArguments().getString(savedUrlKey);
        	if (valueUrl != null ){
	        	if (!valueUrl.isEmpty())
	        	{
	        		this.url = valueUrl;
	        	}
        	} else if (savedInstanceState != null) {
        		Logging.log(TAG, "Retrieving url from savedInstanceState...");
	    		String savedStateUrl = savedInstanceState.getString(savedUrlKey, "");
	    		if(!savedStateUrl.isEmpty())
	    		{
	    			this.url = savedStateUrl;
	    		}
        	} else{
        		// The URL stored by onPause is read once and then removed, so a later fragment
        		// does not open it again.
        		SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
	    		String prefsUrl = prefs.getString(savedUrlKey,"");
	    		if(!prefsUrl.isEmpty())
	    		{
	    			Logging.log(TAG, "Retrieving url from sharedPreferences...");
	    			this.url = prefsUrl;
	    			SharedPreferences.Editor editor = prefs.edit();
	    			editor.remove(savedUrlKey);
	    			editor.commit();
	    		}
        	}
        }
        else 
        {
        	SaveUrlIntoSharedPrefs();
        }
        
        if (javaScriptInterface == null) {
        	// Without an interface from WebView a default one is made, so onCreateView still has
        	// one to register.
        	javaScriptInterface = new WebViewJavascriptInterface();
        }
        
        Logging.log(TAG, "Setting fullscreen mode from TocaGrowTool");
        setStyle(
        		STYLE_NORMAL, 
        		ResourceUtil.getResourceIdentifier(getActivity(), "TocaGrowToolWebViewFullScreenTheme", ResourceUtil.DefType.style)
        		);
    }
    
    @Override
    public void onDestroy(){
        Logging.log(TAG, "onDestroy()");
        super.onDestroy();
        if (javaScriptInterface != null) {
        	javaScriptInterface = null;
        }
        // Tell Unity that the web view has disappeared.
        UnityMessenger.sendMessage("TocaGrowTool",tags.getCallbackDidDisappear(),"");
        // Listeners hear onWebViewDisappear once on destroy, but onWebViewAppear on every onStart,
        // so appear can be reported more than once per destroy.
        if(webViewDialogListeners != null) for(WebViewDialogListener listener : webViewDialogListeners) listener.onWebViewDisappear();
        if (webView != null) {
        	webView.onDestroy();
        }

		((RenraTiaNativeActivity) getActivity()).enableImmersive();
    }
  
    @Override
    public void onStart() {
        super.onStart();
        
        // fullscreen dialog
        Dialog dialog = getDialog();
        if(dialog != null){
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            int height = WindowManager.LayoutParams.MATCH_PARENT;
            // MATCH_PARENT on both sides makes the dialog window fill the screen instead of
            // wrapping its content.
            dialog.getWindow().setLayout(width, height);
        }
        if(webViewDialogListeners != null) for(WebViewDialogListener listener : webViewDialogListeners) listener.onWebViewAppear();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	if(webView != null) {
	    	webView.resumeTimers();
	    	webView.onShow();
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	if (url != null) {
    		// The URL is saved on each pause so that onCreate can restore it from preferences when
    		// neither arguments nor saved state carry it.
    		SaveUrlIntoSharedPrefs();
    	}
    	
    	if(webView != null) {
    		webView.pauseTimers();
        	webView.onHide();
    		
    		if (ShouldCloseWebViewOnPause){
    			// TAG is the same text that WebView shows the dialog under, so this lookup finds
    			// the shown dialog.
    			Fragment prev = getFragmentManager().findFragmentByTag(TAG);
    			if(prev != null) {
    		        WebViewDialogFragment dialog = (WebViewDialogFragment) prev;
    		        dialog.dismiss();
    		    }
    		}
    	}
	}
    /*
     * Manage the webview and its client
     */
    
    @SuppressLint("RtlHardcoded")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        Logging.log(TAG, "Setting Xwalkview");
        
        // CommandLine is process-wide, so only the first fragment created in a process initialises
        // it.
        if (!CommandLine.isInitialized()) {
			  CommandLine.init(INIT_SWITCHES);
  		}

        FrameLayout rootLayout = new FrameLayout(getActivity());
        this.webView = new XWalkView(getActivity(),getActivity());
        rootLayout.addView(this.webView);
        
        this.webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        this.webView.setX(0);
        this.webView.setY(0);
        // The cache, disk files included, is cleared each time the view is built.
        this.webView.clearCache(true);
        
        this.webView.setUIClient(new SBXWalkUIClient(webView));
        this.webView.setResourceClient(new SBXWalkResourceClient(webView));
        
        ShouldCloseWebViewOnPause = true;
        

        if (Logging.isDebuggingEnabled()) {
        	XWalkPreferences.setValue("remote-debugging", true);
        }
        
        Logging.log(TAG, "Adding javascript interface");
        if (javaScriptInterface != null) {
        	// The interface is registered before the load so the page's scripts can reach it; its
        	// JavaScript name comes from getInterfaceName.
        	webView.addJavascriptInterface(javaScriptInterface, javaScriptInterface.getInterfaceName());	
        }else {
        	Logging.logError(TAG, "javaScriptInterface is null");
        }
        
        // url is still null here if onCreate found it in none of its sources.
        webView.load(url, null);
        
        return rootLayout;
    }
    
    @Override
    public void onSaveInstanceState(Bundle state)
    {
    	 super.onSaveInstanceState(state);
    	 // Tags are always saved and the URL only when set, which matches what onCreate reads
    	 // back.
    	 state.putSerializable(savedTagsKey, tags);
    	 if (url != null)
         {
             state.putString(savedUrlKey, url);
         }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(webView != null)
    	{
	    	// Results of activities started from the page are passed on to the XWalk view.
	    	webView.onActivityResult(requestCode, resultCode, data);
	   	}else {
	   		Logging.logError(TAG, "webView is null");
	   	}
    }
    
    /* ------------------------- LISTENER METHODS ---------------------------*/
    public void addListener(WebViewDialogListener listener){
        // The list is created on the first add; a listener added twice hears each event twice, and
        // remove takes out one copy.
        if(webViewDialogListeners == null) webViewDialogListeners = new ArrayList<WebViewDialogListener>();
        webViewDialogListeners.add(listener);
    }   
    public void removeListener(WebViewDialogListener listener){
        if(webViewDialogListeners != null) webViewDialogListeners.remove(listener);
    }
    public void SaveUrlIntoSharedPrefs()
    {
    	// Does nothing when no URL is held or the fragment has no activity; commit writes
    	// synchronously to a private file named after the package.
    	if(url != null)
    	{
    		Activity act = getActivity();
    		
    		if (act == null) return;
    		
    		SharedPreferences prefs = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString(savedUrlKey, url);
    		editor.commit();
    	}
    }
  
    public WebViewJavascriptInterface getJavaScriptInterface() {
		return javaScriptInterface;
	}

	public void setJavaScriptInterface(WebViewJavascriptInterface javaScriptInterface) {
		Logging.log(TAG, "Setting javascriptinterface");
		this.javaScriptInterface = javaScriptInterface;
	}

	/*------------Helper class for handling page load and errors---------*/
    private class SBXWalkUIClient extends XWalkUIClient
    {
    	public SBXWalkUIClient(XWalkView view) {
			super(view);
		}
    	
    	@Override
        public void onPageLoadStarted(XWalkView view, String url) {
            super.onPageLoadStarted(view, url);
            Logging.log(TAG, "SBXWalkUIClient->onPageLoadStarted(view, " + url + ")");
        }

        @Override
        public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    		Logging.log(TAG, "SBXWalkUIClient->onPageLoadStopped(view, " + url + ", " + status.toString());
            super.onPageLoadStopped(view, url, status);
            // A failed page or any resource error reported since the last stop counts as failure;
            // the flag is reset first so the next load starts clear.
            if (status == XWalkUIClient.LoadStatus.FAILED || webLoadError) {
            	webLoadError = false;
            	Logging.logError(TAG, "Could not load web page.");
            	Fragment prev = getFragmentManager().findFragmentByTag(TAG);
    			if(prev != null) {
    		        WebViewDialogFragment dialog = (WebViewDialogFragment) prev;
    		        dialog.dismiss();
    		        // Applies the dismissal now instead of waiting for the fragment manager's next
    		        // pass.
    		        getFragmentManager().executePendingTransactions();
    		    } else {
    		    	Logging.logError(TAG, "WebViewDialogFragment is null.");
    		    }
            } else if (status == XWalkUIClient.LoadStatus.CANCELLED) {
            	Logging.log(TAG, "The page load was cancelled.");
            } else if (status == XWalkUIClient.LoadStatus.FINISHED) {
            	Logging.log(TAG, "The page load was finished.");
            }
        }
    }
	
	/*------------Helper class for the resources---------*/
	private class SBXWalkResourceClient extends XWalkResourceClient
	{
		public SBXWalkResourceClient(XWalkView view) {
			super(view);
		}

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            super.onReceivedLoadError(view, errorCode, description, failingUrl);
            Logging.logError(TAG, "Could not load web page resources.");
    		Logging.logError(TAG, "{ ErrorCode: " + errorCode + ", Description: " + description + ", FailingUrl: " + failingUrl + " }");
            webLoadError = true;
        }
	}
}
