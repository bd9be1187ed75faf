package unnamed;

import android.location.Location;

import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Listener for the fused last-location task of Activity_Main.requestLocation(): kind 4 takes the
 * success (a null location when none is known), kind 3 the failure.
 */
public final class LocationTaskListener implements OnSuccessListener<Location>, OnFailureListener {
    public final int kind;
    public final Activity_Main activity;

    public LocationTaskListener(int kind, Activity_Main activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onSuccess(Location location) {
        if (location != null) {
            Activity_Main.sendLocation(location, false, null);
        } else {
            Activity_Main.sendLocation(null, false, "error retrieving location");
        }
    }

    @Override
    public void onFailure(Exception e) {
        Activity_Main.sendLocation(null, false, "error retrieving location");
        DiagnosticLog.logError(5001, e);
    }
}
