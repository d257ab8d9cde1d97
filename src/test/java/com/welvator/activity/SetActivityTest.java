/*
 * Covers the settings screen: its version label and back row, a manual update check that shows a
 * progress dialog and then reports every outcome, and logout. Logout blanks the stored login id
 * and password, clears the session account, opens login and finishes both home and itself.
 */
package com.welvator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welvator.linkgateswuye.R;
import com.welvator.net.NetConst;
import com.welvator.util.DataShared;
import com.welvator.util.Staticc;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SetActivityTest extends BackendTest {

	private SetActivity activity = Robolectric.buildActivity(SetActivity.class).setup().get();

	private View root() {
		return activity.getWindow().getDecorView();
	}

	private void checkUpdate() {
		click(root(), "检查更新");
		settle();
	}

	@Test
	public void showsTheVersionAndGoesBack() {
		// The label is built from the app's version name, 1.0.
		assertEquals("当前版本 1.0", ((TextView) activity.findViewById(R.id.set_version_T)).getText().toString());
		click(root(), "返回");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void manualCheckOffersTheNewerVersion() {
		click(root(), "检查更新");
		// The progress dialog is up before any answer has arrived.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本\nV1.1",
		        ((TextView) dialog.findViewById(R.id.alert2Btn_content_T)).getText().toString());
		dialog.findViewById(R.id.alert2Btn_btn1_T).performClick();
		assertEquals(MAIN + "files/app.apk", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void manualCheckReportsEveryOtherOutcome() throws Exception {
		// Unlike the silent check on home, each outcome here is reported: current version, unknown
		// app type, and the connection-failure text GeneralGetTask sets when the request throws.
		HttpServer latest = backendWithVersions("{\"1\":{\"versionCode\":1,\"Version\":\"1.0\"}}");
		checkUpdate();
		latest.stop(0);
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
		HttpServer unknown = backendWithVersions("{}");
		checkUpdate();
		unknown.stop(0);
		assertEquals("Unknown appType", ShadowToast.getTextOfLatestToast());
		NetConst.ServerIP = "http://127.0.0.1:9/";
		checkUpdate();
		assertEquals("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutBlanksTheKeysAndClosesHome() throws Exception {
		logIn("admin", "123456");
		// Home is opened first so the test can see logout finish it too.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		DataShared shared = new DataShared(activity);
		shared.writeStr("KEY_LOGINID", "admin");
		// The stored keys are set non-blank so their blanking is visible.
		shared.writeStr("KEY_PWD", "x");
		click(root(), "退出登录");
		// The first alert button confirms the logout.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert2Btn_btn1_T).performClick();
		assertEquals("", shared.readStr("KEY_LOGINID"));
		assertEquals("", shared.readStr("KEY_PWD"));
		assertNull(Staticc.account);
		assertEquals(LoginActivity.class.getName(),
		        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertTrue(activity.isFinishing());
	}
}
