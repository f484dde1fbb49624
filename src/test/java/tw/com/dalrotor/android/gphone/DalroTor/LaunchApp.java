package tw.com.dalrotor.android.gphone.DalroTor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android does, from its launcher intent, under Robolectric, and prints what it shows.
 * README's start command runs it against stubs/; it asserts nothing, and its name keeps the test run from picking it up.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        DalroTorActivity activity = Host.start(Host.launcher());
        WebView web = activity.findViewById(R.id.webview);
        System.out.println("web view loaded: " + (web == null ? null : shadowOf(web).getLastLoadedUrl()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE) System.out.println("  [" + button.getText() + "]");
            }
        }
    }
}
