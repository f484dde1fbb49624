package tw.com.dalrotor.android.gphone.DalroTor;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpClientHelper {

    // HttpGetActivity 的 HTTP Get 用戶端；逾時由每個 HttpGet 的 params 設定。
    // 只註冊 http：httpclient 預設的 https socket factory 在 Android 平台較舊的 org.apache.http 類別上無法初始化。
    public static HttpClient getHttpClient() {
        return HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
    }
}
