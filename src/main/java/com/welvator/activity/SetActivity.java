/*
 * Settings screen that shows the installed version name and offers logout and a manual update
 * check. logout asks for confirmation in a reusable two-button dialog, then doLogout clears the
 * stored login values and the static session, opens LoginActivity and finishes both MainActivity
 * and this screen. update sends the same GetAPPVersion request as MainActivity but shows a spinner
 * while it waits and reports every outcome, including "already latest" and errors. context is
 * nulled in onDestroy so late network replies are dropped.
 */
package com.welvator.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.welvator.bean.Update_Result;
import com.welvator.bean.Update_Value;
import com.welvator.linkgateswuye.R;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.util.DataShared;
import com.welvator.util.Staticc;
import com.welvator.util.Toastt;
import com.welvator.util.VersionUtil;

public class SetActivity extends AppCompatActivity {
	private Context context;
	private TextView versionT, titleT, msgT, btn1, btn2;
	private LayoutInflater inflater;
	private AlertDialog myAlert;
	private int proCount = 0;
	private DataShared shared;
	protected ProgressDialog proDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);

		versionT = findViewById(R.id.set_version_T);
		// The shown name comes from getVersionName, while update sends the numeric code from
		// getVersionCode.
		versionT.setText("当前版本 " + VersionUtil.getVersionName(this));

		context = this;
		shared = new DataShared(context);
		inflater = LayoutInflater.from(context);
	}

	@Override
	protected void onDestroy() {
		// Cleared so that onPost in update sees null and returns before touching views of a closed
		// screen.
		context = null;
		super.onDestroy();
	}

	public void back(View view) {
		finish();
	}

	public void logout(View view) {
		showMyAlert2Btns(null, "确定要退出吗？", "确定", new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dismiss call is needed because a given listener replaces the dialog's own
				// dismiss handler.
				myAlert.dismiss();
				doLogout();
			}
		}, "取消", null);
	}

	private void doLogout() {
		// Overwrites the four stored login values with empty strings and drops the static server
		// and account, so no screen can reuse the old session.
		shared.writeStr("KEY_SERVER", "");
		shared.writeStr("KEY_CODE", "");
		shared.writeStr("KEY_LOGINID", "");
		shared.writeStr("KEY_PWD", "");
		Staticc.server = null;
		Staticc.account = null;
		startActivity(new Intent(this, LoginActivity.class));
		// MainActivity clears instance in its onDestroy, so this is null whenever the home screen
		// is already gone.
		if (MainActivity.instance != null) {
			MainActivity.instance.finish();
		}
		finish();
	}

	public void update(View view) {
		int versionCode = VersionUtil.getVersionCode(this);
		Bundle b = new Bundle();
		b.putString("LocalVersion", versionCode + "");
		b.putString("appType", "1");

		new GeneralGetTask(context, b, NetConst.ServerIP, "GetAPPVersion",
				Update_Result.class, new TaskCallBack() {

					@Override
					public void onPre() {
						// Passing null gives the default "processing" message.
						showProDlg(null);
					}

					@Override
					public void onPost(Object result, String tip) {
						if (context == null)
							return;
						// The spinner is hidden before any branch, so every outcome past the
						// context check removes it.
						hideProDlg();
						if (result == null) {
							// A null result means the task failed, and tip carries its message for
							// the user.
							Toastt.shortToast(context, tip);
						} else {
							Update_Result r = (Update_Result) result;
							if ("1".equals(r.State)) {
								Toastt.shortToast(context, "已经是最新版本");
							} else if ("3".equals(r.State)) {
								final Update_Value v = r.Value;
								// Here State "3" without a Value is reported as unreadable server
								// data instead of being ignored.
								if (v == null) {
									Toastt.shortToast(context, "无法解析服务器返回的数据");
									return;
								}
								showMyAlert2Btns(null, "发现新版本\nV" + v.Version,
										"更新", new OnClickListener() {

											@Override
											public void onClick(View v1) {
												Intent myIntent = new Intent(Intent.ACTION_VIEW);
												myIntent.setData(Uri
														.parse(v.Url));
												startActivity(myIntent);
											}
										}, "取消", null);
							} else {
								Toastt.shortToast(context, r.Message);
							}
						}
					}

					@Override
					public void onCancel() {
					}
				}).execute();
	}

	/**
	 * The dialog is built once and reused. Title and message hide when empty, and a null listener
	 * gives a button that only dismisses. A non-null listener replaces that dismiss.
	 */
	private void showMyAlert2Btns(String title, String msg, String sure,
			OnClickListener sureL, String cancel, OnClickListener cancelL) {
		if (myAlert == null) {
			View view = inflater.inflate(R.layout.alert_2btns, null);
			titleT = $(view, R.id.alert2Btn_title_T);
			msgT = $(view, R.id.alert2Btn_content_T);
			btn1 = $(view, R.id.alert2Btn_btn1_T);
			btn2 = $(view, R.id.alert2Btn_btn2_T);

			myAlert = new AlertDialog.Builder(context).setView(view).create();
			btn1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					myAlert.dismiss();
				}
			});
			btn2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					myAlert.dismiss();
				}
			});
			myAlert.setCanceledOnTouchOutside(false);
		}
		if (TextUtils.isEmpty(title)) {
			titleT.setVisibility(View.GONE);
		} else {
			titleT.setVisibility(View.VISIBLE);
			titleT.setText(title);
		}
		if (TextUtils.isEmpty(msg)) {
			msgT.setVisibility(View.GONE);
		} else {
			msgT.setVisibility(View.VISIBLE);
			msgT.setText(msg);
		}

		btn1.setText(sure);
		if (sureL != null) {
			btn1.setOnClickListener(sureL);
		} else {
			btn1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					myAlert.dismiss();
				}
			});
		}

		btn2.setText(cancel);
		if (cancelL != null) {
			btn2.setOnClickListener(cancelL);
		} else {
			btn2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					myAlert.dismiss();
				}
			});
		}

		myAlert.show();
	}

	@SuppressWarnings("unchecked")
	private <T> T $(View fatherview, int id) {
		// Unlike MainActivity's version this needs a non-null parent; it is used only with the
		// dialog's inflated view.
		return (T) fatherview.findViewById(id);
	}

	/**
	 * The dialog and its message are created on the first call only, so str on later calls is
	 * ignored. Back cancels it, but a tap outside does not.
	 */
	protected void showProDlg(String str) {
		if (proDlg == null) {
			proDlg = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
			proDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			proDlg.setCancelable(true);
			proDlg.setCanceledOnTouchOutside(false);
			if (TextUtils.isEmpty(str))
				str = "正在处理…";
			proDlg.setMessage(str);
		}
		proDlg.show();
	}

	protected void hideProDlg() {
		if (proDlg != null) {
			if (proDlg.isShowing()) {
				proDlg.dismiss();
			}
		}
	}
}
