/*
 * Hosts the site in a WebView and wires it both ways to KeepService. onCreate installs the FF
 * bridge and a client that injects PAGE_JS after each load, registers the activity as
 * KeepService.control, starts the foreground service, and only then loads HOME. Page events arrive
 * on Bridge methods, which forward to KeepService's static methods. KeepService's controls come
 * back through mediaPlay, mediaPause and mediaSeek, which post a script to the UI thread. The
 * static control field is the shared link, and onDestroy clears it only while it still points at
 * this activity.
 */
package gr.gartevio.ffyoutube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The mobile site in a full-screen WebView. A page script reports the video's state through the
 * "FF" bridge to KeepService, and KeepService's controls come back here as commands to the page.
 */
public class MainActivity extends Activity implements KeepService.SeekControl {
    /**
     * The tests compare this against the URL the WebView loaded.
     */
    static final String HOME = "https://m.youtube.com/";

    // Injected after each page load. Media events don't bubble, so they are caught on document in
    // the capture phase. Time updates are passed on at most once a second.
    static final String PAGE_JS = "(function(){"
        + "if(window.__ff)return;window.__ff=1;var last=0;"
        + "function vid(){try{return new URL(location.href).searchParams.get('v');}catch(e){return null;}}"
        + "function report(v){var m=navigator.mediaSession&&navigator.mediaSession.metadata;"
        + "FF.media(document.title,m&&m.artist?m.artist:null,vid(),"
        + "isFinite(v.duration)?Math.round(v.duration*1000):-1,Math.round(v.currentTime*1000),"
        + "!v.paused,v.playbackRate);}"
        + "function on(t,f){document.addEventListener(t,function(e){"
        + "if(e.target instanceof HTMLMediaElement)f(e.target);},true);}"
        + "on('play',function(){FF.play();});"
        + "on('playing',function(){FF.playing();});"
        + "on('pause',function(){FF.pause();});"
        + "['loadedmetadata','durationchange','ratechange','seeked'].forEach(function(t){on(t,report);});"
        + "on('timeupdate',function(v){var n=Date.now();if(n-last>=1000){last=n;report(v);}});"
        + "})();";

    private WebView web;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets v.play() sent from the notification or session start the video without a touch on
        // the page.
        s.setMediaPlaybackRequiresUserGesture(false);
        // The name must match the FF calls in PAGE_JS, so renaming either side breaks every
        // report.
        web.addJavascriptInterface(new Bridge(), "FF");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // This runs on every finished load; the window.__ff guard keeps a document that is
                // reported finished twice from getting duplicate listeners.
                view.evaluateJavascript(PAGE_JS, null);
            }
        });
        setContentView(web);
        // Set before the service starts, so the control is in place before any command can arrive.
        KeepService.control = this;
        startForegroundService(new Intent(this, KeepService.class));
        web.loadUrl(HOME);
    }

    @Override protected void onDestroy() {
        // The check keeps a newer MainActivity's registration from being wiped when an older
        // instance is destroyed.
        if (KeepService.control == this) KeepService.control = null;
        super.onDestroy();
    }

    /**
     * JavascriptInterface and service calls may come off the UI thread, so evaluation is posted to
     * it. The command sees the page's first video as v and is skipped when no video exists.
     */
    private void page(final String js) {
        runOnUiThread(() -> web.evaluateJavascript(
            "(function(v){if(v){" + js + "}})(document.querySelector('video'));", null));
    }

    @Override public void mediaPlay() { page("v.play();"); }

    @Override public void mediaPause() { page("v.pause();"); }

    /**
     * Milliseconds become fractional seconds, so 90_500 yields "v.currentTime=90.5;" and 30_000
     * yields "v.currentTime=30.0;".
     */
    @Override public void mediaSeek(long positionMs) { page("v.currentTime=" + positionMs / 1000.0 + ";"); }

    /** What the page script calls as window.FF. */
    static class Bridge {
        @JavascriptInterface public void play() { KeepService.setPlaying(true); }

        @JavascriptInterface public void playing() { KeepService.confirmPlayStarted(); }

        @JavascriptInterface public void pause() { KeepService.setPlaying(false); }

        /**
         * durationMs is -1 when the page's duration is not finite, and positionMs is rounded from
         * currentTime.
         */
        @JavascriptInterface public void media(String title, String artist, String videoId,
                                               long durationMs, long positionMs, boolean playing, float rate) {
            // Metadata is updated before the confirmed playback state, so both reflect the same
            // report.
            KeepService.updateMedia(title, artist, videoId, durationMs, positionMs, playing);
            KeepService.setConfirmedPlayback(playing, rate, durationMs, positionMs);
        }
    }
}
