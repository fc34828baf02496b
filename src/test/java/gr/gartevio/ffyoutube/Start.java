package gr.gartevio.ffyoutube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric: launches MainActivity as the launcher does, starts KeepService
 * from the intent that MainActivity sent, and prints what the app shows. Run with
 * {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent sent = shadowOf(app).getNextStartedService();
        KeepService service = Robolectric.buildService(KeepService.class, sent).create().startCommand(0, 1).get();

        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Notification n = shadowOf(service).getLastForegroundNotification();
        System.out.println("Page: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
            + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
