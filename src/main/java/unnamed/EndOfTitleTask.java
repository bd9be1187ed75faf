package unnamed;

/**
 * Player work posted by NautilusMediaPlayer and PlaybackListener: kind 0 follows an error, 1 starts,
 * 2 pauses, 3 stops, 5 follows the end of the title.
 */
public final class EndOfTitleTask implements Runnable {
    public final NautilusMediaPlayer player;
    public final int kind;

    public EndOfTitleTask(NautilusMediaPlayer player, int kind) {
        this.player = player;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                NautilusMediaPlayer.startNow(player);
                return;
            case 2:
                NautilusMediaPlayer.pauseNow(player);
                return;
            case 3:
                NautilusMediaPlayer.stopNow(player);
                return;
            case 0:
                // After an error: the bifocal view hears of it.
                player.libraryService.reportAudioProxy("error");
                return;
            case 5:
                // The title played to its end (playback was stopped first): the milestones stop
                // and the bifocal view hears of it.
                if (player.libraryService.milestoneManager != null) {
                    player.libraryService.milestoneManager.stop();
                }
                player.libraryService.reportAudioProxy("ended");
                return;
        }
    }
}
