/*
 * Tests WebActivity built with a title and URL extra. The page loads at once, and the progress bar
 * shows from page start to page finish. A page title replaces the bar title, and an empty one
 * restores the extra's title. Links load in the same WebView, except the Login.html address, which
 * logs out. Back walks the history before closing, and close clears cookies by the time the
 * activity is destroyed.
 */
package com.welvator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvator.linkgateswuye.R;
import com.welvator.util.DataShared;
import com.welvator.util.Staticc;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class WebActivityTest extends BackendTest {

	private static final String URL = MAIN + "files/auth.html";

	/**
	 * Each test instance builds its own activity from these two extras.
	 */
	private ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
	        new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("KEY_WEB_TITLE", "门禁授权")
	                .putExtra("KEY_WEB_URL", URL)).setup();

	private WebActivity activity = controller.get();

	private WebView web = activity.findViewById(R.id.web_web);

	private ShadowWebView shadow = shadowOf(web);

	private String title() {
		return ((TextView) activity.findViewById(R.id.web_title_T)).getText().toString();
	}

	@Test
	public void loadsThePageWithItsTitleAndProgress() {
		assertEquals(URL, shadow.getLastLoadedUrl());
		View pro = activity.findViewById(R.id.web_Pro);
		// Robolectric's WebView loads nothing, so the test calls the registered clients itself to
		// raise page events.
		shadow.getWebViewClient().onPageStarted(web, URL, null);
		assertEquals(View.VISIBLE, pro.getVisibility());
		shadow.getWebChromeClient().onReceivedTitle(web, "Page title");
		assertEquals("Page title", title());
		shadow.getWebViewClient().onPageFinished(web, URL);
		assertEquals(View.INVISIBLE, pro.getVisibility());
		// An empty received title falls back to the title passed in the intent.
		shadow.getWebChromeClient().onReceivedTitle(web, "");
		assertEquals("门禁授权", title());
	}

	@Test
	public void linksLoadInPlaceAndLoginLogsOut() throws Exception {
		// A normal link is loaded in place and the activity stays open.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, MAIN + "files/visitors.html");
		assertEquals(MAIN + "files/visitors.html", shadow.getLastLoadedUrl());
		assertFalse(activity.isFinishing());

		logIn("admin", "123456");
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		new DataShared(activity).writeStr("KEY_PWD", "x");
		// The Login.html address blanks the stored password, clears the account, opens login and
		// finishes home and this screen.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, MAIN + "files/Login.html");
		assertEquals("", new DataShared(activity).readStr("KEY_PWD"));
		assertNull(Staticc.account);
		assertEquals(LoginActivity.class.getName(),
		        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWalksTheHistoryThenCloses() {
		// With entries auth then visitors, the first back returns to auth and the second, with
		// nothing earlier, finishes.
		shadow.pushEntryToHistory(URL);
		shadow.pushEntryToHistory(MAIN + "files/visitors.html");
		activity.findViewById(R.id.web_back_Img).performClick();
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closeFinishesAndClearsCookies() {
		CookieManager.getInstance().setCookie(URL, "session=1");
		activity.findViewById(R.id.web_close_T).performClick();
		assertTrue(activity.isFinishing());
		// The cookie is checked only after destroy.
		controller.destroy();
		assertNull(CookieManager.getInstance().getCookie(URL));
	}
}
