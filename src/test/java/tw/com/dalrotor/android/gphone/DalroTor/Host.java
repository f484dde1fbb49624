package tw.com.dalrotor.android.gphone.DalroTor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Test helpers: start an activity as Android does, and answer as the site at the port that strings.xml names. */
final class Host {
    static volatile String lastQuery;
    static volatile int requests;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Starts the activity that the manifest registers for the intent, through onCreate, onStart and onResume. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no registered activity for " + intent, info);
        Class<T> type = (Class<T>) Class.forName(info.activityInfo.name);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Presses a button of the latest alert dialog and runs what that posts on the main looper. */
    static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves status and body for every path on 127.0.0.1 at the port of url_apt. */
    static HttpServer serve(int status, String body) throws IOException {
        int port = Uri.parse(app().getString(R.string.url_apt)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        requests = 0;
        server.createContext("/", exchange -> {
            requests++;
            lastQuery = exchange.getRequestURI().getRawQuery();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
