/*
 * Shows the page whose address comes in the launching intent's "myUrl" extra inside an in-app
 * WebView with JavaScript and zoom turned on. Links followed from that page open in the same
 * WebView, and the button closes the activity.
 */
package tw.com.dalrotor.android.gphone.DalroTor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class guide_webview extends Activity {

	WebView webview;
	Button cancel;
	Context mContext = this;
	String myurl = "";
	
	@Override
 	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_webview);
		getWindow().setSoftInputMode(
				android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		webview = findViewById(R.id.webView1);
		cancel = findViewById(R.id.button1);
		Bundle bundle = this.getIntent().getExtras();
		// The launching intent must carry extras holding "myUrl". getExtras() gives null when it
		// has none, and that string goes to loadUrl unchanged.
		myurl = bundle.getString("myUrl");
		// 啟用支援javascript
		WebSettings webSettings = webview.getSettings(); // 保證在 loadUrl 之前
		webSettings.setJavaScriptEnabled(true);
		// 100 means the page first shows at 100 percent scale.
		webview.setInitialScale(100);
		// 允許縮放
		webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
		// 指定要連結的網頁
		webview.loadUrl(myurl);
		// WebView所要處理的事件
		webview.setWebViewClient(new WebViewClient() {
			// 按下超連結不會開啟外部瀏覽器
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning true tells WebView that the app handled the link itself, so the
				// loadUrl call above keeps it in this view.
				return true;
			}

		});
		
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
