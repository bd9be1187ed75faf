/*
 * Routes androidx back dispatch to the activity's shared back handling. kind is stored, but no
 * method here reads it.
 */
package unnamed;

import androidx.activity.OnBackPressedCallback;

import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

/**
 * Activity_Main's back callback (kind 1): back goes to handleBack().
 */
public final class MainBackPressedCallback extends OnBackPressedCallback {
    public final Activity_Main activity;
    public final int kind;

    public MainBackPressedCallback(Activity_Main activity, int kind) {
        // Passing true registers the callback as enabled, so it gets back presses as soon as it is
        // added.
        super(true);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        activity.handleBack();
    }
}
