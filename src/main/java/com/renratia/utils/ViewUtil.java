package com.renratia.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtil {

	/**
	 * Follows the last child, the one drawn last, down to a view with no children. A group with no
	 * children is its own leaf.
	 */
	public static View getLeafView(ViewGroup root) {
		View view = root;
		while (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
			ViewGroup group = (ViewGroup) view;
			view = group.getChildAt(group.getChildCount() - 1);
		}
		return view;
	}
}
