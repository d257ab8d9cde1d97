/*
 * Exercises LoginActivity against the local backend. Tapping the server row fetches the enterprise
 * list into a picker dialog. Commit is enabled once a server is picked and all three fields hold
 * text, and each field's clear icon empties it. A good login saves server, code, login id and
 * hashed password, then opens home. Failures toast instead, checked in a fixed order.
 */
package com.welvator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.welvator.bean.Server;
import com.welvator.linkgateswuye.R;
import com.welvator.util.DataShared;
import com.welvator.util.MD5;
import com.welvator.util.Staticc;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends BackendTest {

	private LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

	private void pickServer(int position) {
		((View) activity.findViewById(R.id.login_server_T).getParent()).performClick();
		// settle lets the enterprise list arrive before the dialog's list is read.
		settle();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.alertSelect_lv);
		shadowOf(list).performItemClick(position);
	}

	private void fill(String code, String account, String pwd) {
		((EditText) activity.findViewById(R.id.login_number_E)).setText(code);
		((EditText) activity.findViewById(R.id.login_account_E)).setText(account);
		((EditText) activity.findViewById(R.id.login_pwd_E)).setText(pwd);
	}

	/**
	 * Compares constant states rather than Drawable objects, since each getDrawable call gives a
	 * separate Drawable for the same resource.
	 */
	private boolean shows(Drawable drawable, int res) {
		return drawable.getConstantState().equals(activity.getDrawable(res).getConstantState());
	}

	@Test
	public void serverRowListsTheEnterprisesAndFillsThePick() {
		((View) activity.findViewById(R.id.login_server_T).getParent()).performClick();
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.alertSelect_lv);
		// The backend lists two enterprises.
		assertEquals(2, list.getAdapter().getCount());
		TextView row = list.getAdapter().getView(1, null, list).findViewById(R.id.itemAlertSelect_Text);
		assertEquals("绿城物业", row.getText().toString());
		// Picking row 1 copies its name into the server text and closes the dialog.
		shadowOf(list).performItemClick(1);
		assertEquals("绿城物业", ((TextView) activity.findViewById(R.id.login_server_T)).getText().toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void formShowsClearIconsEnablesCommitAndFlipsRemember() {
		Button commit = activity.findViewById(R.id.login_commit_B);
		ImageView clear = activity.findViewById(R.id.login_number_Img);
		fill("1001", "admin", "123456");
		assertEquals(View.VISIBLE, clear.getVisibility());
		// All three fields are filled, yet commit stays disabled until a server is picked.
		assertFalse(commit.isEnabled());
		pickServer(0);
		assertTrue(commit.isEnabled());
		assertTrue(shows(commit.getBackground(), R.drawable.bg_btn_style));
		// Emptying one field hides its icon and disables commit again, with the grey background in
		// place of the active one.
		clear.performClick();
		assertEquals("", ((EditText) activity.findViewById(R.id.login_number_E)).getText().toString());
		assertEquals(View.INVISIBLE, clear.getVisibility());
		assertFalse(commit.isEnabled());
		assertTrue(shows(commit.getBackground(), R.drawable.bg_btn_grey));
		// The account and password fields have their own clear icons, and the password one is
		// checked to empty its field.
		activity.findViewById(R.id.login_account_Img).performClick();
		activity.findViewById(R.id.login_pwd_Img).performClick();
		assertEquals("", ((EditText) activity.findViewById(R.id.login_pwd_E)).getText().toString());

		ImageView remember = activity.findViewById(R.id.login_remember_Img);
		// The remember check starts selected: one tap shows the plain radio, and a second brings
		// back the selected one.
		activity.findViewById(R.id.login_remember_LL).performClick();
		assertTrue(shows(remember.getDrawable(), R.drawable.remember_radio));
		activity.findViewById(R.id.login_remember_LL).performClick();
		assertTrue(shows(remember.getDrawable(), R.drawable.remember_radio_select));
	}

	@Test
	public void loginStoresTheKeysAndOpensHome() {
		pickServer(0);
		fill("1001", "admin", "123456");
		activity.findViewById(R.id.login_commit_B).performClick();
		settle();
		assertEquals(MainActivity.class.getName(),
		        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		DataShared shared = new DataShared(activity);
		// Position 0 in the picker is the enterprise at MAIN, and it is kept as Server JSON.
		assertEquals(MAIN, JSON.parseObject(shared.readStr("KEY_SERVER"), Server.class).ServerIP);
		assertEquals("1001", shared.readStr("KEY_CODE"));
		assertEquals("admin", shared.readStr("KEY_LOGINID"));
		// The password is kept as its MD5 hex, not as typed.
		assertEquals(MD5.encrypt("123456"), shared.readStr("KEY_PWD"));
		// The session account comes from the login answer, and its first permission code is
		// menu001.
		assertEquals("menu001", Staticc.account.UserPopedomList.get(0).Code);
	}

	@Test
	public void loginProblemsToast() throws Exception {
		Button commit = activity.findViewById(R.id.login_commit_B);
		// performClick runs the listener even on a disabled button, so the missing-server check is
		// reached first. The incomplete-form check comes next, then the server's answers.
		commit.performClick();
		assertEquals("\u672a\u9009\u62e9\u670d\u52a1\u5668", ShadowToast.getTextOfLatestToast());
		pickServer(0);
		fill("1001", "admin", "");
		commit.performClick();
		assertEquals("\u8d26\u6237\u4fe1\u606f\u4e0d\u5b8c\u6574", ShadowToast.getTextOfLatestToast());
		// guard lacks the login right and a wrong password is refused, and each case gets its own
		// toast.
		fill("1001", "guard", "654321");
		commit.performClick();
		settle();
		assertEquals("\u6ca1\u6709\u767b\u5f55\u6743\u9650", ShadowToast.getTextOfLatestToast());
		fill("1001", "admin", "wrong");
		commit.performClick();
		settle();
		assertEquals("\u8d26\u6237\u4fe1\u606f\u9519\u8bef", ShadowToast.getTextOfLatestToast());
		// With the backend stopped the request throws, giving GeneralGetTask's connection-failure
		// text. finally restarts the backend for later tests, and startBackend tolerates a port
		// still held.
		stopBackend();
		try {
			fill("1001", "admin", "123456");
			commit.performClick();
			settle();
			assertEquals("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25", ShadowToast.getTextOfLatestToast());
		} finally {
			startBackend();
		}
		// None of the failed attempts opened another activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
