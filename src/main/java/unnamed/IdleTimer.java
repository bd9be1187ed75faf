package unnamed;

import android.os.CountDownTimer;

import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

/**
 * Counts down the time without user input while the screen is kept on for a book. When it runs
 * out, the activity stops keeping the screen on, so the device may sleep as usual.
 */
public final class IdleTimer extends CountDownTimer {
    /** How long the screen stays on without a touch or key: 30 minutes. */
    public static final long IDLE_MILLIS = 30L * 60L * 1000L;

    public final Activity_Main activity;

    public IdleTimer(Activity_Main activity) {
        // One tick at the end; only onFinish matters.
        super(IDLE_MILLIS, IDLE_MILLIS);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Nothing happens between the start and the end of the countdown.
    }

    @Override
    public void onFinish() {
        activity.clearKeepScreenOn();
    }
}
