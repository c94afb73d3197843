/*
 * Immutable holder for a web view's fragment tag and the names of the Unity callbacks sent when it
 * appears and disappears; being Serializable lets WebViewDialogFragment put it in its saved
 * instance state and read it back after recreation.
 */
package com.renratia.xwalk;

import java.io.Serializable;

public class UnityWebViewTags implements Serializable {

	private static final long serialVersionUID = 8347593487581L;
	private String fragmentTag;
	private String callbackDidAppear;
	private String callbackDidDisappear;
	
	public UnityWebViewTags (String fragmentTag, String callbackDidAppear, String callbackDidDisappear) {
		this.fragmentTag = fragmentTag;
		this.callbackDidAppear = callbackDidAppear;
		this.callbackDidDisappear = callbackDidDisappear;
	}

	public String getFragmentTag() {
		return fragmentTag;
	}

	public String getCallbackDidAppear() {
		return callbackDidAppear;
	}

	public String getCallbackDidDisappear() {
		return callbackDidDisappear;
	}

	@Override
	public String toString() {
		return "UnityWebViewTags [fragmentTag=" + fragmentTag
				+ ", callbackDidAppear=" + callbackDidAppear
				+ ", callbackDidDisappear=" + callbackDidDisappear + "]";
	}
	
	
}
