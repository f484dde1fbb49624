/*
 * Fetches the text at the url_RegAndroidCode resource and shows it in a TextView. onCreate shows a
 * blocking progress dialog and starts a background thread that runs runnable. runnable calls
 * doGetWithRetry and passes the result to handler in a Bundle under "value". The handler is built
 * while the activity is constructed on the main thread, so handleMessage sets the text there. On
 * any failure the result stays empty and an empty string is shown.
 */
package tw.com.dalrotor.android.gphone.DalroTor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpGetActivity extends Activity {
    private static final String TAG = "HttpGetActivity";
    private TextView Returnvalue ;
    private ProgressDialog progress ;
    Handler handler = new Handler(){

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // get the message
            Bundle data = msg.getData();
            String jsondata = data.getString("value");
            Returnvalue.setText(jsondata);

        }
    };
    // Create runnable for posting

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            String result = "";

            try {
                // If every attempt fails, the exception is only logged and result stays empty.
                result = doGetWithRetry( getString(R.string.url_RegAndroidCode) );
            } catch (Exception e) {
                Log.e(TAG, "不幸的事發生了" + e.toString());
            }

            Message msg = new Message();
            // use Bundle to save the information
            Bundle data = new Bundle();
            data.putString("value", result);
            msg.setData(data);
            handler.sendMessage(msg);
            progress.dismiss();
        }
    };
    public void onCreate(Bundle paramBundle){
        super.onCreate(paramBundle);
        setContentView(R.layout.httpgetlaytout);
        Returnvalue = findViewById(R.id.Returnvalue);
        progress = ProgressDialog.show(this,"說明","資料載入中",true);
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * 執行 HTTP Get 要求，如果發生例外，會自動重試，最多嘗試三次；
     * Get 後續的處理，就得看 HTTP Response 了
     */
    private String doGetWithRetry(String url) throws Exception {
        // Example: when attempts 1 and 2 fail, each is logged and retried; when attempt 3 fails,
        // its exception is rethrown. A success on any attempt returns at once.
        final int MAX_ATTEMPTS = 3;
        int attempts = 0;
        // 重試迴圈
        while (attempts++ < MAX_ATTEMPTS)
        {
            try {
                return doGet(url);
            }
            catch (IOException e) {
                Log.e(TAG, attempts + ".網路發生錯誤 - " + e.getMessage());
                if (attempts >= MAX_ATTEMPTS) {
                    Log.e(TAG, "重試失敗");
                    throw e;
                }
            }
            catch (Exception e) {
                Log.e(TAG, attempts + ".發生未知的錯誤 - " + e.getMessage());
                if (attempts >= MAX_ATTEMPTS) {
                    Log.e(TAG, "重試失敗");
                    throw e;
                }
            }
        }

        // impossible to reach this statement
        return null;
    }

    /**
     * 執行 HTTP Get 要求；
     * Get 後續的處理，就得看 HTTP Response 了
     */
    private String doGet(String url) throws IOException {
        try {
            HttpClient httpClient = HttpClientHelper.getHttpClient();

            // BasicResponseHandler returns the body as a string and throws HttpResponseException,
            // an IOException, for status 300 or higher, so those replies are retried too.
            HttpGet httpGet = new HttpGet(url);

        // Set connection and socket timeout
        HttpParams timeoutParams = httpGet.getParams();
        // Waits up to 1 second for a pooled connection, 5 seconds to connect and 10 seconds
        // between incoming data, all in milliseconds.
        ConnManagerParams.setTimeout(timeoutParams, 1000L);
        HttpConnectionParams.setConnectionTimeout(timeoutParams, 5000);
        HttpConnectionParams.setSoTimeout(timeoutParams, 10000);

        // Get Response
        return  httpClient.execute(httpGet, new BasicResponseHandler());
        }
        catch (Throwable e)
        {
            throw e;
        }
    }
}
