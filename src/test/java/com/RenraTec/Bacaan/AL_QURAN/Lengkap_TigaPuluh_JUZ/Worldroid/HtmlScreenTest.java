/*
 * Drives the reading screen through Robolectric: each test launches Html131828 with a launcher
 * intent, takes its WebView and the WebViewClient the screen installed, and then calls the
 * client's callbacks directly. Results are checked through shadows: the last loaded URL, started
 * intents, toasts and dialogs. open(Intent) must run before the helpers, because they read the
 * fields it sets. started() takes the next queued intent off the queue, so each call sees a
 * different intent.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

/** The reading screen's jobs, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class HtmlScreenTest {
	/**
	 * Expected page URLs are built by appending a page path to this base.
	 */
	static final String PAGES = "file:///android_asset/Html131828";
	/**
	 * These fields are reassigned by open(Intent) and after a recreate, so a test that rebuilds
	 * the screen must refresh a and web before it uses them again.
	 */
	ActivityController<Html131828> screen;
	Html131828 a;
	WebView web;
	WebViewClient client;

	@Before
	public void open() {
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	void open(Intent intent) {
		screen = Host.launch(Html131828.class, intent);
		a = screen.get();
		web = a.findViewById(R.id.webView1);
		// The client is read from the shadow instead of being built here, so the tests exercise
		// the exact instance the screen registered.
		client = shadowOf(web).getWebViewClient();
	}

	String loaded() {
		return shadowOf(web).getLastLoadedUrl();
	}

	Intent started() {
		// Returns null when nothing has been started since the previous call.
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	@Test
	public void opensItsPageTheGivenPageOrTheRestoredOne() {
		assertEquals(a.getString(R.string.Html131828_webview_content), loaded());
		// The shadow WebView does not navigate by itself, so history is pushed by hand. Two
		// entries make canGoBack true once the screen is restored.
		shadowOf(web).pushEntryToHistory(loaded());
		shadowOf(web).pushEntryToHistory(PAGES + "/page2.html");
		// After the state is restored, the screen loads the last history entry (page2) and not the
		// resource URL.
		screen.recreate();
		a = screen.get();
		web = a.findViewById(R.id.webView1);
		assertEquals(PAGES + "/page2.html", loaded());
		assertTrue(web.canGoBack());
		// The extra's key is the package name plus ".NAVIGATION_PAGE", and its value is appended
		// to PAGES: "/page3.html" loads PAGES + "/page3.html".
		open(new Intent().putExtra(a.getPackageName() + ".NAVIGATION_PAGE", "/page3.html"));
		assertEquals(PAGES + "/page3.html", loaded());
	}

	@Test
	public void linksStayInTheViewOrGoToTheirApp() {
		// False lets the WebView load a web URL itself. An empty URL is consumed without starting
		// anything.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/"));
		assertTrue(client.shouldOverrideUrlLoading(web, ""));
		assertNull(started());
		String app = "myapp://Audio493199";
		String[][] links = { { "tel:555-0100", Intent.ACTION_DIAL }, { "sms:5550100", Intent.ACTION_SENDTO },
				{ "smsto:5550100", Intent.ACTION_SENDTO }, { "mailto:someone@example.com", Intent.ACTION_VIEW },
				{ "geo:0,0?q=Main+Street", Intent.ACTION_VIEW }, { "market://details?id=x", Intent.ACTION_VIEW },
				{ app, Intent.ACTION_VIEW }, { "vnd.youtube:abc", Intent.ACTION_VIEW } };
		// Each row pairs a link with the action its intent must carry. The link doubles as the
		// assertion message, so a failure names the row.
		for (String[] link : links) {
			assertTrue(client.shouldOverrideUrlLoading(web, request(link[0])));
			Intent intent = started();
			assertEquals(link[0], link[1], intent.getAction());
			assertEquals(link[0], intent.getDataString());
		}
		// about:blank hands the last link on again, or loads it when it is a web page
		assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
		assertEquals("vnd.youtube:abc", started().getDataString());
		assertFalse(client.shouldOverrideUrlLoading(web, request("http://example.com/a")));
		assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
		assertEquals("http://example.com/a", loaded());
	}

	/**
	 * Every method of the proxy returns the parsed Uri. Only getUrl can be answered this way; a
	 * call to a method with another return type would end in a ClassCastException.
	 */
	static WebResourceRequest request(String url) {
		return (WebResourceRequest) Proxy.newProxyInstance(HtmlScreenTest.class.getClassLoader(),
				new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> Uri.parse(url));
	}

	@Test
	public void aMissingAppGivesItsToast() {
		// With this set, startActivity throws ActivityNotFoundException when nothing resolves the
		// intent, which drives the screen into its toast branches.
		shadowOf(Host.app()).checkActivities(true);
		client.shouldOverrideUrlLoading(web, "tel:5550100");
		assertEquals(a.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(web, "sms:5550100");
		assertEquals(a.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(web, "myapp://Audio493199");
		// The message is formatted with the host part of the custom-scheme link.
		assertEquals(a.getString(R.string.failed_to_open_url, "Audio493199"), ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}

	@Test
	public void refreshReloadsTheLastPageAndSpinsWhileItLoads() {
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		// The call goes through the toolbar menu's callback, as a tap would.
		menu.performIdentifierAction(R.id.refresh, 0);
		assertEquals(1, shadowOf(web).getReloadInvocations());
		client.onPageFinished(web, loaded());
		// The refresh item's action view expands in onPageStarted and collapses in onPageFinished,
		// acting as the loading indicator.
		assertFalse(refresh.isActionViewExpanded());
		client.onPageStarted(web, PAGES + "/page2.html", null);
		assertTrue(refresh.isActionViewExpanded());
		client.onPageFinished(web, PAGES + "/page2.html");
		assertFalse(refresh.isActionViewExpanded());
		// After page2 has started and finished, refresh loads page2 by URL, so the screen keeps
		// the last started URL.
		menu.performIdentifierAction(R.id.refresh, 0);
		assertEquals(PAGES + "/page2.html", loaded());
	}

	@Test
	public void backWalksThePageHistoryThenLeaves() {
		shadowOf(web).pushEntryToHistory(loaded());
		shadowOf(web).pushEntryToHistory(PAGES + "/page2.html");
		// With two history entries, the first back goes back in the WebView and keeps the activity
		// open; the second finds no history and finishes it.
		back();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(a.isFinishing());
		back();
		assertTrue(a.isFinishing());
		// once the renderer has died there is no view left to walk
		client.onRenderProcessGone(web, null);
		// There is no assertion here; the check is that a back press after the renderer is gone
		// does not throw.
		back();
	}

	void back() {
		// Sends the DOWN and UP pair that a hardware back press produces, so handling tied to
		// either event is reached.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void aFailedPageOffersRetryAFailedPartNothing() {
		String page = "https://example.com/";
		client.onPageStarted(web, page, null);
		// The error is for a URL other than the page being loaded, so it is treated as a failed
		// part and shows no dialog.
		client.onReceivedError(web, -2, "", page + "logo.png");
		assertNull(ShadowDialog.getLatestDialog());
		// An error for the page itself loads about:blank and shows the retry dialog.
		client.onReceivedError(web, -2, "", page);
		assertEquals("about:blank", loaded());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No Internet connection",
				((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
		// The positive button reloads the failed page; the negative button below closes the dialog
		// and leaves about:blank.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(page, loaded());
		client.onReceivedError(web, -2, "", page);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertFalse(dialog.isShowing());
		assertEquals("about:blank", loaded());
	}

	@Test
	public void aDownloadOpensItsViewerOrTheBrowser() {
		String url = "https://example.com/a.pdf";
		// Activities are not checked yet, so the first start is recorded as it is: a view intent
		// carrying the PDF type.
		shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(url, view.getDataString());
		ComponentName browser = new ComponentName("b", "b.Browser");
		// The filter declares only the https scheme and no MIME type, so it cannot match the typed
		// intent. Once activities are checked, the screen falls back to an untyped view intent
		// that this browser resolves.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(browser, filter);
		shadowOf(Host.app()).checkActivities(true);
		shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1);
		view = started();
		assertNull(view.getType());
		assertEquals(url, view.getDataString());
	}

	@Test
	public void aLocationRequestIsDenied() {
		// Starting from true proves that the callback was invoked with false, not merely left
		// unset.
		boolean[] allowed = { true };
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
				(origin, allow, retain) -> allowed[0] = allow);
		assertFalse(allowed[0]);
	}
}
