package unnamed;

import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

/**
 * Posted to Activity_Main's root view from onCreate (kind 1): once the content view is laid out,
 * the screen areas are reported to the web views.
 */
public final class LayoutRunnable implements Runnable {
    public final int kind;
    public final Activity_Main activity;

    public LayoutRunnable(int kind, Activity_Main activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.reportAreas();
    }
}
