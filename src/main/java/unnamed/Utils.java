package unnamed;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.view.accessibility.AccessibilityManager;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.util.ArrayList;

public final class Utils {
    private Utils() {
    }

    /**
     * Ids ("package/class") of the enabled accessibility services.
     */
    public static ArrayList<String> getAccessibilityServices() {
        ArrayList<String> services = new ArrayList<>();
        AccessibilityManager manager = (AccessibilityManager) NautilusApp.instance.getSystemService(Context.ACCESSIBILITY_SERVICE);
        for (AccessibilityServiceInfo info : manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            services.add(info.getId());
        }
        return services;
    }

    /**
     * The display state the reported view areas depend on: orientation and screen size. The activity
     * compares it across a stop and the next resume.
     */
    public static String stateKey() {
        Configuration configuration = NautilusApp.instance.getResources().getConfiguration();
        return configuration.orientation + ":" + configuration.screenWidthDp + "x" + configuration.screenHeightDp;
    }

    /**
     * Whether the system may hold the app back in the background, for the log.
     */
    public static String backgroundSetting() {
        NautilusApp app = NautilusApp.instance;
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        String setting = "battery optimized: " + !powerManager.isIgnoringBatteryOptimizations(app.getPackageName());
        if (Build.VERSION.SDK_INT >= 28) {
            ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            setting += ", background restricted: " + activityManager.isBackgroundRestricted();
        }
        return setting;
    }
}
