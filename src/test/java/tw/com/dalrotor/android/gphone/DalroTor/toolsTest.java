/*
 * Robolectric tests for the static helpers in tools: menus that hide themselves, the JSON fetch,
 * dialogs, navigation, saved date lists, and text and app-fact helpers. Some helpers finish their
 * work after a delay, so waitOnMainLooper sleeps and then idles the main looper to run what they
 * queued. The date tests build their expected strings from the current Calendar, in year/month/day
 * form without zero padding, so they hold on whatever day they run.
 */
package tw.com.dalrotor.android.gphone.DalroTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class toolsTest {

    private static void waitOnMainLooper(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calendar months are zero-based, hence the +1; no zero padding is added, so 1 May 2026 gives
     * 2026/5/1.
     */
    private static String day(Calendar c) {
        return c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Calendar.add carries into the larger fields, so adding one day to 31 December gives 1
     * January of the next year.
     */
    private static String dayFromToday(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return day(c);
    }

    @Test
    public void menusHideAShownViewAfterThreeSeconds() throws Exception {
        DalroTorActivity activity = Host.start(Host.launcher());
        RelativeLayout menu = new RelativeLayout(activity);
        LinearLayout menuL = new LinearLayout(activity);
        activity.addContentView(menu, new RelativeLayout.LayoutParams(10, 10));
        activity.addContentView(menuL, new LinearLayout.LayoutParams(10, 10));
        menu.setVisibility(View.GONE);
        menuL.setVisibility(View.GONE);

        // Both helpers are expected to show a GONE view at once and hide it again after about
        // three seconds; the 3500 ms wait leaves room for that delay.
        tools.showmenu(menu);
        tools.showmenuL(menuL);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.VISIBLE, menuL.getVisibility());
        waitOnMainLooper(3500);
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.GONE, menuL.getVisibility());
    }

    @Test
    public void getJsonReadsTheObjectAndIsNullOnAnyFailure() throws Exception {
        Context context = Host.app();
        String url = context.getString(R.string.url_apt) + "q=1";
        // The body puts a newline between its fields, and the parsed values must still come out.
        HttpServer server = Host.serve(200, "{\"V\":\"2.0\",\n\"S\":1}");
        JSONObject record = tools.getJSON(context, url);
        server.stop(0);
        assertEquals("2.0", record.getString("V"));
        assertEquals(1, record.getInt("S"));

        // A non-200 status, a body that is not JSON, and no server at all are each expected to
        // give null instead of throwing.
        server = Host.serve(404, "{\"V\":\"2.0\"}");
        assertNull(tools.getJSON(context, url));
        server.stop(0);
        server = Host.serve(200, "<html>not json</html>");
        assertNull(tools.getJSON(context, url));
        server.stop(0);
        assertNull(tools.getJSON(context, url));
    }

    @Test
    public void progressShowsAndThenClosesItsDialog() throws Exception {
        DalroTorActivity activity = Host.start(Host.launcher());
        // The dialog is expected to close by itself; the loop allows up to 50 rounds of 100 ms.
        tools.progress(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("載入中..請稍候~", shadowOf((android.app.ProgressDialog) dialog).getMessage());
        for (int i = 0; i < 50 && dialog.isShowing(); i++) waitOnMainLooper(100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void exitClearsTheSavedDataOnlyOnYes() throws Exception {
        DalroTorActivity activity = Host.start(Host.launcher());
        // The three preference files that Exit clears; each is seeded with one key so that
        // clearing can be seen.
        String[] files = {"SaveData", "Select_Data", "Login_Info"};
        for (String file : files) activity.getSharedPreferences(file, 0).edit().putString("k", "v").commit();

        tools.Exit(activity);
        assertEquals("離開", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The positive button keeps the data and the activity.
        Host.click(DialogInterface.BUTTON_POSITIVE);
        for (String file : files) assertEquals("v", activity.getSharedPreferences(file, 0).getString("k", ""));
        assertFalse(activity.isFinishing());

        tools.Exit(activity);
        // The negative button empties all three files and finishes the activity.
        Host.click(DialogInterface.BUTTON_NEGATIVE);
        for (String file : files) assertTrue(activity.getSharedPreferences(file, 0).getAll().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goHomeStartsTheMainScreenOnTopOfTheTask() throws Exception {
        DalroTorActivity activity = Host.start(Host.launcher());
        tools.GoHome(activity);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(DalroTorActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("BACK_HOME", false));
        // The mask isolates CLEAR_TOP, because other flags may be set alongside it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void defaultDateDropsPastEntriesWritesBackAndResets() {
        Context context = Host.app();
        SharedPreferences saved = context.getSharedPreferences("SaveData", 0);
        String today = dayFromToday(Calendar.DAY_OF_MONTH, 0);
        // Today's date is expected to be kept only before 17:00 local time, so this expectation
        // depends on the hour the test runs.
        boolean todayKept = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 17;
        String tomorrow = dayFromToday(Calendar.DAY_OF_MONTH, 1);
        String nextYear = dayFromToday(Calendar.YEAR, 1);
        // The record is stored joined by full-width commas, oldest first: a year ago, a month ago,
        // yesterday, today, tomorrow and next year.
        saved.edit().putString("record", String.join("，", dayFromToday(Calendar.YEAR, -1),
                dayFromToday(Calendar.MONTH, -1), dayFromToday(Calendar.DAY_OF_MONTH, -1), today, tomorrow, nextYear)).commit();

        String kept = (todayKept ? today + "," : "") + tomorrow + "," + nextYear;
        // Past dates are dropped; the rest are answered joined by ASCII commas and written back
        // joined by full-width commas.
        assertEquals(kept, tools.defaultDate(context, false));
        assertEquals(kept.replace(",", "，"), saved.getString("record", ""));

        // Passing true answers an empty string and removes the record key entirely.
        assertEquals("", tools.defaultDate(context, true));
        assertFalse(saved.contains("record"));
    }

    @Test
    public void dateListsKeepEachYearOnceAndSortByDate() {
        // A date keeps its year only when that year differs from the one before it: 2026/5/3
        // follows 2026/5/1 and becomes 5/3, while 2027/1/2 keeps its year.
        assertEquals("2026/5/1,5/3,2027/1/2", tools.DateReWrite("2026/5/1,2026/5/3,2027/1/2"));
        assertEquals("", tools.DateReWrite(""));
        // Sorting by date keeps duplicates, so 2026/5/3 appears twice.
        assertEquals("2026/5/1，2026/5/3，2026/5/3，2027/1/2", tools.SortDays("2027/1/2，2026/5/3，2026/5/1，2026/5/3"));
    }

    @Test
    public void textHelpers() {
        // ASCII brackets become their full-width forms, and thousand groups the digits in threes.
        assertEquals("（a）［b］｛c｝＜d＞", tools.CheckString("(a)[b]{c}<d>"));
        assertEquals("1,234,567", tools.thousand(1234567));
        SpannableString struck = tools.del_line("NT$100");
        StrikethroughSpan[] spans = struck.getSpans(0, struck.length(), StrikethroughSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, struck.getSpanStart(spans[0]));
        // The single strikethrough covers the whole text, from 0 to 6 for the six characters of
        // NT$100.
        assertEquals(6, struck.getSpanEnd(spans[0]));
    }

    @Test
    public void appFactsComeFromTheManifestAndTheLogin() {
        Context context = Host.app();
        // The test expects version 1.0 from the manifest; MemberCheck answers the login label
        // until Login_Info holds LOGIN 1, and then the account-management label.
        assertEquals("1.0", tools.Fun_APP_version(context));
        assertEquals("帳號登入", tools.MemberCheck(context));
        context.getSharedPreferences("Login_Info", 0).edit().putInt("LOGIN", 1).commit();
        assertEquals("帳號管理", tools.MemberCheck(context));
    }
}
