/*
 * Robolectric tests for WebView, which asks a WebViewDialogFragment to show a page and reports its
 * appearing and disappearing to Unity, and for the fragment on its own. Pages are local HTML files
 * written by page(), so loads succeed unless a test alters the URL. Dialogs are shown through
 * fragment transactions that run on the main looper, so tests call idle() before shown() looks the
 * fragment up by TAG. Unity messages are checked in UnityLog's record as sent to TocaGrowTool with
 * the method names given to WebView.
 */
package com.renratia.xwalk;

import static com.renratia.UnityLog.calls;
import static com.renratia.UnityLog.message;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.renratia.activity.RenraTiaNativeActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	private final ActivityController<RenraTiaNativeActivity> controller =
			Robolectric.buildActivity(RenraTiaNativeActivity.class).setup();
	private final Activity activity = controller.get();
	private final FragmentManager fragments = activity.getFragmentManager();

	/**
	 * Writes a small page into the app's files directory and returns its file URI, so the page
	 * loads without a network.
	 */
	private String page() throws Exception {
		File page = new File(activity.getFilesDir(), "page.html");
		FileWriter writer = new FileWriter(page);
		writer.write("<html><body>home</body></html>");
		writer.close();
		return page.toURI().toString();
	}

	/**
	 * Runs the work queued on the main looper, and only after that is a dialog shown through the
	 * fragment manager findable by tag.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private WebViewDialogFragment shown() {
		return (WebViewDialogFragment) fragments.findFragmentByTag(WebViewDialogFragment.TAG);
	}

	@Test
	public void displayShowsThePageAndCloseTellsUnity() throws Exception {
		String url = page();
		// The home-button flag " TRUE " counts as true despite its spaces and capitals, so the URL
		// gets ?showHomeButton=true.
		WebView webView = new WebView("web", "DidAppear", "DidDisappear", " TRUE ");
		webView.display(url);
		// This is checked before idle() because display() sends the appear message at once, not
		// when the dialog shows.
		assertTrue(calls().contains(message("TocaGrowTool", "DidAppear", "appear")));
		idle();
		WebViewDialogFragment dialog = shown();
		assertTrue(dialog.getDialog().isShowing());
		assertEquals(url + "?showHomeButton=true", dialog.getArguments().getString(WebViewDialogFragment.savedUrlKey));
		assertNotNull(dialog.getJavaScriptInterface().getInterfaceName());

		webView.close();
		idle();
		assertTrue(calls().contains(message("TocaGrowTool", "DidDisappear", "disappear")));
		assertNull(shown());
	}

	@Test
	public void addedListenersHearTheDialogAppearAndDisappear() throws Exception {
		final StringBuilder heard = new StringBuilder();
		WebViewDialogFragment.WebViewDialogListener removed = new WebViewDialogFragment.WebViewDialogListener() {
			public void onWebViewAppear() { heard.append("removed "); }
			public void onWebViewDisappear() { heard.append("removed "); }
		};
		WebView webView = new WebView("web", "DidAppear", "DidDisappear", "true");
		webView.display(page());
		// Listeners added after display() but before idle() still hear the appear event, while one
		// added and then removed hears nothing.
		webView.getDialogFragment().addListener(new WebViewDialogFragment.WebViewDialogListener() {
			public void onWebViewAppear() { heard.append("appear "); }
			public void onWebViewDisappear() { heard.append("disappear"); }
		});
		webView.getDialogFragment().addListener(removed);
		webView.getDialogFragment().removeListener(removed);
		idle();
		assertEquals("appear ", heard.toString());
		webView.close();
		idle();
		assertEquals("appear disappear", heard.toString());
	}

	@Test
	public void twoDisplaysFromTheGamesThreadShowEachItsOwnPage() throws Exception {
		final String url = page();
		final WebView webView = new WebView("web", "DidAppear", "DidDisappear", "false");
		// Both displays run off the main thread before any idle(), yet each gets its own fragment
		// in call order, and the flag "false" leaves both URLs unchanged.
		Thread game = new Thread(new Runnable() {
			public void run() {
				webView.display(url + "?first");
				webView.display(url + "?second");
			}
		});
		game.start();
		game.join();
		idle();
		List<Fragment> dialogs = fragments.getFragments();
		assertEquals(2, dialogs.size());
		assertEquals(url + "?first", dialogs.get(0).getArguments().getString(WebViewDialogFragment.savedUrlKey));
		assertEquals(url + "?second", dialogs.get(1).getArguments().getString(WebViewDialogFragment.savedUrlKey));
	}

	@Test
	public void aDialogShownAsTheActivityIsRecreatedComesBackWithItsPageAndTags() throws Exception {
		String url = page();
		new WebView("web", "DidAppear", "DidDisappear", "false").display(url);
		controller.recreate();
		idle();
		WebViewDialogFragment restored = (WebViewDialogFragment) controller.get().getFragmentManager()
				.findFragmentByTag(WebViewDialogFragment.TAG);
		assertTrue(restored.getDialog().isShowing());
		assertEquals(url, restored.getArguments().getString(WebViewDialogFragment.savedUrlKey));
		// The test counts before and after instead of checking for presence, since the record may
		// already hold this message, and dismissing must add exactly one.
		int disappeared = Collections.frequency(calls(), message("TocaGrowTool", "DidDisappear", ""));
		restored.dismiss();
		idle();
		assertEquals(disappeared + 1, Collections.frequency(calls(), message("TocaGrowTool", "DidDisappear", "")));
	}

	@Test
	public void thePagesCloseClosesTheWebView() throws Exception {
		WebView webView = new WebView("web", "DidAppear", "DidDisappear", "true");
		webView.display(page());
		idle();
		// The page-side interface's close() acts like WebView.close(): the disappear message is
		// sent and no fragment is left.
		shown().getJavaScriptInterface().close();
		idle();
		assertTrue(calls().contains(message("TocaGrowTool", "DidDisappear", "disappear")));
		assertNull(shown());
	}

	@Test
	public void homeButtonParameterIsAddedOnlyWhenAskedAndAbsent() throws Exception {
		String url = page();
		// A URL that already names showHomeButton keeps its value even with the flag true, and the
		// flag "no" adds nothing.
		new WebView("web", "DidAppear", "DidDisappear", "true").display(url + "?showHomeButton=false");
		idle();
		assertEquals(url + "?showHomeButton=false", shown().getArguments().getString(WebViewDialogFragment.savedUrlKey));
		shown().dismiss();
		new WebView("web", "DidAppear", "DidDisappear", "no").display(url);
		idle();
		assertEquals(url, shown().getArguments().getString(WebViewDialogFragment.savedUrlKey));
	}

	@Test
	public void aPageThatDoesNotLoadClosesTheDialog() throws Exception {
		// Appending .missing points the file URL at nothing, so the load fails, the dialog goes
		// away and DidDisappear carries an empty message instead of "disappear".
		new WebView("web", "DidAppear", "DidDisappear", "true").display(page() + ".missing");
		idle();
		assertNull(shown());
		assertTrue(calls().contains(message("TocaGrowTool", "DidDisappear", "")));
	}

	@Test
	public void pausingTheActivityClosesAShownDialog() throws Exception {
		new WebView("web", "DidAppear", "DidDisappear", "true").display(page());
		idle();
		controller.pause();
		idle();
		assertNull(shown());
	}

	@Test
	public void withoutArgumentsTheUrlComesFromSavedStateElseFromPreferencesOnce() throws Exception {
		String url = page();
		// Stores the URL in the preferences named after the package, where a fragment with empty
		// arguments looks for it.
		activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString(WebViewDialogFragment.savedUrlKey, url).commit();
		WebViewDialogFragment first = new WebViewDialogFragment(new UnityWebViewTags("web", "A", "D"));
		first.setArguments(new Bundle());
		first.show(fragments, WebViewDialogFragment.TAG);
		idle();
		Bundle state = new Bundle();
		first.onSaveInstanceState(state);
		// The first fragment took the URL from the preferences and cleared it there, so it now
		// reads back as the empty default.
		assertEquals(url, state.getString(WebViewDialogFragment.savedUrlKey));
		assertEquals("", activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
				.getString(WebViewDialogFragment.savedUrlKey, ""));

		WebViewDialogFragment second = new WebViewDialogFragment(new UnityWebViewTags("web", "A", "D"));
		second.setArguments(new Bundle());
		second.show(fragments, "second");
		idle();
		Bundle none = new Bundle();
		second.onSaveInstanceState(none);
		assertNull(none.getString(WebViewDialogFragment.savedUrlKey));
		// Passing the first fragment's saved state through onCreate gives the second fragment that
		// URL.
		second.onCreate(state);
		second.onSaveInstanceState(none);
		assertEquals(url, none.getString(WebViewDialogFragment.savedUrlKey));
	}
}
