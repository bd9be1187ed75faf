package unnamed;

import com.brivavan.mobile.android.nautilus.NautilusApp;

/**
 * Kind 1: applies the player wrapper's requested speed, keeps it as the rate preference of the
 * open book's kind, shows it in the now-playing metadata and, if asked, resumes.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final NautilusMediaPlayer player;
    public final boolean resume;

    public DispatchTask(int kind, NautilusMediaPlayer player, boolean resume) {
        this.kind = kind;
        this.player = player;
        this.resume = resume;
    }

    @Override
    public void run() {
        player.setPlaybackSpeed(player.requestedSpeed);
        BookSession currentOpenbook = NautilusApp.instance.currentOpenbook;
        AppPrefs.init(NautilusApp.instance);
        AppPrefs.prefs.edit().putFloat(currentOpenbook != null && !currentOpenbook.isAudiobook() ? "rateReadalong" : "rate", player.requestedSpeed).apply();
        player.libraryService.updateNowPlayingMetadata(true);
        if (resume) {
            player.play();
        }
    }
}
