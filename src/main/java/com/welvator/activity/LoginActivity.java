/*
 * Lets the user pick a server, enter a code, account and password, and log in with KDBLogin. The
 * server list is fetched with GetEnterpriseList on first selection and kept in servers; picking an
 * entry sets server. The commit button stays disabled until checkInput sees a server and three
 * non-empty fields, and commit repeats that check before sending. On success the server and
 * account go to Staticc, the credentials are optionally written to DataShared under the keys
 * LaunchActivity reads at the next start, and MainActivity opens.
 */
package com.welvator.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.welvator.bean.Account;
import com.welvator.bean.GetEnterpriseList_Result;
import com.welvator.bean.Login_Result;
import com.welvator.bean.Server;
import com.welvator.linkgateswuye.R;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.TaskCallBack;
import com.welvator.util.DataShared;
import com.welvator.util.MD5;
import com.welvator.util.Staticc;
import com.welvator.util.Toastt;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public class LoginActivity extends AppCompatActivity {

	/**
	 * Cleared in onDestroy; both callbacks check it so results arriving after that are ignored.
	 */
	private Context context;

	private LayoutInflater inflater;

	private DataShared shared;

	/** server : the server chosen by the user */
	private Server server;

	/** servers : servers offered for selection */
	private List<Server> servers;

	private TaskCallBack getServersCallback;

	private GeneralGetTask getServersTask;

	private TaskCallBack loginCallback;

	private GeneralGetTask loginTask;

	/** remember : whether the login data is stored for automatic login */
	private boolean remember = true;

	private TextView serverT;

	private EditText codeE;

	private EditText accountE;

	private EditText pwdE;

	private ImageView codeImg;

	private ImageView accountImg;

	private ImageView pwdImg;

	private LinearLayout rememberLL;

	private ImageView rememberImg;

	/**
	 * Enabled and restyled only by checkInput.
	 */
	private Button commitB;

	private ListView keysLV;

	/**
	 * Server picker dialog, created once in showServers and reused.
	 */
	private AlertDialog alert;

	/**
	 * One progress dialog shared by both requests; it is cancelable with back, and the callbacks
	 * accept a result only while it is showing, so cancelling it discards the pending result.
	 */
	protected ProgressDialog proDlg;

	private int proCount = 0;

	private GoogleApiClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		context = this;
		inflater = LayoutInflater.from(context);
		shared = new DataShared(context);
		initControls();
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		context = null;
	}

	private void initControls() {
		serverT = $(R.id.login_server_T);
		codeE = $(R.id.login_number_E);
		accountE = $(R.id.login_account_E);
		pwdE = $(R.id.login_pwd_E);
		codeImg = $(R.id.login_number_Img);
		accountImg = $(R.id.login_account_Img);
		pwdImg = $(R.id.login_pwd_Img);
		rememberLL = $(R.id.login_remember_LL);
		rememberImg = $(R.id.login_remember_Img);
		commitB = $(R.id.login_commit_B);
		// Each field's watcher toggles that field's clear icon and reruns checkInput, so clearing
		// a field with setText("") also disables commit.
		codeE.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if (TextUtils.isEmpty(text)) {
					codeImg.setVisibility(View.INVISIBLE);
				} else {
					codeImg.setVisibility(View.VISIBLE);
				}
				checkInput();
			}
		});
		accountE.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if (TextUtils.isEmpty(text)) {
					accountImg.setVisibility(View.INVISIBLE);
				} else {
					accountImg.setVisibility(View.VISIBLE);
				}
				checkInput();
			}
		});
		pwdE.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if (TextUtils.isEmpty(text)) {
					pwdImg.setVisibility(View.INVISIBLE);
				} else {
					pwdImg.setVisibility(View.VISIBLE);
				}
				checkInput();
			}
		});
	}

	/** Enables the commit button only when a server is chosen and all fields are filled. */
	private void checkInput() {
		String numberStr = codeE.getText().toString();
		String accountStr = accountE.getText().toString();
		String pwdStr = pwdE.getText().toString();
		if (server != null && !TextUtils.isEmpty(numberStr) && !TextUtils.isEmpty(accountStr)
		        && !TextUtils.isEmpty(pwdStr)) {
			commitB.setBackgroundResource(R.drawable.bg_btn_style);
			commitB.setEnabled(true);
		} else {
			commitB.setBackgroundResource(R.drawable.bg_btn_grey);
			commitB.setEnabled(false);
		}
	}

	private <T> T $(int id) {
		return (T) findViewById(id);
	}

	/**
	 * Reuses the cached list when it has entries; a null or empty list triggers a fetch that opens
	 * the picker on success.
	 */
	public void selectServer(View v) {
		if (servers != null && !servers.isEmpty()) {
			showServers();
		} else {
			getServers();
		}
	}

	/**
	 * Passes no parameters and no server address; a null result shows msg, a State other than 1
	 * shows r.Message, and a null Value shows a fixed error text.
	 */
	private void getServers() {
		getServersCallback = new TaskCallBack() {
			@Override
			public void onPre() {
				showProDlg("\u6b63\u5728\u83b7\u53d6\u670d\u52a1\u5668\u4fe1\u606f\u2026");
			}

			@Override
			public void onPost(Object result, String msg) {
				// Requires the spinner still showing and this callback being the latest one, so
				// results after a cancel, after onDestroy, or from a superseded request are
				// dropped.
				if (context != null && proDlg != null && proDlg.isShowing() && getServersCallback == this) {
					hideProDlg();
					if (result == null) {
						Toastt.shortToast(context, msg);
					} else {
						GetEnterpriseList_Result r = (GetEnterpriseList_Result) result;
						if (!"1".equals(r.State)) {
							Toastt.shortToast(context, r.Message);
						} else {
							List<Server> value = r.Value;
							if (value == null) {
								Toastt.shortToast(context, "\u670d\u52a1\u5668\u51fa\u9519");
							} else {
								servers = value;
								showServers();
							}
						}
					}
				}
			}

			@Override
			public void onCancel() {
				hideProDlg();
			}
		};
		getServersTask = new GeneralGetTask(context, null, null, "GetEnterpriseList",
		        GetEnterpriseList_Result.class, getServersCallback);
		getServersTask.execute();
	}

	/**
	 * The dialog is shown before the adapter is set, and a new adapter is attached on each call so
	 * the list reflects the current servers.
	 */
	private void showServers() {
		if (alert == null) {
			View view = inflater.inflate(R.layout.alert_select, null);
			keysLV = view.findViewById(R.id.alertSelect_lv);
			alert = new AlertDialog.Builder(this).setView(view).create();
		}
		alert.show();
		keysLV.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return servers == null ? 0 : servers.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			// Row holder stored with setTag, so rows that ListView recycles skip findViewById.
			private Tag tag;

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_alert_select, null);
					tag = new Tag();
					tag.text = convertView.findViewById(R.id.itemAlertSelect_Text);
					convertView.setTag(tag);
				} else {
					tag = (Tag) convertView.getTag();
				}
				Server s = servers.get(position);
				tag.text.setText(s.ServerName);
				return convertView;
			}

			class Tag {
				TextView text;
			}
		});
		keysLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Uses the position into servers directly, since getItem returns null; choosing a
				// server reruns checkInput because the button also depends on it.
				alert.dismiss();
				server = servers.get(position);
				serverT.setText(server.ServerName);
				checkInput();
			}
		});
	}

	/**
	 * The password is sent as MD5.encrypt of the typed text, the same value saved under KEY_PWD,
	 * which LaunchActivity later sends unchanged.
	 */
	public void commit(View v) {
		if (server == null) {
			Toastt.shortToast(context, "\u672a\u9009\u62e9\u670d\u52a1\u5668");
		} else {
			final String codeStr = codeE.getText().toString();
			final String accountStr = accountE.getText().toString();
			final String pwdStr = pwdE.getText().toString();
			if (TextUtils.isEmpty(codeStr) || TextUtils.isEmpty(accountStr) || TextUtils.isEmpty(pwdStr)) {
				Toastt.shortToast(context, "\u8d26\u6237\u4fe1\u606f\u4e0d\u5b8c\u6574");
			} else {
				loginCallback = new TaskCallBack() {
					@Override
					public void onPre() {
						showProDlg("\u6b63\u5728\u767b\u5f55\u2026");
					}

					@Override
					public void onPost(Object result, String msg) {
						if (context != null && proDlg != null && proDlg.isShowing() && loginCallback == this) {
							hideProDlg();
							if (result == null) {
								Toastt.shortToast(context, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
							} else {
								Login_Result r = (Login_Result) result;
								// Same codes as LaunchActivity: 1 needs a non-null account, 2, 3
								// and 4 each show a message, and any other code only hides the
								// spinner.
								if ("1".equals(r.State)) {
									Account a = r.Value;
									if (a == null) {
										Toastt.shortToast(context, "\u670d\u52a1\u5668\u51fa\u9519");
									} else {
										// Saved only when remember is on; the four keys are the
										// ones LaunchActivity.checkCache requires, and the Server
										// is stored as JSON so it can be parsed back there.
										if (remember) {
											shared.writeStr("KEY_SERVER", JSON.toJSONString(server));
											shared.writeStr("KEY_CODE", codeStr);
											shared.writeStr("KEY_LOGINID", accountStr);
											shared.writeStr("KEY_PWD", MD5.encrypt(pwdStr));
										}
										Staticc.server = server;
										Staticc.account = a;
										Intent mainIt = new Intent(context, MainActivity.class);
										startActivity(mainIt);
										finish();
									}
								} else if ("2".equals(r.State)) {
									Toastt.shortToast(context, "\u670d\u52a1\u5668\u51fa\u9519");
								} else if ("3".equals(r.State)) {
									Toastt.shortToast(context, "\u6ca1\u6709\u767b\u5f55\u6743\u9650");
								} else if ("4".equals(r.State)) {
									Toastt.shortToast(context, "\u8d26\u6237\u4fe1\u606f\u9519\u8bef");
								}
							}
						}
					}

					@Override
					public void onCancel() {
						hideProDlg();
					}
				};
				Bundle params = new Bundle();
				params.putString("code", codeStr);
				params.putString("LoginID", accountStr);
				params.putString("pwd", MD5.encrypt(pwdStr));
				loginTask = new GeneralGetTask(context, params, server.ServerIP, "KDBLogin", Login_Result.class,
				        loginCallback);
				loginTask.execute();
			}
		}
	}

	/**
	 * Creates the dialog once and reuses it; an empty or null msg falls back to a default text.
	 */
	protected void showProDlg(String msg) {
		if (proDlg == null) {
			proDlg = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
			proDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			proDlg.setCancelable(true);
			proDlg.setCanceledOnTouchOutside(false);
		}
		msg = TextUtils.isEmpty(msg) ? "\u6b63\u5728\u5904\u7406\u2026" : msg;
		proDlg.setMessage(msg);
		proDlg.show();
	}

	/**
	 * Dismisses only when showing, so onCancel and onPost may both call it.
	 */
	protected void hideProDlg() {
		if (proDlg != null && proDlg.isShowing()) {
			proDlg.dismiss();
		}
	}

	/**
	 * Clearing fires the field's watcher, which hides its clear icon and disables commit.
	 */
	public void clearNumber(View v) {
		codeE.setText("");
	}

	public void clearAccount(View v) {
		accountE.setText("");
	}

	public void clearPwd(View v) {
		pwdE.setText("");
	}

	/**
	 * Flips whether a successful commit stores the credentials and swaps the radio image; remember
	 * starts true.
	 */
	public void cangeState(View v) {
		remember = !remember;
		rememberImg.setImageResource(remember ? R.drawable.remember_radio_select : R.drawable.remember_radio);
	}
}
