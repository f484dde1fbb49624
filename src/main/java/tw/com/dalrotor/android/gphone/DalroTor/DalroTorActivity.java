/*
 * Hosts the app's main WebView and connects it to a few native features. On start it checks
 * connectivity and compares the installed version with a JSON reply from the version URL, which
 * may lead to an optional or a forced update prompt. It then sets up the WebView and loads the
 * index URL. The shared mWebViewClient shows a progress dialog for each page, clears stored login
 * keys when a logout page finishes, sends tel: links to the dialer and replaces failed pages with
 * a notice. Page JavaScript reaches the inner bridge class as orderroom to open links externally
 * or to get a latitude,longitude string, which depends on the permission dialogs and the GPS check
 * defined here.
 */
package tw.com.dalrotor.android.gphone.DalroTor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class DalroTorActivity extends AppCompatActivity implements LocationListener {
    private static final String TAG = "MainActivity";

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so both
     * places must keep the same value.
     */
    public static final int RequestPermissionCode = 1;
    String errorHtml = "";
    public ProgressDialog LoadDialog;
    Location location;
    LocationManager locationManager;
    String Holder;
    Criteria criteria;
    WebView mWebView;
    /**
     * Set when the activity is constructed; getLaLo sets it again to the same activity before
     * CheckGpsStatus uses it.
     */
    Context mContext = this;
    private SharedPreferences cookieget;
    private SharedPreferences cookieset;
    /**
     * One editor shared by getCookie and the logout branch of onPageFinished, so pending changes
     * from either are written by whichever of them commits next.
     */
    SharedPreferences.Editor cookieeditor;

    //好好玩
    private String WdomainName = "wpa.tripsite.example";
    /**
     * Preference key for the login flag: getCookie acts only while its stored value is "1", and a
     * logout page resets it to an empty string.
     */
    private String WNEhotelData="dalrotor";

    /**
     * Written by CheckGpsStatus and read straight after by getLaLo; it reflects only the GPS
     * provider, not the provider chosen for the location read.
     */
    boolean GpsStatus = false ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Activity-private preferences that hold the login flag and the id0, id1 and later cookie
        // pieces.
        cookieset = getPreferences(MODE_PRIVATE);
        cookieeditor = cookieset.edit();
        CookieSyncManager.createInstance(this);

        errorHtml = "<html><body><h1>請確認網路連線狀態！</h1></body></html>" ;
        try {
            if (!cookieset.getString(WNEhotelData, "").equals("1")) {
            }
        } catch (Exception e) {
        }

        //  ================================== 判斷網路 Start =======
        if (tools.ConnectionNetwork(mContext) == false){
            // Without a connection the version check and the WebView setup are both skipped, so no
            // page is loaded.
            return ;
        }
        //  ================================== 判斷網路 End =======

        // ================================== 判斷版本 Start =======
        String ThisVer = tools.Fun_APP_version(mContext);
        JSONObject jasonObj = tools.getJSON(mContext,getString(R.string.url_apt)+"myversion="+ ThisVer+"&mytype=2");

        // The check is skipped when the version lookup returned its failure text or when no JSON
        // came back.
        if (!ThisVer.equals("Cannot load Version!") && jasonObj != null  ) {
            try {
                // When the server's V equals the installed version, the server message M is shown
                // once as a plain notice, if it is not empty.
                if (ThisVer.equals(jasonObj.getString("V")) ) {
                    if (!jasonObj.getString("M").equals(""))
                        new AlertDialog.Builder( mContext ).setCancelable(false) .setMessage(jasonObj.getString("M")).setPositiveButton("確定",null).show();
                }
                else {
                    // Versions are compared as integers after the dots are removed, e.g. 1.2.3
                    // becomes 123 and a server V of 1.3.0 becomes 130, so a prompt follows; a
                    // newer local version falls through with no dialog.
                    if (Integer.parseInt(ThisVer.replace(".", "")) < Integer.parseInt(jasonObj.getString("V").replace(".", "")) ) {
                      // S chooses the prompt: 0 offers an optional update, shown only when M is
                      // not empty; 1 forces the update; any other value shows nothing.
                      if (jasonObj.getInt("S") == 0) {
                        //最新版本ＶＥＲ S ＝　０　忽略更新
                        if(!jasonObj.getString("M").equals("") )
                        new AlertDialog.Builder(mContext).setCancelable(false)
                           .setMessage( jasonObj.getString("VM")+"\n\n"+jasonObj.getString("M")).setPositiveButton("現在更新",
                             new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                   // Opens the store listing for this package, and the activity
                                   // keeps running under the optional prompt.
                                   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.dalrotor.android.gphone.DalroTor")));
                                }
                             }).setNegativeButton("以後更新", null).show();
                      }
                      else if(jasonObj.getInt("S") == 1){
                      // S=1 強迫更新
                          StringBuilder MsgNew = new StringBuilder();
                          // The message is VM and M joined by a blank line, or whichever one is
                          // not empty; when both are empty the dialog has no text.
                          if(!jasonObj.getString("VM").equals("") ) {
                             MsgNew.append( jasonObj.getString("VM") );
                             if(!jasonObj.getString("M").equals("")){
                                MsgNew.append( "\n\n" );
                                MsgNew.append( jasonObj.getString("M") );
                             }
                          }
                          else{
                              if(!jasonObj.getString("M").equals("")){
                                  MsgNew.append( jasonObj.getString("M") );
                              }
                          }

                       // The dialog cannot be cancelled, so the user must either go to the store
                       // or leave; both buttons call finish.
                       new AlertDialog.Builder(mContext).setCancelable(false).setMessage(MsgNew.toString())
                            .setPositiveButton("現在更新", new DialogInterface.OnClickListener() {
                              @Override
                               public void onClick(DialogInterface dialog, int which) {
                                     startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.dalrotor.android.gphone.DalroTor")));
                                     finish();
                               }
                            }).setNegativeButton("離開程式", new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 finish();
                             }
                        }).show();

                      }
                  }
              }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //============== 判斷版本 END ===================


        mWebView = findViewById(R.id.webview);
        WebSettings wbs = mWebView.getSettings();
        wbs.setDomStorageEnabled(true);
        // JavaScript and DOM storage must stay enabled for the page scripts and the orderroom
        // bridge to work.
        wbs.setJavaScriptEnabled(true);
        // Page scripts call the bridge's annotated methods through the global name orderroom.
        mWebView.addJavascriptInterface(new DemoJavaScriptInterface(),"orderroom");
        wbs.setBuiltInZoomControls(true);
        wbs.setSupportZoom(true);
        wbs.setUseWideViewPort(true);
        mWebView.setVerticalScrollBarEnabled(false);
       mWebView.setHorizontalScrollBarEnabled(false);

        // mWebViewClient, not MyWebViewClient, handles this view's page events.
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient() {
        });

        //網址
        mWebView.loadUrl(getString(R.string.url_index));

        // Mixed content is allowed only from Lollipop on, where this setting exists, and it is
        // applied after loadUrl has already been called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the whole app process once the activity is destroyed, so nothing else in the
        // process keeps running afterwards.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Cancels a dialog left by an earlier page so that loading(0) does not stack a second
            // one; a redirect starts a new page before the old one finishes.
            if (LoadDialog != null && LoadDialog.isShowing()) {
                LoadDialog.cancel();
            }
            loading(0);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            try {
                // A logout is detected by _logout in either the view's current URL or the finished
                // URL, both in lower case; the try absorbs a null URL.
                if(mWebView.getUrl().toLowerCase().indexOf("_logout") > -1  || url.toLowerCase().indexOf("_logout") > -1){
                    cookieeditor.putString(WNEhotelData, "");
                    cookieeditor.putString("id0", "");
                    cookieeditor.putString("id1", "");
                    cookieeditor.putString("id2", "");
                    cookieeditor.putString("id3", "");
                    cookieeditor.putString("id4", "");
                    cookieeditor.commit();
                    // clear() only records the removal of every key on this shared editor; it
                    // takes effect at that editor's next commit, such as the one in getCookie.
                    cookieeditor.clear();
                }
            }catch (Exception e) {
            }
            // Closes the dialog that onPageStarted opened.
            loading(1);

        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel: links open the dialer, http and https links load in this same view, and any
            // other scheme is dropped because true is always returned.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            tools.ConnectionNetwork(mContext);
            // Replaces the failed page with an inline notice, then shows a dialog that cannot be
            // cancelled and whose only button exits the app.
            view.loadData("<center>你的網路，好像出問題了！<br>請試著退出此頁再重新登入！<br>造成不便請見諒～<br></center>", "text/html; charset=utf-8", "UTF-8");

            AlertDialog.Builder mybox = new AlertDialog.Builder(mContext);
            mybox.setCancelable(false);
            mybox.setTitle("網路發生錯誤嗎?");
            mybox.setMessage("你的網路，好像出問題了！\r\n請試著退出此頁再重新登入！\n造成不便請見諒～");
            mybox.setNegativeButton("離開", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                    finish();
                }
            });
            mybox.show();

        }
    };

    /**
     * 0 creates and shows a new progress dialog that cannot be cancelled; any other value cancels
     * the current one, which must exist from an earlier call with 0.
     */
    public void loading(int number) {
        if (number == 0) {
            LoadDialog = new ProgressDialog(this);
            LoadDialog.setMessage("載入中...請稍候~");
            LoadDialog.setCancelable(false);
            LoadDialog.show();
        } else {
            LoadDialog.cancel();
        }
    }

    //按下虛擬鍵
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press first refreshes the stored cookie pieces through getCookie, whatever the
        // key.
        getCookie(WdomainName ,WNEhotelData);

        // Only the first event of a back press is handled here; repeats and other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            boolean handled = true;
            if (mWebView.canGoBack()) {
                // On the index page, in any of its three URL forms, back asks whether to exit
                // instead of navigating. The lowercased current URL is compared with url_index as
                // written, so a match needs that resource in lower case.
                if ((mWebView.getUrl().toLowerCase().equals(getString(R.string.url_index)+"/default.aspx")) ||
                    (mWebView.getUrl().toLowerCase().equals(getString(R.string.url_index))) ||
                    (mWebView.getUrl().toLowerCase().equals(getString(R.string.url_index)+"/"))

                        ) {

                    AlertDialog.Builder mybox = new AlertDialog.Builder(mContext);
                    mybox.setCancelable(false);
                    mybox.setTitle("是否離開?");
                    mybox.setPositiveButton("否,我想再使用", null);
                    mybox.setNegativeButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                            finish();
                        }
                    });
                    mybox.show();
                } else {
                    // Elsewhere, back moves through the WebView history; when there is no history,
                    // handled stays true and the key is consumed with no action.
                    mWebView.goBack();
                    handled = false;
                }
            }
            event.startTracking();
            return handled;
        } else {
           return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * An alternative client that loads every URL in the same view, refreshes the cookie pieces
     * after each page and resends form posts without asking.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("url===", url);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            getCookie(WdomainName, WNEhotelData);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            resend.sendToTarget();
        }
    }


    /**
     * Annotated methods run on a WebView background thread when page script calls
     * orderroom.name(...), which is why UI work here is posted with runOnUiThread.
     */
    final class DemoJavaScriptInterface {
        @JavascriptInterface
        public void getAccount(String account) {
            Log.i("showlog=", "showlog=" + account);
        }
        @JavascriptInterface
        public void goUrlBrowser(String url) {
            // goUrlBrowser and goUrl behave the same way: the URL opens in whichever app handles a
            // browsable view of it.
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goUrl(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        }


        /**
         * Returns "latitude,longitude" from the last known fix, e.g. 25.0 and 121.5 give
         * "25.0,121.5". It returns an empty string when GPS is off, permission is missing, or no
         * provider or no fix is available.
         */
        @JavascriptInterface
        public String getLaLo() {
            String LaLo = "";
            // The permission dialogs are only posted to the UI thread and this call does not wait
            // for them, so the checks below still see the state from before the user answers.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EnableRuntimePermission();
                }
            });
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            criteria = new Criteria();
            // With enabledOnly set to false a disabled provider may be picked; GPS is checked
            // separately just below.
            Holder = locationManager.getBestProvider(criteria, false);
            mContext = DalroTorActivity.this;
            CheckGpsStatus();
            if( GpsStatus ){
                if (Holder != null) {
                    if (ActivityCompat.checkSelfPermission(DalroTorActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(DalroTorActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Only a cached fix is read and no updates are requested, so a device with
                        // no recent fix gives an empty string.
                        location = locationManager.getLastKnownLocation(Holder);
                        if (location != null) {
                            LaLo = location.getLatitude() + "," + location.getLongitude();
                        }
                  }
                  else{ return "" ;  } //若無權限申請，回傳空值
                }
            }
            else{
                // With GPS off the result ends up empty: reading the null location throws, and the
                // catch sets LaLo to an empty string.
                location = null;
                try {
                    LaLo = location.getLatitude() + "," + location.getLongitude();


                } catch (Exception e) {
                    e.printStackTrace();
                    LaLo="";
                }
            }
            return LaLo;
        }
    }

    /**
     * While the flag under Valuescookie is "1", it reads the cookie string for DomainName, drops
     * session cookies, writes the string back for the domain and then stores its pieces.
     */
    public String getCookie(String DomainName, String Valuescookie ) {
        if (cookieset.getString(Valuescookie, "").equals("1")) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            String cookietest = cookieManager.getCookie(DomainName);
            cookieManager.removeSessionCookie();
            cookieManager.setCookie(DomainName, cookietest);
            CookieSyncManager.getInstance().sync();

            try {
                if (cookietest != null) {
                    String cookieedtest = cookietest;
                    // Takes the second ;-separated cookie and splits it on =, storing each part up
                    // to its first & as id0, id1 and so on; for "a=1; uid=42&x=y" this stores "
                    // uid", "42" and "y". A string with no ; throws, and the method returns an
                    // empty string.
                    cookietest = cookietest.split(";")[1];
                    String[] cookieParts = cookietest.split("=");
                    cookieeditor.putString(Valuescookie, "1");
                    for (int i = 0; i < cookieParts.length; i++) {
                        cookieeditor.putString("id" + i, cookieParts[i].split("&")[0]);
                    }
                    cookieeditor.commit();
                    // Returns the full cookie string, not the extracted pieces.
                    return cookieedtest ;
                } else {
                    return "";
                }

            } catch (Exception e) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * From Android M on, when fine location is not granted, it shows one of two dialogs; on older
     * versions it does nothing.
     */
    public void EnableRuntimePermission() {
        //要求APP取得GPS定位資訊
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(DalroTorActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The rationale check is true after a plain denial, so that dialog asks for the
                // permission again. It is false both before any request and after "don't ask
                // again", and then the other dialog sends the user to this app's settings page.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(DalroTorActivity.this );
                    alertDialog.setCancelable(false)
                            .setTitle("您拒絕過取得手機位置權限")
                            .setMessage("\n如果您再次拒絕取得手機位置權限並＂勾選 不要再詢問我 ＂ ，下次欲使用地圖相關功能，則需要到：\n\n設定＞應用程式＞台灣好好玩＞權限＞開啟位置權限。")
                            .setPositiveButton("好，我知道了！",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, RequestPermissionCode);
                                            }
                                        }
                                    });

                    AlertDialog alert11 = alertDialog.create();
                    alert11.show();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                    alertDialog.setTitle("您拒絕過取得手機位置權限")
                            .setMessage("\n如果您欲使用地圖相關功能，則需要到：\n\n設定＞應用程式＞台灣好好玩＞應用程式資訊：權限＞開啟位置權限。")
                            .setCancelable(false)
                            .setPositiveButton("開啟權限", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent appIntent ;
                                    // Opens this package's app details screen, where the location
                                    // permission can be turned on by hand.
                                    appIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.fromParts( "package" ,getPackageName(), null));
                                    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(appIntent);
                                }
                            }).setNegativeButton("關閉", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert11 = alertDialog.create();
                    alert11.show();

                }
            }
        }
    };

    public void CheckGpsStatus(){
        locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
        // Stores only whether the GPS provider is enabled, in the shared GpsStatus field.
        GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    }

    /**
     * The LocationListener callbacks stay empty because getLaLo reads positions on demand.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RequestPermissionCode:
                // An empty result array is treated as a denial. Either toast asks the user to try
                // again, because the getLaLo call that raised the dialog has already returned.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "您已同意系統取得位置資料。請重新進入此功能。", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "您拒絕系統取得位置資料，將無法取得鄰近的住宿點", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }


}
