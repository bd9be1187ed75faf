/*
 * Tracks whether the device is connected to a car by querying a car-connection content provider
 * for its CarConnectionState column, and calls the listener when that state flips. The constructor
 * queues a first task on a background executor. refreshCarState keeps the last reading in
 * connected and compares each new reading against it.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CarConnectionMonitor {
    public static final Uri CAR_CONNECTION_URI = Uri.parse("content://androidx.car.app.connection");

    public final Context context;
    public final ConnectionListener listener;
    public final Executor executor;
    public final CarStateObserver stateObserver;
    public final AtomicBoolean connected;
    /**
     * While true, readings are still stored but the listener is not called.
     */
    public final AtomicBoolean dispatched;

    public CarConnectionMonitor(Context context, ConnectionListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.executor = ExecutorsProvider.backgroundExecutor();
        this.stateObserver = new CarStateObserver(0, this);
        this.connected = new AtomicBoolean();
        this.dispatched = new AtomicBoolean();
        executor.execute(new CarStateTask(this, 1));
    }

    public final void refreshCarState() {
        boolean wasConnected = this.connected.get();
        boolean isNowConnected = false;
        try (Cursor cursor =
                     this.context
                             .getContentResolver()
                             .query(
                                     CAR_CONNECTION_URI,
                                     new String[]{"CarConnectionState"},
                                     null,
                                     null,
                                     null)) {
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex("CarConnectionState");
                // Only the first row is read; a null or empty cursor, a missing column or a failed
                // query all count as disconnected, and any non-zero value counts as connected.
                if (columnIndex != -1 && cursor.moveToNext()) {
                    int stateValue = cursor.getInt(columnIndex);
                    isNowConnected = stateValue != 0;
                }
            }
        } catch (Exception ignored) {
            // Query failed; treated as not connected
        }
        this.connected.set(isNowConnected);
        // Fires only on a change, such as false to true, never on repeated equal readings.
        if (wasConnected != isNowConnected && !this.dispatched.get()) {
            this.listener.run();
        }
    }
}
