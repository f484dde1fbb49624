/*
 * Robolectric tests for HttpGetActivity, which shows a progress dialog while a request goes to
 * url_apt and then writes the answer into the Returnvalue text view. The answer arrives from
 * another thread, so answer() polls: it sleeps and idles the main looper until the dialog closes,
 * giving up after 150 rounds of 100 ms, about 15 seconds.
 */
package tw.com.dalrotor.android.gphone.DalroTor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HttpGetActivityTest {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Starts the screen and waits until its request thread has put the answer in Returnvalue. */
    private static String answer() throws Exception {
        HttpGetActivity activity = Host.start(new Intent(Host.app(), HttpGetActivity.class));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("資料載入中", shadowOf((android.app.ProgressDialog) progress).getMessage());
        // Idling the looper on each round lets the posted result and the dialog's dismissal run;
        // the loop ends early once the dialog closes.
        for (int i = 0; i < 150 && progress.isShowing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((TextView) activity.findViewById(R.id.Returnvalue)).getText().toString();
    }

    @Test
    public void showsTheRegistrationAnswer() throws Exception {
        server = Host.serve(200, "REG-42");
        assertEquals("REG-42", answer());
        // A 200 answer takes exactly one request.
        assertEquals(1, Host.requests);
    }

    @Test
    public void triesThreeTimesThenShowsEmptyAndEmptyWhenNothingAnswers() throws Exception {
        // A 500 status is expected to be retried until three requests have been made, leaving the
        // view empty; after the server stops, with nothing listening, the view is empty too.
        server = Host.serve(500, "down");
        assertEquals("", answer());
        assertEquals(3, Host.requests);
        server.stop(0);
        server = null;
        assertEquals("", answer());
    }
}
