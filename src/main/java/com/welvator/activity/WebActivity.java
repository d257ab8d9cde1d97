/*
 * Hosts a WebView that loads the URL passed in the KEY_WEB_URL extra, using KEY_WEB_TITLE as the
 * header when the page gives no title. Link navigation is kept inside this view, and any URL whose
 * lower-cased form contains login.html runs a local logout matching SetActivity's doLogout. The
 * back key and the back button step through page history before closing. All WebView cookies are
 * removed when the screen is destroyed.
 */
package com.welvator.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvator.linkgateswuye.R;
import com.welvator.util.DataShared;
import com.welvator.util.Logg;
import com.welvator.util.Staticc;

public class WebActivity extends AppCompatActivity {
	private Context context;
	private WebView webView;
	private TextView titleT;
	private ProgressBar pro;
	private ImageView backImg;
	private TextView closeT;
	private DataShared shared;
	private String titleStr;
	private String tag = "WebActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		context = this;
		shared = new DataShared(context);
		initControls();
		init();
	}

	@Override
	protected void onDestroy() {
		// Runs before context is nulled because clearCookies needs it for CookieSyncManager.
		clearCookies(context);
		context = null;
		super.onDestroy();
	}

	/* 清除webview cookies */
	public static void clearCookies(Context context) {
		// createInstance comes first because older Android versions require the sync manager to
		// exist before CookieManager is used.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		// Removes every cookie in the app's WebView store, not only this page's.
		cookieManager.removeAllCookie();
	}

	private void initControls() {
		backImg = $(R.id.web_back_Img);
		titleT = $(R.id.web_title_T);
		closeT = $(R.id.web_close_T);
		webView = $(R.id.web_web);
		pro = $(R.id.web_Pro);

		WebSettings set = webView.getSettings();
		set.setJavaScriptEnabled(true);
		// Pages are always fetched from the network, never from cache.
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setHapticFeedbackEnabled(false);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				super.shouldOverrideUrlLoading(view, url);
				Logg.e(tag, "load=" + url);
				if (!TextUtils.isEmpty(url)) {
					if (url.toLowerCase().contains("login.html")) {
						logout();
					} else {
						webView.loadUrl(url);
					}
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Logg.e(tag, "start=" + url);
				pro.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Logg.e(tag, "finish=" + url);
				pro.setVisibility(View.INVISIBLE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				Logg.e(tag, "title=" + title);
				// A page with an empty title falls back to the title passed by the caller. If both
				// are empty, the header is cleared.
				if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(titleStr)) {
					title = titleStr;
				}
				titleT.setText(title);
			}
		});

	}

	private void logout() {
		shared.writeStr("KEY_SERVER", "");
		shared.writeStr("KEY_CODE", "");
		shared.writeStr("KEY_LOGINID", "");
		shared.writeStr("KEY_PWD", "");
		Staticc.server = null;
		Staticc.account = null;
		startActivity(new Intent(this, LoginActivity.class));
		if (MainActivity.instance != null) {
			MainActivity.instance.finish();
		}
		finish();
	}

	private void init() {
		try {
			// Missing extras throw here, and the catch ends init silently, leaving the screen open
			// with nothing loaded. An empty URL closes the screen instead.
			String url = getIntent().getExtras().getString("KEY_WEB_URL");
			titleStr = getIntent().getExtras().getString("KEY_WEB_TITLE");
			if (!TextUtils.isEmpty(url)) {
				webView.loadUrl(url);
			} else {
				finish();
			}
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T $(int id) {
		return (T) findViewById(id);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed: it walks history and closes only when none is left. Other
		// keys go to the default handling.
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	/**
	 * Matches the back-key behaviour for the on-screen back button, while close below exits
	 * whatever history remains.
	 */
	public void goback(View view) {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	public void close(View view) {
		finish();
	}
}
