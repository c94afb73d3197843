package com.renratia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.parents.ParentsTile;
import com.renratia.plugins.apptoapp.NativeBridge;
import com.renratia.settings.SettingsTile;
import com.renratia.xwalk.WebView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android launches the game's activity, then this plays the part of the game's scripts
 * and makes their calls. Not a test: run it with the command in the README. The log goes to stdout;
 * what the game hears is logged under the tag "Unity".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		RenraTiaNativeActivity activity = Robolectric.setupActivity(RenraTiaNativeActivity.class);

		// The tiles over the player, tapped a second after they were made.
		new SettingsTile(activity).ShowSettingsTile();
		new ParentsTile(activity).ShowParentsTile();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 1; i < content.getChildCount(); i++) {
			content.getChildAt(i).performClick();
		}

		// Playset data.
		NativeBridge.Save("{\"level\":3}", 1);
		System.out.println("NativeBridge.Load(1) = " + NativeBridge.Load(1));

		// A web page, closed by the page's home button.
		File page = new File(activity.getFilesDir(), "page.html");
		FileWriter writer = new FileWriter(page);
		writer.write("<html><body>Hello from the web view</body></html>");
		writer.close();
		WebView webView = new WebView("WebView", "OnWebViewDidAppear", "OnWebViewDidDisappear", "true");
		webView.display(page.toURI().toString());
		shadowOf(Looper.getMainLooper()).idle();
		webView.getDialogFragment().getJavaScriptInterface().close();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
