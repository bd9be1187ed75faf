package unnamed;

import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.google.android.gms.tasks.OnFailureListener;

/**
 * Play services could not be made available (kind 0): the tracker starts without them.
 */
public final class PlayServicesFailureListener implements OnFailureListener {
    public final int kind;
    public final Activity_Main activity;

    public PlayServicesFailureListener(int kind, Activity_Main activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        DiagnosticLog.logError(5010, e);
        activity.app.tracker.initialize();
    }
}
