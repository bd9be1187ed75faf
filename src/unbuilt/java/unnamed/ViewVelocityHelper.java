package unnamed;

import android.view.View;

public abstract class ViewVelocityHelper {
    /**
     * Never lets a LinkageError escape; on such a runtime the velocity is simply not set.
     */
    public static void setFrameContentVelocitySafely(View view, float f) {
        try {
            view.setFrameContentVelocity(f);
        } catch (LinkageError e) {
            // Ignored where the platform does not provide this method.
        }
    }
}
