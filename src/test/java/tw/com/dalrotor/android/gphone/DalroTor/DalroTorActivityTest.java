/*
 * Robolectric tests that launch DalroTorActivity from its launcher intent and check its start-up
 * checks, its web view client, its key handling and the "orderroom" JavaScript bridge. The
 * start-up checks cover the network test and the version record. Tests that need a version record
 * first start a local HttpServer through Host.serve on url_apt's port, and the @After hook stops
 * it so the next test can bind the same port. Dialogs are read from ShadowAlertDialog's latest
 * dialog, and buttons are pressed through Host.click, which also drains the main looper so the
 * work a button posts runs before the assertions. Location tests grant or withhold
 * ACCESS_FINE_LOCATION and set providers on the shadow LocationManager before they call the
 * bridge.
 */
package tw.com.dalrotor.android.gphone.DalroTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class DalroTorActivityTest {
    /**
     * Store URI that the update dialogs are expected to open; it is built from this app's own
     * package name, so it has to follow any change of that name.
     */
    private static final String MARKET = "market://details?id=tw.com.dalrotor.android.gphone.DalroTor";
    /**
     * Set only by startWithRecord; tests that launch without it leave nothing listening, so the
     * activity's version request gets no answer.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // A delay of zero frees the port at once; the null check covers tests that never started a
        // server.
        if (server != null) server.stop(0);
    }

    /**
     * Serves the JSON with status 200 for every path before launching, so the activity's start-up
     * request reads it as the version record.
     */
    private DalroTorActivity startWithRecord(String json) throws Exception {
        server = Host.serve(200, json);
        return Host.start(Host.launcher());
    }

    private static WebView web(DalroTorActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * The cast expects the object registered under the JavaScript name orderroom to be a
     * DemoJavaScriptInterface, and it throws if another type is registered there.
     */
    private static DalroTorActivity.DemoJavaScriptInterface bridge(DalroTorActivity activity) {
        return (DalroTorActivity.DemoJavaScriptInterface) shadowOf(web(activity)).getJavascriptInterface("orderroom");
    }

    /** Calls getLaLo off the main thread, as the web view's bridge does, then runs what it posted. */
    private static String getLaLoFromPage(DalroTorActivity.DemoJavaScriptInterface bridge) throws Exception {
        // Running getLaLo on a new thread reproduces a call from the page, so any work it hands to
        // the main thread is queued rather than run inline.
        FutureTask<String> call = new FutureTask<>(bridge::getLaLo);
        new Thread(call).start();
        // get blocks until getLaLo has returned, and only then is the looper idled, so any dialog
        // it posted appears after the answer is known.
        String answer = call.get();
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private static String message() {
        // Throws NullPointerException if no alert dialog has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startsFromLauncherAndLoadsIndexWithoutDialogWhenServerIsDown() throws Exception {
        // No server answers on url_apt's port here, so no record arrives; the index page must
        // still load with JavaScript on and no dialog.
        DalroTorActivity activity = Host.start(Host.launcher());
        assertEquals(activity.getString(R.string.url_index), shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(web(activity).getSettings().getJavaScriptEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutNetworkAsksForSettingsAndSkipsTheWebView() throws Exception {
        // Marking the default network inactive makes the activity find no connection at start-up,
        // and the web view then loads nothing.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        DalroTorActivity activity = Host.start(Host.launcher());
        assertEquals("沒有網路連線", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(web(activity)).getLastLoadedUrl());
        // The positive button is expected to open the wireless settings and finish the activity.
        Host.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        // A second launch checks that the negative button finishes the activity without starting
        // anything.
        DalroTorActivity closed = Host.start(Host.launcher());
        Host.click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(closed).getNextStartedActivity());
        assertTrue(closed.isFinishing());
    }

    @Test
    public void sameVersionShowsTheServersNotice() throws Exception {
        startWithRecord("{\"V\":\"1.0\",\"S\":0,\"VM\":\"\",\"M\":\"公告\"}");
        // The query shows the request sends the app's version, 1.0, and mytype=2; because V equals
        // that version, only M becomes the message.
        assertEquals("myversion=1.0&mytype=2", Host.lastQuery);
        assertEquals("公告", message());
    }

    @Test
    public void olderAppWithS0MayUpdateLater() throws Exception {
        // V 1.1 differs from the app's 1.0; with S 0 the message joins VM and M with a blank line,
        // and accepting opens the store while the activity stays open.
        DalroTorActivity activity = startWithRecord("{\"V\":\"1.1\",\"S\":0,\"VM\":\"新版\",\"M\":\"說明\"}");
        assertEquals("新版\n\n說明", message());
        Host.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void olderAppWithS1MustUpdateOrLeave() throws Exception {
        // With S 1 and an empty VM the expected message is M alone, and accepting opens the store
        // and also finishes the activity.
        DalroTorActivity activity = startWithRecord("{\"V\":\"1.1\",\"S\":1,\"VM\":\"\",\"M\":\"必須更新\"}");
        assertEquals("必須更新", message());
        Host.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLoadShowsLoadingAndLogoutClearsTheSavedLogin() throws Exception {
        DalroTorActivity activity = Host.start(Host.launcher());
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // Seeds a login flag and a member id so the logout branch has something to clear.
        prefs.edit().putString("dalrotor", "1").putString("id0", "member").commit();
        String index = activity.getString(R.string.url_index);

        // The client's callbacks are called directly, in the order a real load makes them, to
        // check that LoadDialog shows during a load and closes when it finishes.
        client.onPageStarted(web(activity), index, null);
        assertTrue(activity.LoadDialog.isShowing());
        assertEquals("載入中...請稍候~", shadowOf(activity.LoadDialog).getMessage());
        client.onPageFinished(web(activity), index);
        assertFalse(activity.LoadDialog.isShowing());
        // An ordinary page finish leaves the saved flag as it was.
        assertEquals("1", prefs.getString("dalrotor", ""));

        client.onPageStarted(web(activity), index, null);
        // Finishing on a Member_Logout.aspx URL is expected to blank both keys; they remain as
        // empty strings, which is why the default "x" never comes back.
        client.onPageFinished(web(activity), index + "/Member_Logout.aspx");
        assertEquals("", prefs.getString("dalrotor", "x"));
        assertEquals("", prefs.getString("id0", "x"));
    }

    @Test
    public void linksDialTelLoadHttpInTheViewAndIgnoreOtherSchemes() throws Exception {
        DalroTorActivity activity = Host.start(Host.launcher());
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // tel: links are consumed and turned into a dial intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        // http(s) links are consumed and loaded in this same view.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://wpa.tripsite.example/room"));
        assertEquals("https://wpa.tripsite.example/room", shadowOf(web).getLastLoadedUrl());

        // Other schemes are consumed and dropped: no intent starts and the last loaded URL stays
        // unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web, "line://msg/text"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://wpa.tripsite.example/room", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsTheErrorPageAndDialog() throws Exception {
        DalroTorActivity activity = Host.start(Host.launcher());
        WebView web = web(activity);
        // Simulates a failed load; the view is expected to receive inline error HTML through
        // loadData, and an error dialog is expected to open.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "https://wpa.tripsite.example/");
        assertTrue(shadowOf(web).getLastLoadData().data.contains("你的網路，好像出問題了！"));
        assertEquals("網路發生錯誤嗎?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void backGoesBackInHistoryAndAsksOnTheIndexPage() throws Exception {
        DalroTorActivity activity = Host.start(Host.launcher());
        WebView web = web(activity);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // History is made available, so the current page alone decides whether back steps back or
        // asks to leave.
        shadowOf(web).setCanGoBack(true);

        web.loadUrl(activity.getString(R.string.url_index) + "/Room.aspx");
        // On a page other than default.aspx, back steps back in history and onKeyDown returns
        // false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        web.loadUrl(activity.getString(R.string.url_index) + "/default.aspx");
        // On default.aspx the key is consumed without going back, so the count stays at 1, and the
        // exit question is shown.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("是否離開?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void keyPressCopiesTheLoginCookieOnlyWhenTheFlagIsSet() throws Exception {
        DalroTorActivity activity = Host.start(Host.launcher());
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // The member cookie's value is query-like; the test expects its name to be saved as id0
        // and the text between = and the first & (M77) as id1.
        CookieManager.getInstance().setCookie("wpa.tripsite.example", "ASP.NET_SessionId=s1");
        CookieManager.getInstance().setCookie("wpa.tripsite.example", "member=M77&x=1");
        KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);

        // Without the dalrotor flag, a key press copies nothing.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        assertFalse(prefs.contains("id0"));

        // With the flag set to "1", the next key press saves the cookie.
        prefs.edit().putString("dalrotor", "1").commit();
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        assertEquals("member", prefs.getString("id0", "").trim());
        assertEquals("M77", prefs.getString("id1", ""));
    }

    @Test
    public void bridgeOpensUrlsOutsideTheView() throws Exception {
        DalroTorActivity activity = Host.start(Host.launcher());
        DalroTorActivity.DemoJavaScriptInterface bridge = bridge(activity);
        // Both bridge methods are expected to start a browsable VIEW intent; the loop checks them
        // in the reverse order of the calls because the shadow returns the most recent start
        // first.
        bridge.goUrl("https://wpa.tripsite.example/map");
        bridge.goUrlBrowser("https://wpa.tripsite.example/pay");
        for (String url : new String[] {"https://wpa.tripsite.example/pay", "https://wpa.tripsite.example/map"}) {
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
            assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
    }

    @Test
    public void getLaLoAnswersTheProvidersLocationWhenGpsIsOnAndPermitted() throws Exception {
        // Fine location is granted before launch.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DalroTorActivity activity = Host.start(Host.launcher());
        DalroTorActivity.DemoJavaScriptInterface bridge = bridge(activity);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The best provider for an empty Criteria gets a last known fix of 25.03, 121.56.
        String provider = locations.getBestProvider(new Criteria(), false);
        Location here = new Location(provider);
        here.setLatitude(25.03);
        here.setLongitude(121.56);
        shadowOf(locations).setLastKnownLocation(provider, here);

        // With GPS off, the bridge answers an empty string even though a fix exists; with GPS on,
        // it answers latitude and longitude joined by a comma.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("", bridge.getLaLo());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("25.03,121.56", bridge.getLaLo());
        // No dialog appears when the permission is held.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(web(activity)).getWebViewClient().onReceivedError(web(activity), -2, "host lookup", "https://wpa.tripsite.example/");
        // A load error triggered afterwards checks that the dialog it opens is built on this
        // activity as its base context.
        assertSame(activity, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
    }

    @Test
    public void getLaLoWithoutPermissionAnswersEmptyAndAsksForIt() throws Exception {
        DalroTorActivity activity = Host.start(Host.launcher());
        DalroTorActivity.DemoJavaScriptInterface bridge = bridge(activity);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // No permission is granted in this test; only the GPS provider is switched on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The first call answers empty; while no rationale is due, its dialog's positive button
        // opens this app's details settings.
        assertEquals("", getLaLoFromPage(bridge));
        assertEquals("您拒絕過取得手機位置權限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Host.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the package manager reports that a rationale is due, the positive button is
        // expected to request the permission under RequestPermissionCode.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertEquals("", getLaLoFromPage(bridge));
        Host.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(DalroTorActivity.RequestPermissionCode, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Results for that code show a toast: a confirmation when the permission is granted and a
        // warning when it is denied.
        activity.onRequestPermissionsResult(DalroTorActivity.RequestPermissionCode, fine, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("您已同意系統取得位置資料。請重新進入此功能。", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(DalroTorActivity.RequestPermissionCode, fine, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("您拒絕系統取得位置資料，將無法取得鄰近的住宿點", ShadowToast.getTextOfLatestToast());
    }
}
