/*
 * Routes the platform back gesture to the activity's shared back handling. kind is stored, but
 * onBackInvoked never reads it, so every instance behaves the same.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

/**
 * Activity_Main's back callback from API 33 (kind 0): back goes to handleBack().
 */
public final class MainBackInvokedCallback implements OnBackInvokedCallback {
    public final int kind;
    public final Activity_Main activity;

    public MainBackInvokedCallback(int kind, Activity_Main activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        // This is the same call MainBackPressedCallback makes, so both back paths share one
        // handler.
        activity.handleBack();
    }
}
