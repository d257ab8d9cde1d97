/*
 * Builds the home screen from the session in Staticc.account: initControls gathers four tile
 * slots, showControls fills them from the account's permission list, and checkUpdate asks the
 * server for a newer app version in the background. The account image is loaded into picImg, and
 * only a successful load clears the background colour. Views are looked up in initControls, so it
 * must run before showControls and before the status-bar branch that hides statusBarV. The static
 * instance lets SetActivity and WebActivity finish this screen when they log out.
 */
package com.welvator.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvator.bean.Permission;
import com.welvator.bean.Update_Result;
import com.welvator.bean.Update_Value;
import com.welvator.linkgateswuye.R;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.util.Logg;
import com.welvator.util.Staticc;
import com.welvator.util.Toastt;
import com.welvator.util.VersionUtil;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.jit.lib.SmartImageTask;
import com.jit.lib.SmartImageView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
	private Context context;
	private SmartImageView picImg;
	private LayoutInflater inflater;
	private TextView titleT, msgT, btn1, btn2;
	private AlertDialog myAlert;
	private LinearLayout bgLL;
	private View statusBarV;
	private List<LinearLayout> lls = new ArrayList<LinearLayout>();
	private List<ImageView> imgs = new ArrayList<ImageView>();
	private List<TextView> texts = new ArrayList<TextView>();

	/**
	 * Set in onCreate and cleared in onDestroy, so other screens must null-check it before calling
	 * finish on it.
	 */
	public static MainActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView; Android refuses window features once
		// content has been added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		context = this;
		instance = this;
		inflater = LayoutInflater.from(context);
		// initControls fills the view fields and lists that showControls reads, so this order must
		// be kept.
		initControls();
		showControls();
		checkUpdate();
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
		// 设置状态bar 透明
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			View decorView = w.getDecorView();
			// These flags let the layout extend under the status and navigation bars, which only
			// looks right because both bars are made transparent below.
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			decorView.setSystemUiVisibility(flags);

			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(Color.TRANSPARENT);
			w.setNavigationBarColor(Color.TRANSPARENT);
		} else {
			// Below Lollipop the bars stay opaque and content is not drawn under them, so the
			// status-bar view is removed.
			statusBarV.setVisibility(View.GONE);
		}

		try {
			// A null account throws here, and the catch only logs it, so the screen stays open
			// without the image.
			if (!TextUtils.isEmpty(Staticc.account.imgUrl)) {
				Logg.e("tag", "load start");
				picImg.setImageUrl(Staticc.account.imgUrl,
						new SmartImageTask.OnCompleteListener() {

							@Override
							public void onSuccess(Bitmap bitmap) {
								bgLL.setBackgroundColor(Color.TRANSPARENT);
								Logg.e("tag", "load success");
							}

							@Override
							public void onFail() {
								Logg.e("tag", "load fail");
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		context = null;
		instance = null;
	}

	private void initControls() {
		// A null parent makes $ search the activity's own layout.
		picImg = $(null, R.id.main_pic_Img);
		bgLL = $(null, R.id.main_bg_LL);
		statusBarV = $(null, R.id.main_statusbar_V);
		// Add order fixes the slot index: lls, imgs and texts must stay aligned, since
		// showControls uses the same i in all three.
		lls.add(findViewById(R.id.main_0_LL));
		lls.add(findViewById(R.id.main_1_LL));
		lls.add(findViewById(R.id.main_2_LL));
		lls.add(findViewById(R.id.main_3_LL));

		imgs.add(findViewById(R.id.main_0_Img));
		imgs.add(findViewById(R.id.main_1_Img));
		imgs.add(findViewById(R.id.main_2_Img));
		imgs.add(findViewById(R.id.main_3_Img));

		texts.add(findViewById(R.id.main_0_T));
		texts.add(findViewById(R.id.main_1_T));
		texts.add(findViewById(R.id.main_2_T));
		texts.add(findViewById(R.id.main_3_T));
	}

	private void showControls() {
		try {
			// Permission i goes to slot i, and permissions past the fourth slot are not shown. A null
			// account or list throws, and the catch closes the screen.
			for (int i = 0; i < Staticc.account.UserPopedomList.size() && i < lls.size(); i++) {
				final Permission p = Staticc.account.UserPopedomList.get(i);
				lls.get(i).setVisibility(View.VISIBLE);
				// Only codes menu001 and menu002 get an icon and label; any other code leaves slot
				// i visible with the layout's defaults and no click handler. A click handler is
				// added only when TypeId is "1", and it does nothing while AppAddress is empty.
				if ("menu001".equals(p.Code)) {
					imgs.get(i).setImageResource(R.drawable.shouquan_icon);
					texts.get(i).setText("门禁授权");
					if ("1".equals(p.TypeId)) {
						lls.get(i).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (!TextUtils.isEmpty(p.AppAddress)) {
									Intent intent = new Intent(context,
											WebActivity.class);
									intent.putExtra("KEY_WEB_TITLE", "门禁授权");
									intent.putExtra("KEY_WEB_URL", p.AppAddress);
									startActivity(intent);
								}
							}
						});
					}
				} else if ("menu002".equals(p.Code)) {
					imgs.get(i).setImageResource(R.drawable.fangke_icon);
					texts.get(i).setText("访客记录");
					if ("1".equals(p.TypeId)) {
						lls.get(i).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (!TextUtils.isEmpty(p.AppAddress)) {
									Intent intent = new Intent(context,
											WebActivity.class);
									intent.putExtra("KEY_WEB_TITLE", "访客记录");
									intent.putExtra("KEY_WEB_URL", p.AppAddress);
									startActivity(intent);
								}
							}
						});
					}
				}
			}
		} catch (Exception e) {
			finish();
		}
	}

	/**
	 * Its public void (View) signature is the form Android needs for a click handler bound in the
	 * layout.
	 */
	public void set(View view) {
		startActivity(new Intent(this, SetActivity.class));
	}

	@SuppressWarnings("unchecked")
	private <T> T $(View fatherview, int id) {
		if (null == fatherview) {
			return (T) findViewById(id);
		} else {
			return (T) fatherview.findViewById(id);
		}
	}

	/**
	 * Sends the installed version code as text (code 12 gives LocalVersion "12") with appType "1".
	 * Nothing is shown on a null result or State "1". State "3" offers the download dialog, and
	 * any other State shows the server's Message as a toast.
	 */
	private void checkUpdate() {
		int versionCode = VersionUtil.getVersionCode(this);
		Bundle b = new Bundle();
		b.putString("LocalVersion", versionCode + "");
		b.putString("appType", "1");

		new GeneralGetTask(context, b, NetConst.ServerIP, "GetAPPVersion",
				Update_Result.class, new TaskCallBack() {

					@Override
					public void onPre() {
					}

					@Override
					public void onPost(Object result, String tip) {
						// onDestroy nulls context, so a reply arriving after the screen has closed
						// stops here before touching views or dialogs.
						if (context == null)
							return;
						if (result == null) {
							// silent
						} else {
							Update_Result r = (Update_Result) result;
							if ("1".equals(r.State)) {
								// have latest
							} else if ("3".equals(r.State)) {
								final Update_Value v = r.Value;
								// With State "3" but no Value there is nothing to offer, so the
								// reply is ignored.
								if (v == null)
									return;
								showMyAlert2Btns(null, "发现新版本\nV" + v.Version,
										"更新", new OnClickListener() {

											@Override
											public void onClick(View v1) {
												// Hands the download URL to whatever app handles
												// ACTION_VIEW for it. This listener replaces the
												// dismiss handler, so the dialog stays up after the
												// tap.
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
	 * The dialog is inflated once and reused. Each call resets the title, message, button labels
	 * and both listeners, so nothing carries over from an earlier call. An empty title or message
	 * hides its view.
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
			// These first listeners are always overwritten further down before show, whichever
			// branch runs there.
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
			// Only the buttons close the dialog, not a tap outside it.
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
		// A caller's listener replaces the default dismiss, so it must dismiss the dialog itself
		// if it should close.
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

	private GoogleApiClient client;
}
