package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * The Play Store activity that opens market:// links, or null when the Play Store is not there.
 */
public final class StoreUtils {
    public static final String PLAY_STORE_PACKAGE = "com.android.vending";

    public static ResolveInfo findMarketActivity(PackageManager packageManager) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details"));
        for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
            if (info.activityInfo != null && PLAY_STORE_PACKAGE.equals(info.activityInfo.packageName)) {
                return info;
            }
        }
        return null;
    }
}
