package unnamed;

import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

/**
 * Keeps the display cutout's safe insets (px) in the four NautilusApp ints that
 * Activity_Main.reportAreas() subtracts from the root view for the immersive area, then reports
 * the areas again. Set from API 28, where DisplayCutout exists.
 */
public final class MainInsetsListener implements View.OnApplyWindowInsetsListener {
    public final Activity_Main activity;

    public MainInsetsListener(Activity_Main activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        final NautilusApp app = activity.app;
        final DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout != null) {
            app.safeInsetLeft = cutout.getSafeInsetLeft();
            app.safeInsetTop = cutout.getSafeInsetTop();
            app.safeInsetRight = cutout.getSafeInsetRight();
            app.safeInsetBottom = cutout.getSafeInsetBottom();
        } else {
            app.safeInsetLeft = 0;
            app.safeInsetTop = 0;
            app.safeInsetRight = 0;
            app.safeInsetBottom = 0;
        }
        activity.reportAreas();
        return view.onApplyWindowInsets(insets);
    }
}
