/*
 * Checks the home screen for a session built by logIn. Permissions fill the tiles in order, and a
 * known type-1 tile opens WebActivity with its title and page address. An unknown code leaves a
 * tile untitled, and neither it nor a type other than 1 reacts to clicks. The account picture
 * clears the background once it loads. Opening also runs a silent version check that shows a
 * dialog for a newer version, stays quiet when current or unreachable, and toasts other answers.
 */
package com.welvator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welvator.bean.Permission;
import com.welvator.linkgateswuye.R;
import com.welvator.net.NetConst;
import com.welvator.util.Staticc;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends BackendTest {

	/**
	 * settle waits for the counted task threads and idles the main looper, so the version check
	 * has answered before the test looks.
	 */
	private MainActivity open() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private int background(MainActivity activity) {
		return ((ColorDrawable) activity.findViewById(R.id.main_bg_LL).getBackground()).getColor();
	}

	@Test
	public void permissionTilesOpenTheirWebPages() throws Exception {
		logIn("admin", "123456");
		MainActivity activity = open();
		assertEquals("门禁授权", text(activity.getWindow().getDecorView(), R.id.main_0_T));
		assertEquals("访客记录", text(activity.getWindow().getDecorView(), R.id.main_1_T));
		// Two permissions fill tiles 0 and 1, and tile 2 is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.main_2_LL).getVisibility());
		activity.findViewById(R.id.main_1_LL).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("访客记录", web.getStringExtra("KEY_WEB_TITLE"));
		// The extra carries the full page address under the logged-in server's base.
		assertEquals(MAIN + "files/visitors.html", web.getStringExtra("KEY_WEB_URL"));

		// Adding three copies makes 2 + 3 = 5 permissions, and the screen still opens with the
		// fourth tile shown.
		for (int i = 0; i < 3; i++) {
			Staticc.account.UserPopedomList.add(Staticc.account.UserPopedomList.get(1));
		}
		MainActivity five = open();
		assertFalse(five.isFinishing());
		assertEquals(View.VISIBLE, five.findViewById(R.id.main_3_LL).getVisibility());
	}

	@Test
	public void unknownCodesAndOtherTypesOpenNothing() throws Exception {
		logIn("admin", "123456");
		Permission unknown = Staticc.account.UserPopedomList.get(0);
		unknown.Code = "menu999";
		Staticc.account.UserPopedomList.get(1).TypeId = "2";
		MainActivity activity = open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_0_LL).getVisibility());
		assertEquals("", text(activity.getWindow().getDecorView(), R.id.main_0_T));
		// performClick returns false when no listener ran, which proves the tile ignores taps.
		assertFalse(activity.findViewById(R.id.main_0_LL).performClick());
		assertEquals("访客记录", text(activity.getWindow().getDecorView(), R.id.main_1_T));
		assertFalse(activity.findViewById(R.id.main_1_LL).performClick());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void accountPictureClearsTheBackgroundOnlyOnceLoaded() throws Exception {
		logIn("admin", "123456");
		MainActivity loaded = open();
		// waitFor polls with the looper idled until the loaded picture turns the background
		// transparent.
		waitFor(() -> background(loaded) == Color.TRANSPARENT);

		Staticc.account.imgUrl = MAIN + "files/missing.png";
		MainActivity failed = open();
		// A missing picture is detected from the "load fail" log under tag "tag", and the
		// background keeps its colour.
		waitFor(() -> ShadowLog.getLogsForTag("tag").stream().anyMatch(l -> l.msg.equals("load fail")));
		assertTrue(background(failed) != Color.TRANSPARENT);
	}

	@Test
	public void newerVersionOffersTheDownload() throws Exception {
		logIn("admin", "123456");
		MainActivity activity = open();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The default backend data offers 1.1, and the first button opens an ACTION_VIEW intent on
		// the download address.
		assertEquals("发现新版本\nV1.1", text(dialog.getWindow().getDecorView(), R.id.alert2Btn_content_T));
		dialog.findViewById(R.id.alert2Btn_btn1_T).performClick();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(MAIN + "files/app.apk", download.getDataString());
	}

	@Test
	public void silentCheckShowsOnlyOtherStates() throws Exception {
		logIn("admin", "123456");
		// Versions matching the installed 1.0 make the check silent.
		HttpServer latest = backendWithVersions("{\"1\":{\"versionCode\":1,\"Version\":\"1.0\"}}");
		open();
		latest.stop(0);
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getTextOfLatestToast());
		// An unreachable server is silent too.
		NetConst.ServerIP = "http://127.0.0.1:9/";
		open();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getTextOfLatestToast());
		// An empty versions map brings the "Unknown appType" answer, which is toasted even in the
		// silent check.
		HttpServer unknown = backendWithVersions("{}");
		open();
		unknown.stop(0);
		assertEquals("Unknown appType", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setOpensSettings() throws Exception {
		logIn("admin", "123456");
		MainActivity activity = open();
		// The settings entry is found by its text, since the helper clicks the view that shows it.
		click(activity.getWindow().getDecorView(), "设置");
		assertEquals(SetActivity.class.getName(),
		        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
