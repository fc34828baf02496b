/*
 * Tests KeepService inside the app as LaunchedApp starts it. They check the foreground
 * notification, media session, wake lock and audio focus after start. Notification actions and
 * session callbacks should reach the page as video commands. Artwork is fetched from the local
 * thumbnail host, and destroy releases everything. The reported position is extrapolated from
 * elapsed time and the playback rate.
 */
package gr.gartevio.ffyoutube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

public class KeepServiceTest extends LaunchedApp {
    /**
     * The notification and the session both open the existing activity rather than a new one, as
     * shown by FLAG_ACTIVITY_SINGLE_TOP.
     */
    private static void assertOpensMainActivity(PendingIntent pi) {
        Intent i = shadowOf(pi).getSavedIntent();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }

    @Test public void startPutsUpTheNotificationAndTheSession() {
        Notification n = note();
        assertEquals("ff", n.getChannelId());
        assertEquals("Play", n.actions[0].title.toString());
        assertEquals("Pause", n.actions[1].title.toString());
        assertOpensMainActivity(n.contentIntent);
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wl.isHeld());
        assertEquals("ff:keep", shadowOf(wl).getTag());
        assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
        ShadowSession s = ShadowSession.last;
        assertEquals("FFYouTube", s.tag);
        assertTrue(s.active);
        assertOpensMainActivity(s.sessionActivity);
    }

    @Test public void notificationButtonsPlayAndPause() {
        // Replays the intent saved in the Play action's PendingIntent as if the notification
        // button were tapped. Start ids 2 and 3 follow the 1 used at launch.
        service.get().onStartCommand(shadowOf(note().actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(KeepService.wantPlay());
        // Right after Play the text is the waiting message, not the artist, because the page has
        // not yet confirmed with playing.
        assertEquals("Επαναφορά αναπαραγωγής…", noteText());
        assertTrue(lastPageCommand().contains("v.play();"));

        service.get().onStartCommand(shadowOf(note().actions[1].actionIntent).getSavedIntent(), 0, 3);
        assertFalse(KeepService.wantPlay());
        assertEquals("Σε παύση", noteText());
        assertTrue(lastPageCommand().contains("v.pause();"));
    }

    @Test public void sessionControlsReachThePage() {
        ShadowSession s = ShadowSession.last;
        s.callback.onPlay();
        assertTrue(KeepService.wantPlay());
        assertTrue(lastPageCommand().contains("v.play();"));
        s.callback.onPause();
        assertFalse(KeepService.wantPlay());
        assertTrue(lastPageCommand().contains("v.pause();"));
        s.callback.onPlay();
        // Stop behaves like Pause here: wantPlay turns false and the page receives v.pause().
        s.callback.onStop();
        assertFalse(KeepService.wantPlay());
        assertTrue(lastPageCommand().contains("v.pause();"));
        // Seeking updates the session position at once, without waiting for the page to report
        // back.
        s.callback.onSeekTo(30_000);
        assertEquals(30_000, s.state.getPosition());
        assertTrue(lastPageCommand().contains("v.currentTime=30.0;"));
    }

    /**
     * Writes a blank JPEG under the thumbnail folder, half as tall as wide, so ThumbnailHost can
     * serve it by ID and name.
     */
    private void image(String path, int width) throws Exception {
        File f = new File(thumbnails.getRoot(), path);
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, width / 2, BufferedImage.TYPE_INT_RGB), "jpg", f);
    }

    @Test public void artworkComesFromTheThumbnailHost() throws Exception {
        // Only mqdefault (32 wide) and sddefault (64 wide) exist, so an hqdefault fetch gets 404.
        // The assertions expect the 32-pixel image to be the one used.
        image("art0001/mqdefault.jpg", 32);
        image("art0001/sddefault.jpg", 64);
        page.media("Art", null, "art0001", 60_000, 0, true, 1f);
        Bitmap art = null;
        // The fetch completes asynchronously, so the loop sleeps and drains the main looper until
        // art appears or 10 seconds pass.
        for (long end = System.currentTimeMillis() + 10_000; art == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            art = ShadowSession.last.metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        }
        assertNotNull(art);
        assertEquals(32, art.getWidth());
        assertEquals(32, note().getLargeIcon().getBitmap().getWidth());

        Bitmap own = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // An artwork set directly replaces the fetched one in both the session, as the very same
        // Bitmap, and the notification icon.
        KeepService.setArtwork(own);
        assertSame(own, ShadowSession.last.metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
        assertEquals(20, note().getLargeIcon().getBitmap().getWidth());
    }

    @Test public void destroyReleasesEverythingAndLaterUpdatesReturnQuietly() {
        ShadowSession s = ShadowSession.last;
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        service.destroy();
        assertFalse(wl.isHeld());
        assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
        assertTrue(s.released);
        MediaMetadata before = s.metadata;
        // After destroy, these reports must return without throwing and leave the released
        // session's metadata untouched.
        page.media("After", "Singer", "after01", 60_000, 0, true, 1f);
        page.play();
        assertSame(before, s.metadata);
    }

    @Test public void positionMovesOnAtTheRateUpToTheDurationAndFreezesWhenPaused() {
        // Worked case: 60_000 ms at rate 1.5, then 5 s later gives 60_000 + 5_000 × 1.5 = 67_500.
        KeepService.setConfirmedPlayback(true, 1.5f, 100_000, 60_000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        KeepService.setPlaying(true);
        PlaybackState st = ShadowSession.last.state;
        assertEquals(PlaybackState.STATE_PLAYING, st.getState());
        assertEquals(67_500, st.getPosition());
        assertEquals(SystemClock.elapsedRealtime(), st.getLastPositionUpdateTime());

        // Another 60 s would reach 157_500, but the position is capped at the 100_000 duration.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        KeepService.setPlaying(true);
        assertEquals(100_000, ShadowSession.last.state.getPosition());

        // A reported rate of 0 while playing is shown as speed 1 instead.
        KeepService.setConfirmedPlayback(true, 0f, -1, 10_000);
        assertEquals(1f, ShadowSession.last.state.getPlaybackSpeed(), 0f);

        // While paused, the 5 seconds that pass add nothing, and the position stays at the
        // reported 20_000.
        KeepService.setConfirmedPlayback(false, 1f, -1, 20_000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        KeepService.setPlaying(false);
        assertEquals(PlaybackState.STATE_PAUSED, ShadowSession.last.state.getState());
        assertEquals(20_000, ShadowSession.last.state.getPosition());
    }
}
