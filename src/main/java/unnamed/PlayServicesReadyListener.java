/*
 * When the Play services availability task succeeds, startup continues by asking the activity to
 * handle the notification permission. The request flag captured at construction is passed through.
 */
package unnamed;

import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Play services were made available (kind 0): go on to the notification permission step.
 */
public final class PlayServicesReadyListener implements OnSuccessListener<Void> {
    public final int kind;
    public final Activity_Main activity;
    /**
     * The flag is fixed when the listener is built and is handed unchanged to
     * requestNotificationPermission.
     */
    public final boolean request;

    public PlayServicesReadyListener(int kind, Activity_Main activity, boolean request) {
        this.kind = kind;
        this.activity = activity;
        this.request = request;
    }

    @Override
    public void onSuccess(Void result) {
        activity.requestNotificationPermission(request);
    }
}
