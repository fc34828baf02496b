/*
 * Launches the app for each test roughly as the launcher would. It points the thumbnail host at a
 * fresh temporary folder and resets KeepService's static playing flag. It then builds MainActivity
 * from the launch intent and builds KeepService from the intent the activity sent. Finally it
 * fires onPageFinished by hand so PAGE_JS is evaluated. Helpers read the latest foreground
 * notification and the last script sent to the WebView, and close destroys the service and then
 * the activity.
 */
package gr.gartevio.ffyoutube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import thumbnails.ThumbnailHost;

/** The app as the launcher starts it: MainActivity, and KeepService from the intent it sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSession.class)
public abstract class LaunchedApp {
    // The thumbnail host's images; artwork fetches never leave this machine.
    @Rule public TemporaryFolder thumbnails = new TemporaryFolder();
    Application app;
    ActivityController<MainActivity> activity;
    Intent serviceIntent;
    ServiceController<KeepService> service;
    WebView web;
    /**
     * The exact Bridge object registered as FF, so tests call it directly in place of the page
     * script.
     */
    MainActivity.Bridge page;

    @Before public void launch() {
        // Must run before the service is built, since artwork fetches go through the installed
        // https handler.
        ThumbnailHost.serve(thumbnails.getRoot());
        // KeepService keeps its playback flag in static state that outlives a single test, so it
        // is reset first.
        KeepService.setPlaying(false);
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through creation to resumed, which starts the service and
        // loads HOME.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        web = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric only records the started service, so it is built from that recorded intent
        // and given start id 1.
        serviceIntent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(KeepService.class, serviceIntent).create().startCommand(0, 1);
        // The shadow WebView never loads pages, so the finished-load callback is invoked by hand
        // to inject PAGE_JS.
        shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.HOME);
        page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("FF");
    }

    @After public void close() {
        service.destroy();
        activity.destroy();
    }

    Notification note() { return shadowOf(service.get()).getLastForegroundNotification(); }

    String noteTitle() { return String.valueOf(note().extras.getCharSequence(Notification.EXTRA_TITLE)); }

    String noteText() { return String.valueOf(note().extras.getCharSequence(Notification.EXTRA_TEXT)); }

    String lastPageCommand() { return shadowOf(web).getLastEvaluatedJavascript(); }
}
