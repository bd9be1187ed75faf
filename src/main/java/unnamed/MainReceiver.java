/*
 * Handles the activity's two broadcasts by kind. Kind 0 looks up the finished download in
 * DownloadManager and toasts its title, and any other kind resends the platform traits. A failure
 * in either branch is logged instead of escaping from onReceive.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

/**
 * Activity_Main's receivers while it is started: kind 0 for DOWNLOAD_COMPLETE (a finished
 * download is announced with the "done" toast), kind 1 for POWER_SAVE_MODE_CHANGED (the
 * platform traits are sent again).
 */
public final class MainReceiver extends BroadcastReceiver {
    public final Activity_Main activity;
    public final int kind;

    public MainReceiver(Activity_Main activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (kind == 0) {
                // The id falls back to -1 when the intent carries no download id.
                final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                final Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
                try {
                    // An empty cursor means no row matched the id, and then no toast is shown.
                    if (cursor.moveToFirst()) {
                        activity.app.showDoneToast(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)));
                    }
                } finally {
                    // The cursor is closed in finally, so it is released even when reading the
                    // title column throws.
                    cursor.close();
                }
            } else {
                activity.sendPlatformTraits();
            }
        } catch (Throwable ex) {
            // Catching Throwable means a missing download service, a missing title column or a
            // failure in sendPlatformTraits is logged under code 5003 instead of crashing
            // broadcast delivery.
            DiagnosticLog.logError(5003, ex);
        }
    }
}
