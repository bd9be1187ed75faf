/*
 * Runs one of two pieces of media-service work, chosen by the kind fixed at construction; the task
 * holds no other state and can be posted more than once.
 */
package unnamed;

import android.os.Bundle;
import android.widget.Toast;

import androidx.media3.session.SessionError;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;

/**
 * Main-thread work of the media service. Kind 0 tells the controllers and the user that a title
 * could not be loaded; kind 1 stops playback.
 */
public final class ServiceTask implements Runnable {
    public final NautilusMediaLibraryService service;
    public final int kind;

    public ServiceTask(NautilusMediaLibraryService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                String feedback = service.getString(R.string.auto_audio_error_offline);
                // The error reaches controllers only while a session exists; the toast below is
                // shown either way, with the same offline text.
                if (service.mediaSession != null) {
                    service.mediaSession.sendError(new SessionError(SessionError.ERROR_UNKNOWN, feedback, Bundle.EMPTY));
                }
                Toast.makeText(service.getNautilusApp(), feedback, Toast.LENGTH_LONG).show();
                return;
            }
            case 1:
                // The player is stopped first, then the milestone manager, if one was made.
                service.audioPlayer.stop();
                if (service.milestoneManager != null) {
                    service.milestoneManager.stop();
                }
                // The switch has no default, so any kind other than 0 or 1 does nothing.
                return;
        }
    }
}
