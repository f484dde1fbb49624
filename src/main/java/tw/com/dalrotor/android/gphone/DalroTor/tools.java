/*
 * Static helpers that the app's screens call. They cover menus that hide themselves after a delay,
 * an HTTP GET parsed as JSON, a network check that falls back to a blocking dialog, a loading
 * dialog, and going back to the home activity. A list of "year/month/day" entries kept under
 * "record" in the "SaveData" preferences is pruned, reformatted and sorted here, and an exit
 * dialog clears three preference files. The one piece of shared state is the static
 * progressDialog. progress() assigns it, and calculate() and the handler then dismiss it, so
 * progress() has to run first.
 */
package tw.com.dalrotor.android.gphone.DalroTor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class tools extends Activity {
	private static ProgressDialog progressDialog;

	/**
	 * A Handler made with no Looper binds to the thread that first initialises this class.
	 * progress() posts to it from a worker thread.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
		}
	};

	// 顯示 LIST
	static void showmenu(final RelativeLayout menu) {
		final Timer timer = new Timer();
		TimerTask ts1 = new TimerTask() {
			// This handler is built when ts1 is constructed, on the thread that calls showmenu.
			// The hide therefore runs on that thread and not on the Timer thread.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// isShown() is also false when an ancestor view is hidden, and then the
					// visibility is left alone.
					if (msg.what == 1 && menu.isShown()) {
						showView(false, menu);
					}
					if (timer != null) {
						timer.cancel();
					}
					super.handleMessage(msg);
				}
			};

			public void run() {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		};
		showView(true, menu); // 顯示為開啟
		// After 3 seconds the menu is hidden if it is still shown, and the Timer thread is
		// cancelled.
		timer.schedule(ts1, 3000); // 多久未點擊關閉
	}

	// 顯示 LIST
	public static void showView(Boolean show, RelativeLayout view) {
		// show is unboxed here, so it must not be null.
		if (show)
			view.setVisibility(view.VISIBLE);
		else
			view.setVisibility(view.GONE);
	}

	// 顯示 LIST
	static void showmenuL(final LinearLayout menu) {
		// Same as showmenu, but for a LinearLayout, hiding it 3000 ms after it is shown.
		final Timer timer = new Timer();
		TimerTask ts1 = new TimerTask() {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1 && menu.isShown()) {
						showViewL(false, menu);
					}
					if (timer != null) {
						timer.cancel();
					}
					super.handleMessage(msg);
				}
			};

			public void run() {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		};
		showViewL(true, menu); // 顯示為開啟
		timer.schedule(ts1, 3000); // 多久未點擊關閉
	}

	// 顯示 LIST
	public static void showViewL(Boolean show, LinearLayout view) {
		if (show)
			view.setVisibility(view.VISIBLE);
		else
			view.setVisibility(view.GONE);
	}

	// 取得 URL JSONOUT
	public static JSONObject getJSON(Context context, String url) {
		String data = "";
		String share_system = "" + url;
		HttpURLConnection con = null;
		try {
			URL u = new URL(share_system);
			con = (HttpURLConnection) u.openConnection();
			// Each timeout is 3 * 1000 = 3000 ms.
			con.setReadTimeout(3 * 1000);// 設定讀取超時(毫秒)
			con.setConnectTimeout(3 * 1000);// 設定連接超時(毫秒)
			con.setRequestMethod("GET"); // Method GET / POST
			con.setInstanceFollowRedirects(true);
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = con.getInputStream();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(in));
				StringBuffer buffer = new StringBuffer();
				String line = "";
				// readLine drops line breaks, so the lines are joined end to end.
				while ((line = br.readLine()) != null) {
					buffer.append(line);
				}
				br.close();
				in.close();
				con.getContentType();
				data = buffer.toString();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (RuntimeException re) {
			re.printStackTrace();
			return null;
		} finally {
			if (con != null)
				con.disconnect();
		}
		JSONObject jsonX = null;
		try {
			// Parsing "" throws, so every failed request ends up returning null here.
			jsonX = new JSONObject(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return jsonX;
	}

	// 網路是否有開啟文字選項
	public static boolean ConnectionNetwork(final Context context) {
		// Returns true as soon as any network reports CONNECTED. Otherwise it shows the dialog and
		// returns false. context must be an Activity, because each button casts it and finishes
		// it.
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conManager != null) {
			NetworkInfo[] net = conManager.getAllNetworkInfo();
			if (net != null) {
				for (int i = 0; i < net.length; i++) {
					if (net[i].getState() == NetworkInfo.State.CONNECTED) {
						// 有網路連線
						return true;
					}
				}
			}
		}
		// 沒有網路連線
		Dialog nettingnow = new AlertDialog.Builder(context).setMessage(
				"此功能需要網路連線,請開啟網路服務以正常使用這些功能。").setTitle("沒有網路連線")
				.setPositiveButton("開啟網路", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						context.startActivity(new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS));
						((Activity) context).finish();
					}
				}).setNegativeButton("關閉", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						((Activity) context).finish();
					}
				}).setNeutralButton("開啟Wifi",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {

								context.startActivity(new Intent(
										android.provider.Settings.ACTION_WIFI_SETTINGS));
								((Activity) context).finish();
							}
						}).create();
		// The dialog cannot be cancelled, so the user has to pick one of the three buttons, and
		// each one finishes the activity.
		nettingnow.setCancelable(false);
		nettingnow.show();
		return false;
	}

	// ProgressDialog出現的timer
	static void progress(Context context) {
		// The dialog is indeterminate and cannot be cancelled by the user, so only code dismisses
		// it.
		progressDialog = ProgressDialog.show(context, "", "載入中..請稍候~", true,
				false);
		new Thread() {
			@Override
			public void run() {
				// calculate(0) sleeps for zero seconds and then dismisses the dialog. The empty
				// message then makes handler call dismiss on its own thread.
				calculate(0);
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	public static void GoHome(Context context) {
		Intent intent = new Intent(context, DalroTorActivity.class);
		Bundle extras = new Bundle();
		// These two flags travel to DalroTorActivity as extras.
		extras.putBoolean("BACK_HOME", true);
		extras.putBoolean("dialog", false);
		intent.putExtras(extras);
		// If DalroTorActivity is already in the task, the activities above it are finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void calculate(int dur) {

		try {
			// dur is in seconds, so dur 2 sleeps 2000 ms. An interruption is ignored and the
			// dismiss still runs.
			Thread.sleep(dur * 1000);
		} catch (Exception e) {

		}
		progressDialog.dismiss();

	}

	/**
	 * Entries in "record" are "year/month/day" values joined by the fullwidth "，". Each entry
	 * needs three integer parts, or parseInt or the index throws.
	 */
	public static String defaultDate(Context context,
			boolean reset) {
		String list = "";
		String week = "";
		DecimalFormat df = new DecimalFormat("00");
		SharedPreferences settings = context.getSharedPreferences(
				"SaveData", Context.MODE_PRIVATE);
		Calendar cd = Calendar.getInstance();
		SharedPreferences.Editor memo = settings.edit();
		// With reset, the whole "SaveData" file is cleared, so record is empty and "" is returned.
		if (reset)
			memo.clear().commit(); // 清空data
		// 判斷清單中的日期是否超過
		if (!settings.getString("record", "").equals("")) {
			week = settings.getString("record", "");

			String[] wday_list = week.split("，");
			for (int i = 0; i < wday_list.length; i++) {
				// Date.getYear() counts from 1900 and getMonth() from 0, hence the +1900 and +1.
				// Entries are blanked if they fall in an earlier year, an earlier month of this
				// year or an earlier day of this month. An entry for today is blanked only once
				// the hour is 17 or later.
				if (Integer.parseInt(wday_list[i].split("/")[0]) < cd.getTime()
						.getYear() + 1900)
					wday_list[i] = "";
				else {
					if (Integer.parseInt(wday_list[i].split("/")[0]) > cd
							.getTime().getYear() + 1900)
						continue;
					else {
						if (Integer.parseInt(wday_list[i].split("/")[1]) < cd
								.getTime().getMonth() + 1)
							wday_list[i] = "";
						else {
							if (Integer.parseInt(wday_list[i].split("/")[1]) == cd
									.getTime().getMonth() + 1) {
								if (Integer
										.parseInt(wday_list[i].split("/")[2]) < cd
										.getTime().getDate())
									wday_list[i] = "";
								else if ((Integer
										.parseInt(wday_list[i].split("/")[2]) == cd
										.getTime().getDate())
										&& (cd.getTime().getHours() >= 17)) {
									wday_list[i] = "";
								}
							}
						}
					}
				}
			}
			// x counts the entries kept so far, so "，" goes only between kept entries and never
			// leads.
			StringBuilder newList = new StringBuilder();
			int x = 0;
			for (int i = 0; i < wday_list.length; i++) {
				if (!wday_list[i].equals("")) {
					if (x == 0)
						newList.append(wday_list[i]);
					else
						newList.append("，").append(wday_list[i]);
					x++;
				}
			}
			// 更新record
			memo.putString("record", newList.toString());
			memo.commit();
			// The stored record keeps "，", while the returned copy uses ASCII ",".
			list = settings.getString("record", "")
					.replace("，", ",");
		}
		return list;
	}

	/**
	 * Keeps the year only on the first entry of each distinct year. With "Y/1/5,Y/2/6",
	 * replaceFirst marks the first match as "Y!/1/5", the "Y/" in the second entry is removed, and
	 * "!" is stripped, giving "Y/1/5,2/6". "" is returned unchanged.
	 */
	public static String DateReWrite(String list) {
		if (!list.equals("")) {
			String[] wday_list = list.split(",");
			ArrayList<String> wYear = new ArrayList<String>();
			for (int i = 0; i < wday_list.length; i++) {// 先得到年份
				if (wYear.indexOf(wday_list[i].split("/")[0]) == -1)
					wYear.add(wday_list[i].split("/")[0]);
			}
			for (int i = 0; i < wYear.size(); i++) {
				list = list.replaceFirst(wYear.get(i), wYear.get(i) + "!")
						.replace(wYear.get(i) + "/", "").replace("!", "");
			}
		}
		return list;
	}

	/**
	 * "是" sits on the negative button. It clears "SaveData", "Select_Data" and "Login_Info", then
	 * finishes con, which must be an Activity. "否" has no listener and only closes the dialog.
	 */
	public static void Exit(final Context con) {
		new AlertDialog.Builder(con)
				.setTitle("離開")
				.setMessage("你要退出台灣訂房了嗎?")
				.setNegativeButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								con.getSharedPreferences(
										"SaveData", Context.MODE_PRIVATE)
										.edit().clear().commit(); // 清空data
								con.getSharedPreferences(
										"Select_Data", Context.MODE_PRIVATE)
										.edit().clear().commit();
								con.getSharedPreferences(
										"Login_Info", Context.MODE_PRIVATE)
										.edit().clear().commit();
								((Activity) con).finish();
							}
						}).setPositiveButton("否", null).setCancelable(false)
				.show();
	}

	public static String Fun_APP_version(Context con) {
		String version = "";
		try {
			version = con.getPackageManager().getPackageInfo(
					con.getPackageName(), 0).versionName.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package is not found, this text is returned in place of a version name.
			version = "Cannot load Version!";
		}
		return version;
	}

	public static String MemberCheck(Context con) {
		// 登入抓取資料
		SharedPreferences settings = con.getSharedPreferences(
				"Login_Info", Context.MODE_PRIVATE);
		// Only LOGIN equal to 1 gives the account-management label. A missing key or any other
		// value gives the login label.
		int yes_no = settings.getInt("LOGIN", 0);// 0為未登入
		if (yes_no == 1)
			return "帳號管理";
		else
			return "帳號登入";
	}

	public static String CheckString(String str) {
		String cstr = str;
		// replaceAll takes a regex, hence the escapes. Each ASCII bracket becomes its fullwidth
		// form, for example "(a)" becomes "（a）". str must not be null.
		cstr = cstr.replaceAll("\\(", "（");
		cstr = cstr.replaceAll("\\)", "）");
		cstr = cstr.replaceAll("\\{", "｛");
		cstr = cstr.replaceAll("\\}", "｝");
		cstr = cstr.replaceAll("\\[", "［");
		cstr = cstr.replaceAll("\\]", "］");
		cstr = cstr.replaceAll("\\<", "＜");
		cstr = cstr.replaceAll("\\>", "＞");
		return cstr;
	}
	
	public static String thousand(int m)
	{
	    // For 1234567 this gives "1,234,567", and for -1234 it gives "-1,234". The separator
	    // symbol comes from the default locale.
	    DecimalFormat df =new DecimalFormat("###,###,###");
	    return df.format(m);
	    }
	
	public static SpannableString del_line(String text) { 
		SpannableString ss = new SpannableString(text); 
		// With EXCLUSIVE_EXCLUSIVE, text later inserted at either end is not struck through.
		ss.setSpan(new StrikethroughSpan(), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 設置需刪除線的字體樣式 
		return ss; 
	} 
	
	// 排序日期先後
	public static String SortDays(String days) {
		// This is a selection sort. At position i it finds the earliest non-blank date from i
		// onward, appends it and blanks that slot. It stays on i until strs[i] itself is blank,
		// and only then advances.
		String[] strs = days.split("，");// 取出換成陣列
		StringBuilder new_days = new StringBuilder();
		int i = 0;
		while (i < strs.length) {
			if (!strs[i].equals("")) {
				Calendar first = Calendar.getInstance();
				first.set(Integer.parseInt(strs[i].split("/")[0]),
						Integer.parseInt(strs[i].split("/")[1]) - 1,
						Integer.parseInt(strs[i].split("/")[2]));
				int date = i; // 紀錄最小的陣列號碼
				for (int j = i; j < strs.length; j++) {
					if (!strs[j].equals("")) {
						Calendar last = Calendar.getInstance();
						last.set(Integer.parseInt(strs[j].split("/")[0]),
								Integer.parseInt(strs[j].split("/")[1]) - 1,
								Integer.parseInt(strs[j].split("/")[2]));
						// The comparison is strict, so an equal date found later does not replace
						// the current earliest.
						if (first.after(last)) {
							date = j;
							first = last;
						}
					}
				}
				// Sorted entries are joined with "，", and blank input entries are skipped. For
				// example, if e0 falls after e1, the first pass outputs e1, the second outputs e0,
				// and only then does i advance.
				if (!new_days.toString().equals(""))
					new_days.append("，");
				new_days.append(strs[date]);
				strs[date] = ""; // 將取出的日期清空
				// 同一位置留到清空後才往下
				continue;
			}
			i++;
		}
		return new_days.toString();
	}
}
