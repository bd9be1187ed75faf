package unnamed;

import androidx.lifecycle.Observer;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;

import org.json.JSONObject;

/**
 * Kind 2: the media service's handler for "audioproxy:*" messages from the web views. The bus
 * delivers on the bridge's thread; the player is used on the main thread, so the work is posted
 * there.
 * - "audioproxy:ready": the bifocal view takes audio messages; it is sent the player state.
 * - "audioproxy:play": {path, ms} plays that part file of the open book from ms; without a path it
 *   resumes.
 * - "audioproxy:pause", "audioproxy:stop": pause, stop.
 * - "audioproxy:seek": {ms} seeks in the current part.
 * - "audioproxy:configure": {rate} sets the playback speed; {sleepAtPosition} sets the sleep timer
 *   at that whole-title position, null clears it.
 */
public final class EventHandler implements Observer<AudioProxyMessage> {
    public final NautilusMediaLibraryService service;
    public final int kind;

    public EventHandler(NautilusMediaLibraryService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void onChanged(AudioProxyMessage message) {
        final JSONObject json = message.json;
        service.getMainHandler().post(() -> handle(json));
    }

    private void handle(JSONObject json) {
        NautilusMediaPlayer player = service.audioPlayer;
        switch (json.optString("name")) {
            case "audioproxy:ready":
                NautilusApp.instance.bifocalReady = true;
                service.reportPlayerState();
                return;
            case "audioproxy:play":
                if (json.has("path")) {
                    NautilusApp.instance.playRequested = true;
                    service.handleSeek(json.optString("path"), json.optLong("ms", 0L), OpenSource.BIFOCAL);
                } else {
                    service.handleResume();
                }
                return;
            case "audioproxy:pause":
                service.handlePause();
                return;
            case "audioproxy:stop":
                service.handleStop();
                return;
            case "audioproxy:seek":
                player.seekTo(json.optLong("ms", 0L));
                return;
            case "audioproxy:configure":
                if (json.has("rate")) {
                    player.requestedSpeed = (float) json.optDouble("rate", 1d);
                    player.adjustPlaybackSpeed(false);
                }
                if (json.has("sleepAtPosition")) {
                    player.setSleepTimer(json.optLong("sleepAtPosition", 0L));
                }
                return;
            default:
                DiagnosticLog.log(5, 0, "MEDIA-SERVICE", "audioproxy message not handled: " + json.optString("name"));
        }
    }
}
