/*
 * Tests MainActivity against the launched app. Launch should apply the WebView settings, register
 * the activity as KeepService's control, and inject PAGE_JS. Every JavascriptInterface method
 * should be called by name from PAGE_JS. Page reports are checked for how they shape the title,
 * artwork and playback state. Control methods are checked for the commands they send to the page's
 * video.
 */
package gr.gartevio.ffyoutube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import java.lang.reflect.Method;

import org.junit.Test;

public class MainActivityTest extends LaunchedApp {
    @Test public void launchLoadsTheSiteRegistersTheBridgeAndStartsTheService() {
        assertEquals("https://m.youtube.com/", shadowOf(web).getLastLoadedUrl());
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertFalse(s.getMediaPlaybackRequiresUserGesture());
        assertSame(activity.get(), KeepService.control);
        assertEquals(KeepService.class.getName(), serviceIntent.getComponent().getClassName());
        // onPageFinished was the last evaluation during launch, so PAGE_JS is the last script
        // seen.
        assertEquals(MainActivity.PAGE_JS, lastPageCommand());
        // The page script calls each bridge method by its name.
        for (Method m : MainActivity.Bridge.class.getDeclaredMethods()) {
            // Reflection finds every bridge method, so a new or renamed method fails here until
            // PAGE_JS calls it.
            if (m.isAnnotationPresent(JavascriptInterface.class)) {
                assertTrue(m.getName(), MainActivity.PAGE_JS.contains("FF." + m.getName() + "("));
            }
        }
    }

    @Test public void nowPlayingFollowsTheTitleRules() {
        // The " - YouTube" suffix is stripped from the title, and the artwork address is the
        // hqdefault image for the video ID.
        page.media("Song - YouTube", "Singer", "abcdef1", 200_000, 5_000, true, 1f);
        assertEquals("Song", noteTitle());
        assertEquals("Singer", noteText());
        MediaMetadata m = ShadowSession.last.metadata;
        assertEquals("Song", m.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(200_000, m.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals("https://i.ytimg.com/vi/abcdef1/hqdefault.jpg", m.getString(MediaMetadata.METADATA_KEY_ART_URI));

        // An empty title, the bare "YouTube" title, the short ID "abc" and a null ID each leave
        // the previous title and artwork ID in place.
        page.media("", null, "abc", 200_000, 6_000, true, 1f);
        page.media("YouTube", null, null, 200_000, 7_000, true, 1f);
        assertEquals("Song", noteTitle());
        assertEquals("abcdef1", artId(ShadowSession.last.metadata));

        // The " - YouTube Music" suffix is stripped as well.
        page.media("Track - YouTube Music", "Band", "xyz9876", 90_000, 0, true, 1f);
        assertEquals("Track", noteTitle());
        assertEquals("xyz9876", artId(ShadowSession.last.metadata));
    }

    private static String artId(MediaMetadata m) {
        return m.getString(MediaMetadata.METADATA_KEY_ART_URI).split("/")[4];
    }

    @Test public void playbackStateFollowsTheVideosEvents() {
        page.media("Clip", "Singer", "clip001", 60_000, 1_000, false, 1f);
        // play alone only records the wish to play; playback counts as confirmed only after
        // playing.
        page.play();
        assertTrue(KeepService.wantPlay());
        assertFalse(KeepService.isConfirmedPlaying());
        assertEquals("Επαναφορά αναπαραγωγής…", noteText());

        page.playing();
        assertTrue(KeepService.isConfirmedPlaying());
        assertEquals("Singer", noteText());
        assertEquals(PlaybackState.STATE_PLAYING, ShadowSession.last.state.getState());

        // A report with rate 2 carries both speed and position into the session state.
        page.media("Clip", "Singer", "clip001", 60_000, 2_000, true, 2f);
        assertEquals(2f, ShadowSession.last.state.getPlaybackSpeed(), 0f);
        assertEquals(2_000, ShadowSession.last.state.getPosition());

        page.pause();
        assertFalse(KeepService.wantPlay());
        assertFalse(KeepService.isConfirmedPlaying());
        assertEquals("Σε παύση", noteText());
        assertEquals(PlaybackState.STATE_PAUSED, ShadowSession.last.state.getState());
        // When paused, the session speed is 0 regardless of the rate last reported.
        assertEquals(0f, ShadowSession.last.state.getPlaybackSpeed(), 0f);
    }

    @Test public void controlsCommandThePagesVideo() {
        activity.get().mediaPlay();
        assertTrue(lastPageCommand().contains("v.play();"));
        activity.get().mediaPause();
        assertTrue(lastPageCommand().contains("v.pause();"));
        activity.get().mediaSeek(90_500);
        assertTrue(lastPageCommand().contains("v.currentTime=90.5;"));
        // Each command is wrapped so that it acts on the page's first video element.
        assertTrue(lastPageCommand().contains("document.querySelector('video')"));
    }
}
