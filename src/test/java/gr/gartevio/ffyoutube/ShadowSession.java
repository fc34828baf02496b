/*
 * Replaces MediaSession's platform calls so tests can read back what KeepService set. Each
 * constructed session becomes last. Each setter stores its argument, and release only sets a flag.
 */
package gr.gartevio.ffyoutube;

import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

/** Keeps what a MediaSession was told: its binder reaches no system service under Robolectric. */
@Implements(MediaSession.class)
public class ShadowSession extends ShadowMediaSession {
    /**
     * The most recently constructed session, reset only by constructing another one.
     */
    static ShadowSession last;
    String tag;
    MediaSession.Callback callback;
    MediaMetadata metadata;
    PlaybackState state;
    PendingIntent sessionActivity;
    boolean active;
    boolean released;

    /**
     * The real constructor's work is kept through super; the tag is recorded and this shadow
     * becomes last.
     */
    @Implementation @Override protected void __constructor__(Context context, String tag) {
        super.__constructor__(context, tag);
        this.tag = tag;
        last = this;
    }

    @Implementation protected void setCallback(MediaSession.Callback callback, Handler handler) { this.callback = callback; }

    @Implementation protected void setMetadata(MediaMetadata metadata) { this.metadata = metadata; }

    @Implementation protected void setPlaybackState(PlaybackState state) { this.state = state; }

    @Implementation protected void setSessionActivity(PendingIntent pi) { sessionActivity = pi; }

    @Implementation protected void setActive(boolean active) { this.active = active; }

    /**
     * Only flags the release, so tests can still read the final metadata and state.
     */
    @Implementation protected void release() { released = true; }
}
