/*
 * Decides where the app goes at startup by trying an automatic login with credentials cached in
 * DataShared. onCreate validates the four cached keys in checkCache, which either marks the login
 * as failed or starts a KDBLogin request, and also schedules a timer for TIME milliseconds. Both
 * the timer and the login callback call checkState, which acts only once the timer has fired and
 * state is no longer 0, so the page stays up at least TIME ms and moves on when both are done.
 * Success opens MainActivity, state 4 or a bad cache opens LoginActivity, and other outcomes show
 * a two-button dialog offering retry or manual login.
 */
package com.welvator.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.welvator.bean.Account;
import com.welvator.bean.Login_Result;
import com.welvator.bean.Server;
import com.welvator.linkgateswuye.R;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.TaskCallBack;
import com.welvator.util.DataShared;
import com.welvator.util.Staticc;
import com.welvator.util.Toastt;

public class LaunchActivity extends AppCompatActivity {

	/**
	 * Set in onCreate and cleared in onDestroy; the timer and the login callback check it for null
	 * so nothing navigates or shows a dialog after the activity is destroyed.
	 */
	private Context context;

	private LayoutInflater inflater;

	private DataShared shared;

	private Server server;

	private GeneralGetTask loginTask;

	private AlertDialog alert;

	/**
	 * Built once on first use by showMyAlert2Btns and reused; its dismiss listener finishes the
	 * activity unless keepPage is set.
	 */
	private AlertDialog myAlert;

	private String serverStr;

	private String codeStr;

	private String loginIdStr;

	/**
	 * Sent unchanged as the pwd parameter; LoginActivity stores the value MD5.encrypt returned
	 * under KEY_PWD, so no hashing is done here.
	 */
	private String pwdMD5Str;

	/** keepPage : when set, dismissing the dialog does not finish the activity */
	private boolean keepPage;

	private TextView titleT;

	private TextView contentT;

	private TextView btn1;

	private TextView btn2;

	/** state : result of the automatic login, one of the STATE_ values */
	private int state = 0;

	private final int STATE_SUCCESS = 1;

	private final int STATE_ERROR = 2;

	private final int STATE_NORIGHT = 3;

	private final int STATE_FAIL = 4;

	private final int STATE_NONET = 5;

	private TaskCallBack loginCallback;

	/** TIME : minimum time the launch page is shown, in milliseconds */
	private long TIME = 1500;

	/**
	 * Set once by the timer; until then checkState does nothing, whatever state holds.
	 */
	private boolean timeOut = false;

	/**
	 * True for 500 ms after a first back press; a second press in that window finishes the
	 * activity.
	 */
	private boolean isExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		context = this;
		inflater = LayoutInflater.from(context);
		shared = new DataShared(context);
		// checkCache may call checkState at once with STATE_FAIL, but timeOut is still false then,
		// so the navigation waits for the timer.
		checkCache();
		setTime();
	}

	/**
	 * Example: if the login answers after 400 ms, onPost sets state but checkState waits, and the
	 * timer at 1500 ms navigates; if it answers after 3000 ms, the timer at 1500 ms finds state 0
	 * and does nothing, and onPost at 3000 ms navigates.
	 */
	private void setTime() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				timeOut = true;
				checkState();
			}
		}, TIME);
	}

	/**
	 * Called from both the timer and onPost, so it must act only when both conditions hold; the
	 * success and fail cases finish the activity, while the error cases keep it open behind the
	 * dialog.
	 */
	private void checkState() {
		if (timeOut && context != null) {
			switch (state) {
				case STATE_SUCCESS:
					Intent mainIt = new Intent(context, MainActivity.class);
					startActivity(mainIt);
					finish();
					break;
				case STATE_ERROR:
					showMyAlert2Btns("\u81ea\u52a8\u767b\u5f55\u9047\u5230\u4e86\u95ee\u9898",
					        "\u670d\u52a1\u5668\u51fa\u9519");
					break;
				case STATE_NORIGHT:
					showMyAlert2Btns("\u81ea\u52a8\u767b\u5f55\u9047\u5230\u4e86\u95ee\u9898",
					        "\u8d26\u53f7\u6ca1\u6709\u767b\u5f55\u6743\u9650");
					break;
				case STATE_FAIL:
					Intent loginIt = new Intent(context, LoginActivity.class);
					startActivity(loginIt);
					finish();
					break;
				case STATE_NONET:
					showMyAlert2Btns("\u81ea\u52a8\u767b\u5f55\u9047\u5230\u4e86\u95ee\u9898",
					        "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
					break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		context = null;
		super.onDestroy();
	}

	/**
	 * Any empty key, or a KEY_SERVER value fastjson cannot turn into a Server, clears all four
	 * keys so the next start skips the automatic login too, and leads to LoginActivity once the
	 * timer fires.
	 */
	private void checkCache() {
		server = null;
		serverStr = shared.readStr("KEY_SERVER");
		codeStr = shared.readStr("KEY_CODE");
		loginIdStr = shared.readStr("KEY_LOGINID");
		pwdMD5Str = shared.readStr("KEY_PWD");
		boolean isError = false;
		if (TextUtils.isEmpty(serverStr)
		        || TextUtils.isEmpty(codeStr)
		        || TextUtils.isEmpty(loginIdStr)
		        || TextUtils.isEmpty(pwdMD5Str)) {
			isError = true;
		} else {
			try {
				// A parse exception is swallowed and leaves server null, which the check below
				// treats as an error.
				server = JSON.parseObject(serverStr, Server.class);
			} catch (Exception e) {
			}
			if (server == null) {
				isError = true;
			}
		}
		if (isError) {
			shared.writeStr("KEY_SERVER", "");
			shared.writeStr("KEY_CODE", "");
			shared.writeStr("KEY_LOGINID", "");
			shared.writeStr("KEY_PWD", "");
			state = STATE_FAIL;
			checkState();
		} else {
			autoLogin();
		}
	}

	/**
	 * Also called by the retry button; each call creates a new callback, and the loginCallback ==
	 * this check drops the result of any earlier request still running.
	 */
	private void autoLogin() {
		loginCallback = new TaskCallBack() {
			@Override
			public void onPre() {
			}

			@Override
			public void onPost(Object result, String msg) {
				if (context != null && loginCallback == this) {
					// A null result is treated as a network failure.
					if (result == null) {
						state = STATE_NONET;
					} else {
						Login_Result r = (Login_Result) result;
						// Codes: 1 is success only with a non-null account, 2 server error, 3 no
						// login right, 4 leads to LoginActivity; any other code leaves state as it
						// was before this call.
						if ("1".equals(r.State)) {
							Account account = r.Value;
							if (account == null) {
								state = STATE_ERROR;
							} else {
								// Staticc is filled before checkState starts MainActivity.
								Staticc.server = server;
								Staticc.account = account;
								state = STATE_SUCCESS;
							}
						} else if ("2".equals(r.State)) {
							state = STATE_ERROR;
						} else if ("3".equals(r.State)) {
							state = STATE_NORIGHT;
						} else if ("4".equals(r.State)) {
							state = STATE_FAIL;
						}
					}
					checkState();
				}
			}

			@Override
			public void onCancel() {
			}
		};
		Bundle params = new Bundle();
		params.putString("code", codeStr);
		params.putString("LoginID", loginIdStr);
		params.putString("pwd", pwdMD5Str);
		// server is non-null here because autoLogin runs only after checkCache parsed it.
		loginTask = new GeneralGetTask(context, params, server.ServerIP, "KDBLogin", Login_Result.class,
		        loginCallback);
		loginTask.execute();
	}

	private void showAlert(String title, String msg) {
		if (alert == null) {
			alert = new AlertDialog.Builder(context)
			        .setPositiveButton("\u91cd\u8bd5", new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
					        autoLogin();
					        keepPage = true;
				        }
			        })
			        .setNegativeButton("\u624b\u52a8\u767b\u5f55", new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
					        shared.writeStr("KEY_SERVER", "");
					        shared.writeStr("KEY_CODE", "");
					        shared.writeStr("KEY_LOGINID", "");
					        shared.writeStr("KEY_PWD", "");
					        Intent it = new Intent(context, LoginActivity.class);
					        startActivity(it);
				        }
			        }).create();
			alert.setCanceledOnTouchOutside(false);
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!keepPage) {
						finish();
					}
					keepPage = false;
				}
			});
		}
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.show();
	}

	/**
	 * The first call inflates and wires the view; later calls only change the two texts. Touching
	 * outside does not close it, so the user must pick one of the two buttons (or press back).
	 */
	private void showMyAlert2Btns(String title, String content) {
		if (myAlert == null) {
			View view = inflater.inflate(R.layout.alert_2btns, null);
			titleT = $(view, R.id.alert2Btn_title_T);
			contentT = $(view, R.id.alert2Btn_content_T);
			btn1 = $(view, R.id.alert2Btn_btn1_T);
			btn2 = $(view, R.id.alert2Btn_btn2_T);
			myAlert = new AlertDialog.Builder(context).setView(view).create();
			btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry starts a new request and sets keepPage before dismissing, so the
					// dismiss listener keeps the page open while it runs; the next result calls
					// checkState again, and timeOut is already true.
					autoLogin();
					keepPage = true;
					myAlert.dismiss();
				}
			});
			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Manual login clears the cache, opens LoginActivity and dismisses with
					// keepPage false, which finishes this activity.
					shared.writeStr("KEY_SERVER", "");
					shared.writeStr("KEY_CODE", "");
					shared.writeStr("KEY_LOGINID", "");
					shared.writeStr("KEY_PWD", "");
					Intent it = new Intent(context, LoginActivity.class);
					startActivity(it);
					myAlert.dismiss();
				}
			});
			myAlert.setCanceledOnTouchOutside(false);
			myAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// keepPage is read and then reset, so it only spares the page for one dismiss.
					if (!keepPage) {
						finish();
					}
					keepPage = false;
				}
			});
		}
		titleT.setText(title);
		contentT.setText(content);
		myAlert.show();
	}

	/** Back must be pressed twice within 500 ms to leave. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isExit == false) {
				isExit = true;
				Toastt.shortToast(this, "\u53cc\u51fb\u9000\u51fa");
				// Clears the flag so a press more than 500 ms after the first counts as a first
				// press again.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						isExit = false;
					}
				}, 500);
			} else {
				finish();
				Toastt.cancel();
			}
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	/**
	 * Unchecked cast to whatever type the assignment expects; a wrong view type fails with
	 * ClassCastException at the assignment.
	 */
	private <T> T $(View view, int id) {
		return (T) view.findViewById(id);
	}
}
