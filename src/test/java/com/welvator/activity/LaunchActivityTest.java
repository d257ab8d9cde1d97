/*
 * Drives LaunchActivity on Robolectric's paused main looper against the local backend. With
 * nothing stored it opens login after 1.5 s. With stored keys it logs in by itself after that
 * delay, then opens home, or shows an alert or the login screen on failure. launchWithStored
 * writes the keys before building the activity, then advances the clock and settles the login
 * request.
 */
package com.welvator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.welvator.linkgateswuye.R;
import com.welvator.util.DataShared;
import com.welvator.util.MD5;
import com.welvator.util.Staticc;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LaunchActivityTest extends BackendTest {

	@Test
	public void opensLoginAfterOneAndAHalfSecondsWithNothingStored() {
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// At 1400 ms nothing has started, and the extra 100 ms reaches 1500 and opens login, which
		// pins the delay between those times. peek leaves the intent queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertNull(shadowOf(activity).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	private LaunchActivity launchWithStored(String serverIP, String loginId, String pwd) {
		DataShared shared = new DataShared(RuntimeEnvironment.getApplication());
		// The server is saved as the JSON of a Server, with the address from the argument so a
		// caller can point at a port with nothing listening.
		shared.writeStr("KEY_SERVER", "{\"ServerIP\":\"" + serverIP + "\",\"ServerName\":\"A\"}");
		shared.writeStr("KEY_CODE", "1001");
		shared.writeStr("KEY_LOGINID", loginId);
		// The password is saved as its MD5 hex, the same form login stores.
		shared.writeStr("KEY_PWD", MD5.encrypt(pwd));
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// settle waits for the login task thread, then idles the looper so its result reaches the
		// activity.
		settle();
		return activity;
	}

	@Test
	public void autoLoginWithStoredKeysOpensHome() {
		LaunchActivity activity = launchWithStored(MAIN, "admin", "123456");
		assertEquals(MainActivity.class.getName(),
		        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MAIN, Staticc.server.ServerIP);
		// The backend's admin account carries two permissions.
		assertEquals(2, Staticc.account.UserPopedomList.size());
	}

	@Test
	public void autoLoginProblemsShowTheAlertOrLogin() {
		LaunchActivity noRight = launchWithStored(MAIN, "guard", "654321");
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("\u8d26\u53f7\u6ca1\u6709\u767b\u5f55\u6743\u9650",
		        ((TextView) alert.findViewById(R.id.alert2Btn_content_T)).getText().toString());
		// The second alert button blanks the stored password and opens login.
		alert.findViewById(R.id.alert2Btn_btn2_T).performClick();
		settle();
		assertEquals("", new DataShared(noRight).readStr("KEY_PWD"));
		assertEquals(LoginActivity.class.getName(),
		        shadowOf(noRight).getNextStartedActivity().getComponent().getClassName());
		assertTrue(noRight.isFinishing());

		// The test relies on nothing listening on port 9, so the request throws and the alert
		// shows the exact text GeneralGetTask sets for that case.
		LaunchActivity noNet = launchWithStored("http://127.0.0.1:9/", "admin", "123456");
		alert = ShadowDialog.getLatestDialog();
		assertEquals("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25",
		        ((TextView) alert.findViewById(R.id.alert2Btn_content_T)).getText().toString());
		alert.findViewById(R.id.alert2Btn_btn1_T).performClick();
		settle();
		// After the first button and a settle, the activity stays open and a dialog is showing
		// again.
		assertFalse(noNet.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// A wrong password skips the alert and goes straight to login.
		LaunchActivity wrongPwd = launchWithStored(MAIN, "admin", "nope");
		assertEquals(LoginActivity.class.getName(),
		        shadowOf(wrongPwd).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backTwiceWithinHalfASecondLeaves() {
		ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
		LaunchActivity activity = controller.get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("\u53cc\u51fb\u9000\u51fa", ShadowToast.getTextOfLatestToast());
		// 600 ms outlasts the double-press window, so the next press counts as a first one again,
		// and the press right after it exits.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// Idling past the 1.5 s delay after destroy shows that the pending launch of login was
		// dropped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
