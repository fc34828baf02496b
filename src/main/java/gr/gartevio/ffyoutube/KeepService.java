/*
 * Keeps a foreground media-playback service alive so playback can continue with the screen off,
 * holding a partial wake lock, audio focus and a MediaSession. Outside code reports player state
 * through the static setters, which write shared static fields; pushState then publishes a
 * PlaybackState, applyMetadata publishes metadata, and showNote rebuilds the ongoing notification.
 * Transport commands from the session or the notification's Play/Pause intents go through
 * command(), which updates the same fields and forwards to the registered Control. Static calls
 * made before onCreate or after onDestroy only update fields, because the session and the self
 * reference are null then.
 */
package gr.gartevio.ffyoutube;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class KeepService extends Service {
    /**
     * Commands leave the service through this interface; SeekControl adds seeking, which onSeekTo
     * forwards only when the registered control implements it.
     */
    public interface Control { void mediaPause(); void mediaPlay(); }
    public interface SeekControl extends Control { void mediaSeek(long positionMs); }
    /**
     * Registered by outside code; command() updates state but forwards nothing while this is null.
     */
    public static volatile Control control;
    /**
     * wantPlay is the requested state, while confirmedPlaying is what the player last reported;
     * the notification text distinguishes the two.
     */
    public static volatile boolean wantPlay;
    public static volatile boolean confirmedPlaying;

    /**
     * Set in onCreate and cleared in onDestroy, so static setters refresh the notification only
     * while an instance exists; ms is static so those setters can publish to the session.
     */
    private static KeepService self;
    private static MediaSession ms;

    private static String metaTitle = "YT Re FF";
    private static String metaArtist = "YT Re FF";
    private static String metaVideoId = "";
    /**
     * -1 means unknown: only positive durations replace it, and it is left out of metadata while
     * not positive.
     */
    private static long metaDuration = -1L;
    /**
     * metaPosition is the position observed at elapsed-realtime metaPosAt; currentPosition
     * extrapolates forward from this pair.
     */
    private static long metaPosition = 0L;
    private static long metaPosAt = 0L;
    /**
     * 0 while paused; every check treats rates at or below 0.01 as stopped.
     */
    private static volatile float metaRate = 0f;
    private static Bitmap metaArt = null;

    private PowerManager.WakeLock wl;
    private AudioManager audio;
    private AudioFocusRequest focusReq;
    private boolean channelReady;
    private static volatile long lastConfirmAt = 0L;

    public static boolean wantPlay() { return wantPlay; }

    /**
     * Both the flag and the rate must agree, matching the test pushState uses to choose
     * STATE_PLAYING.
     */
    public static boolean isConfirmedPlaying() { return confirmedPlaying && metaRate > 0.01f; }

    /**
     * Requesting play does not mark playback as confirmed, so the session keeps showing paused
     * until a confirmation arrives; requesting pause clears confirmation at once and re-anchors
     * the stored position to now.
     */
    public static void setPlaying(boolean p) {
        try {
            wantPlay = p;
            if (!p) {
                confirmedPlaying = false;
                metaRate = 0f;
                metaPosition = currentPositionFrozen();
                metaPosAt = SystemClock.elapsedRealtime();
            }
            pushState();
            KeepService s = self;
            if (s != null) s.showNote();
        } catch (Throwable e) {}
    }

    /**
     * Negative position or non-positive duration mean "keep the old value". Rate is normalised:
     * playing with rate 0 becomes 1, and not playing with rate 1.5 becomes 0.
     */
    public static void setConfirmedPlayback(boolean playing, float rate, long durationMs, long positionMs) {
        try {
            if (durationMs > 0) metaDuration = durationMs;
            if (positionMs >= 0) {
                metaPosition = positionMs;
                metaPosAt = SystemClock.elapsedRealtime();
            }
            if (playing && rate < 0.01f) rate = 1f;
            if (!playing) rate = 0f;
            metaRate = rate;
            confirmedPlaying = playing && rate > 0.01f;
            if (confirmedPlaying) lastConfirmAt = SystemClock.elapsedRealtime();
            pushState();
            KeepService s = self;
            if (s != null) s.showNote();
        } catch (Throwable e) {}
    }

    /**
     * No new position is supplied, so the anchor time is moved to now and extrapolation restarts
     * from the stored position; an existing rate such as 1.5 is kept, otherwise 1 is used.
     */
    public static void confirmPlayStarted() {
        try {
            wantPlay = true;
            confirmedPlaying = true;
            metaRate = metaRate > 0.01f ? metaRate : 1f;
            lastConfirmAt = SystemClock.elapsedRealtime();
            metaPosAt = SystemClock.elapsedRealtime();
            pushState();
            KeepService s = self;
            if (s != null) s.showNote();
        } catch (Throwable e) {}
    }

    /**
     * Only non-empty values overwrite stored metadata, so partial updates keep earlier fields. The
     * playing flag does not feed into any state here.
     */
    public static void updateMedia(String title, String artist, String videoId,
                                   long durationMs, long positionMs, boolean playing) {
        try {
            if (title != null && title.trim().length() > 0) {
                String clean = title.trim();
                // Strips the page suffix, e.g. "Song - YouTube" becomes "Song"; 10 and 16 are the
                // lengths of the two suffixes.
                if (clean.endsWith(" - YouTube")) clean = clean.substring(0, clean.length()-10).trim();
                if (clean.endsWith(" - YouTube Music")) clean = clean.substring(0, clean.length()-16).trim();
                // A title that cleans down to nothing, "YouTube" in any case, or "FF" is rejected
                // and the previous title stays.
                if (!clean.isEmpty() && !clean.equalsIgnoreCase("YouTube") && !clean.equals("FF")) {
                    metaTitle = clean;
                }
            }
            if (artist != null && artist.trim().length() > 0) {
                String clean = artist.trim();
                if (!clean.equals("FF")) metaArtist = clean;
            } else {
                if (metaArtist == null || metaArtist.isEmpty() || metaArtist.equals("FF")) {
                    metaArtist = "YT Re FF";
                }
            }
            // The length check runs on the untrimmed id; ids shorter than six characters are
            // ignored, and thumbnail loading uses the same six-character test.
            if (videoId != null && videoId.length() >= 6) {
                metaVideoId = videoId.trim();
            }
            if (durationMs > 0) metaDuration = durationMs;
            if (positionMs >= 0) {
                metaPosition = positionMs;
                metaPosAt = SystemClock.elapsedRealtime();
            }
            applyMetadata();
            pushState();
            KeepService s = self;
            if (s != null) {
                s.showNote();
                // Fetch the thumbnail only for a new video that isn't already loading
                if (metaVideoId.length() >= 6
                        && !metaVideoId.equals(lastArtId)
                        && !metaVideoId.equals(artLoadingFor)) {
                    s.loadArtwork(metaVideoId);
                }
            }
        } catch (Throwable e) {}
    }

    /**
     * The previous bitmap is recycled before replacement unless it is the same object, so a caller
     * may pass the current artwork again without losing it.
     */
    public static void setArtwork(Bitmap bmp) {
        if (bmp == null) return;
        try {
            if (metaArt != null && metaArt != bmp && !metaArt.isRecycled()) {
                try { metaArt.recycle(); } catch (Exception ignored) {}
            }
            metaArt = bmp;
            applyMetadata();
            KeepService s = self;
            if (s != null) s.showNote();
        } catch (Throwable e) {}
    }

    /**
     * Rebuilds the whole metadata from the static fields on every call, so each field must already
     * hold its latest value; it does nothing until onCreate has created the session.
     */
    private static void applyMetadata() {
        if (ms == null) return;
        try {
            MediaMetadata.Builder mb = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, metaTitle)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, metaArtist)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, metaTitle)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, metaArtist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "YT Re FF");
            if (metaDuration > 0) mb.putLong(MediaMetadata.METADATA_KEY_DURATION, metaDuration);
            // The thumbnail URI is derived from the video id, so clients that load art themselves
            // can show it before a bitmap has been fetched.
            if (metaVideoId.length() >= 6) {
                String art = "https://i.ytimg.com/vi/" + metaVideoId + "/hqdefault.jpg";
                mb.putString(MediaMetadata.METADATA_KEY_ART_URI, art)
                  .putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, art)
                  .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, art);
            }
            // A recycled bitmap cannot be drawn, so it is left out rather than handed to the
            // session.
            if (metaArt != null && !metaArt.isRecycled()) {
                mb.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, metaArt)
                  .putBitmap(MediaMetadata.METADATA_KEY_ART, metaArt)
                  .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, metaArt);
            }
            ms.setMetadata(mb.build());
        } catch (Throwable e) {}
    }

    private static long currentPositionFrozen() { return Math.max(0, metaPosition); }

    // While playing, extrapolate the position from the last known one and the playback rate
    private static long currentPosition() {
        if (!confirmedPlaying || metaRate <= 0.01f || metaPosAt <= 0) return currentPositionFrozen();
        long dt = SystemClock.elapsedRealtime() - metaPosAt;
        long pos = metaPosition + (long) ((double) dt * metaRate);
        if (metaDuration > 0 && pos > metaDuration) pos = metaDuration;
        return Math.max(0, pos);
    }

    /**
     * The state is stamped with the current elapsed time and carries the rate as speed, so session
     * clients can advance the position themselves while playing; a paused state has speed 0.
     */
    private static void pushState() {
        if (ms == null) return;
        try {
            long pos = currentPosition();
            boolean playing = confirmedPlaying && metaRate > 0.01f;
            int state = playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            float speed = playing ? metaRate : 0f;
            ms.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                    | PlaybackState.ACTION_SEEK_TO)
                .setState(state, pos, speed, SystemClock.elapsedRealtime())
                .build());
        } catch (Throwable e) {}
    }

    /**
     * Foreground is entered first, before session setup, so the service is promoted quickly even
     * if the rest of onCreate fails.
     */
    @Override public void onCreate() {
        super.onCreate();
        self = this;
        try { ensureChannel(); startForegroundQuick("YT Re FF", "Ξεκινά…"); }
        catch (Throwable e) {}

        try {
            audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
            ms = new MediaSession(this, "FFYouTube");
            ms.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // Local playback with media attributes; the same attributes are used for the
            // audio-focus request below.
            ms.setPlaybackToLocal(attrs);
            Intent si = new Intent(this, MainActivity.class);
            si.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 3 keeps this PendingIntent separate from the notification's codes 11 to
            // 13.
            ms.setSessionActivity(PendingIntent.getActivity(this, 3, si,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            ms.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { command(true); }
                @Override public void onPause() { command(false); }
                // Stop is handled as pause; the service itself is not stopped.
                @Override public void onStop() { command(false); }
                // The anchor is updated before forwarding, so the session shows the new position
                // even when no SeekControl is registered.
                @Override public void onSeekTo(long pos) {
                    try {
                        metaPosition = Math.max(0, pos);
                        metaPosAt = SystemClock.elapsedRealtime();
                        pushState();
                        Control c = control;
                        if (c instanceof SeekControl) ((SeekControl) c).mediaSeek(pos);
                    } catch (Throwable e) {}
                }
            });
            ms.setActive(true);
            applyMetadata();
            pushState();
            grabFocus(attrs);
        } catch (Throwable e) { Log.e("FFYouTube", "KeepService.onCreate", e); }
    }

    /**
     * Channel creation happens once per instance; a failure leaves channelReady false so the next
     * call retries.
     */
    private void ensureChannel() {
        if (channelReady) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel("ff", "YT Re FF", NotificationManager.IMPORTANCE_LOW);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
            channelReady = true;
        } catch (Throwable e) {}
    }

    /**
     * The request is built once and reused, so onDestroy abandons the same object that was
     * requested; focus-change events are ignored.
     */
    private void grabFocus(AudioAttributes attrs) {
        try {
            if (audio == null) return;
            if (focusReq == null) {
                focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusChange -> {})
                    .build();
            }
            audio.requestAudioFocus(focusReq);
        } catch (Throwable e) {}
    }

    /**
     * lastArtId is the video whose thumbnail is loaded and artLoadingFor the one being fetched;
     * updateMedia starts a fetch only when the id matches neither.
     */
    private static volatile String lastArtId = "";
    private static String artLoadingFor = "";

    /**
     * Shared by session callbacks and notification intents; state is updated and published before
     * the Control is called, so the notification reflects the command even if forwarding fails.
     */
    private void command(final boolean play) {
        try {
            wantPlay = play;
            if (!play) {
                confirmedPlaying = false;
                metaRate = 0f;
                metaPosition = currentPositionFrozen();
                metaPosAt = SystemClock.elapsedRealtime();
            }
            pushState();
            showNote();
            Control c = control;
            if (c == null) return;
            if (play) c.mediaPlay(); else c.mediaPause();
        } catch (Throwable e) {}
    }

    /**
     * A background thread tries three thumbnail sizes in order; a response code of 400 or higher,
     * an exception, or a bitmap 8 px wide or narrower moves on to the next size.
     */
    private void loadArtwork(final String vid) {
        artLoadingFor = vid;
        new Thread(() -> {
            Bitmap bmp = null;
            try {
                String[] urls = {
                    "https://i.ytimg.com/vi/" + vid + "/hqdefault.jpg",
                    "https://i.ytimg.com/vi/" + vid + "/mqdefault.jpg",
                    "https://i.ytimg.com/vi/" + vid + "/sddefault.jpg"
                };
                for (String u : urls) {
                    HttpURLConnection c = null;
                    try {
                        c = (HttpURLConnection) new URL(u).openConnection();
                        c.setConnectTimeout(6000); c.setReadTimeout(8000);
                        c.setInstanceFollowRedirects(true);
                        c.connect();
                        if (c.getResponseCode() < 400) {
                            try (InputStream is = c.getInputStream()) {
                                bmp = BitmapFactory.decodeStream(is);
                            }
                            if (bmp != null && bmp.getWidth() > 8) break;
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (c != null) c.disconnect();
                    }
                }
            } catch (Exception e) {}
            // Results arriving after the service was destroyed are dropped.
            if (KeepService.self == null) return;
            if (bmp != null && vid.equals(metaVideoId)) {
                final Bitmap fbmp = bmp;
                // The bitmap is applied on the main thread, and the video id is checked again
                // there because it may change between posting and running.
                new Handler(getMainLooper()).post(() -> {
                    try {
                        if (!vid.equals(metaVideoId)) return;
                        if (metaArt != null && metaArt != fbmp && !metaArt.isRecycled()) {
                            try { metaArt.recycle(); } catch (Exception ignored) {}
                        }
                        metaArt = fbmp;
                        lastArtId = vid;
                        artLoadingFor = "";
                        applyMetadata();
                        showNote();
                    } catch (Throwable e) {}
                });
            } else if (vid.equals(artLoadingFor)) {
                artLoadingFor = "";
            }
        }).start();
    }

    /**
     * Foreground is re-entered on every start. Notification actions arrive here as "play" or
     * "pause" intents; any other start only refreshes the notification.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            ensureChannel();
            startForegroundQuick(
                metaTitle != null && !metaTitle.isEmpty() ? metaTitle : "YT Re FF",
                noteText());
        } catch (Throwable e) { Log.e("FFYouTube", "KeepService.startForeground", e); }

        try {
            if (intent != null && "play".equals(intent.getAction())) command(true);
            else if (intent != null && "pause".equals(intent.getAction())) command(false);
            else showNote();

            // A new lock is created only when none is held; it is not reference-counted, so one
            // release frees it, and the timeout is 8 hours (28,800,000 ms).
            if (wl == null || !wl.isHeld()) {
                wl = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ff:keep");
                wl.setReferenceCounted(false);
                wl.acquire(8 * 60 * 60 * 1000L);
            }
        } catch (Throwable e) { Log.e("FFYouTube", "KeepService.onStartCommand", e); return START_STICKY; }

        // Focus is re-requested on each start; this step is skipped when the block above returned
        // early.
        try { if (audio != null) grabFocus(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
            .build()); } catch (Throwable e) {}
        return START_STICKY;
    }

    /**
     * Three cases: confirmed playback shows the artist (or a fixed playing text), a requested but
     * unconfirmed play shows a restoring message, and anything else shows paused.
     */
    private static String noteText() {
        if (confirmedPlaying && metaRate > 0.01f) {
            return (metaArtist != null && !metaArtist.isEmpty())
                ? metaArtist : "Παίζει · οθόνη κλειστή";
        }
        if (wantPlay) return "Επαναφορά αναπαραγωγής…";
        return "Σε παύση";
    }

    /**
     * A minimal notification without actions, used at creation, at each start and as the fallback
     * when showNote fails; id 1 is shared with showNote, so each call replaces the same
     * notification.
     */
    private void startForegroundQuick(String title, String text) {
        try {
            ensureChannel();
            Notification.Builder nb = new Notification.Builder(this, "ff")
                .setContentTitle(title != null ? title : "YT Re FF")
                .setContentText(text != null ? text : "YT Re FF")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT);
            if (ms != null) {
                try {
                    nb.setStyle(new Notification.MediaStyle()
                        .setMediaSession(ms.getSessionToken())
                        .setShowActionsInCompactView(0, 1));
                } catch (Throwable e) {}
            }
            Notification n = nb.build();
            // From Android Q the media-playback foreground type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(1, n);
        } catch (Throwable e) { Log.e("FFYouTube", "startForegroundQuick", e); }
    }

    /**
     * Rebuilds the full notification and reposts it through startForeground with id 1, which
     * updates the existing notification and keeps the service in the foreground.
     */
    private void showNote() {
        try {
            ensureChannel();
            // The Play and Pause actions send intents back to this service, where onStartCommand
            // routes them to command().
            PendingIntent pPlay = PendingIntent.getService(this, 11,
                new Intent(this, KeepService.class).setAction("play"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pPause = PendingIntent.getService(this, 12,
                new Intent(this, KeepService.class).setAction("pause"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent open = PendingIntent.getActivity(this, 13,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            String title = (metaTitle != null && !metaTitle.isEmpty()) ? metaTitle : "YT Re FF";
            String text = noteText();

            Notification.Builder b = new Notification.Builder(this, "ff")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setContentIntent(open)
                .addAction(new Notification.Action(android.R.drawable.ic_media_play, "Play", pPlay))
                .addAction(new Notification.Action(android.R.drawable.ic_media_pause, "Pause", pPause));

            if (metaArt != null && !metaArt.isRecycled()) {
                try { b.setLargeIcon(metaArt); } catch (Exception e) {}
            }
            if (ms != null) {
                // Compact-view indices 0 and 1 are the Play and Pause actions added above, in that
                // order.
                try { b.setStyle(new Notification.MediaStyle()
                        .setMediaSession(ms.getSessionToken())
                        .setShowActionsInCompactView(0, 1)); } catch (Throwable e) {}
            }

            Notification n = b.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(1, n);
        } catch (Throwable e) {
            Log.e("FFYouTube", "showNote", e);
            // Falls back to the simpler notification so the service stays in the foreground even
            // when the full build fails.
            try { startForegroundQuick("YT Re FF", "Παίζει"); } catch (Throwable e2) {}
        }
    }

    @Override public void onDestroy() {
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Throwable e) {}
        try { if (audio != null && focusReq != null) audio.abandonAudioFocusRequest(focusReq); } catch (Throwable e) {}
        // ms is nulled so that later static calls skip session updates instead of using a released
        // session.
        try { if (ms != null) { ms.setActive(false); ms.release(); ms = null; } } catch (Throwable e) {}
        self = null;
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service works only when started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
