/*
 * Hosts two stacked web view fragments, the client view and the bifocal view, and turns platform
 * events into JSON messages for the web client, either posted on the message bus or sent through
 * ClientBridge. Most decisions read shared state from the NautilusApp singleton's clientBridge:
 * viewState picks which holder is visible, and immersive, orientation, bookFormat and tintPayload
 * drive the system bars, the screen orientation and the keep-screen-on idle timer. onStart
 * subscribes bus observers, restores the view for the current viewState, reapplies window settings
 * and registers two broadcast receivers; onStop undoes the subscriptions and registrations. Launch
 * and new intents are routed by handleIntent into navigation or client messages. Screen areas,
 * location, notification permission, Play Services status and back navigation are also reported or
 * handled here.
 */
package com.brivavan.mobile.android.nautilus.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.window.OnBackInvokedDispatcher;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentManager;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.audio.MilestoneManager;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import kotlinx.coroutines.sync.Mutex;

import unnamed.BaseActivity;
import unnamed.BusSubscription;
import unnamed.ClientBridge;
import unnamed.ClientMessage;
import unnamed.DiagnosticLog;
import unnamed.EventMessage;
import unnamed.IdleTimer;
import unnamed.LayoutRunnable;
import unnamed.LocationTaskListener;
import unnamed.MainBackInvokedCallback;
import unnamed.MainBackPressedCallback;
import unnamed.MainBusObserver;
import unnamed.MainInsetsListener;
import unnamed.MainReceiver;
import unnamed.MessageBus;
import unnamed.NavMessage;
import unnamed.PlayServicesFailureListener;
import unnamed.PlayServicesReadyListener;
import unnamed.Tracker;
import unnamed.AuthFragment;
import unnamed.Utils;

public class Activity_Main extends BaseActivity {

    /**
     * Used as a resource id of 0 for the pop animations in setCustomAnimations, which means no
     * animation, and as the selector and log argument elsewhere.
     */
    public static final int ZERO = 0x00;

    public Fragment_WebView bifocalWebViewFragment;

    /**
     * Set from the intent's EXTRA_REFERRER in handleIntent; it keeps the last non-null value
     * across intents.
     */
    public String       referrer              = null;
    public AuthFragment authFragment          = null;
    public View         rootView              = null;
    public View         measurementView       = null;

    public IdleTimer    idleTimer = null;

    public Mutex extension = null;

    public Fragment_WebView webViewFragment;
    public View             bifocalHolder;
    public View             clientHolder;
    /**
     * Holds Utils.stateKey() as it was at onStop; onResume compares the current key with it to
     * decide whether the areas must be reported again.
     */
    public String           savedState    = "";

    public BusSubscription dataListener;
    public BusSubscription collectionListener;

    public final NautilusApp app = NautilusApp.instance;

    /**
     * Both receivers are registered in onStart and unregistered in onStop; the second constructor
     * argument selects their behavior and is the only difference between them.
     */
    public final MainReceiver downloadReceiver = new MainReceiver(this, 0);

    public final MainReceiver powerSaveReceiver = new MainReceiver(this, 1);

    /**
     * Null arguments become JSONObject.NULL, so the "install" and "session" keys are always
     * present, holding either a string or JSON null. Any failure is logged and not rethrown.
     */
    public static void sendReferrer(String install, String session) {
        try {

            final JSONObject urls = new JSONObject();
            urls.put("install", (install == null) ? JSONObject.NULL : install);
            urls.put("session", (session == null) ? JSONObject.NULL : session);

            final JSONObject message = new JSONObject();
            message.put("name",  "platform:referrer");
            message.put("dest",  "client");
            message.put("urls",  urls);

            final ClientMessage command = new ClientMessage(message);
            MessageBus.instance.post(command);

        } catch (Throwable ex) {
            DiagnosticLog.logError(5017, ex);
        }
    }

    /**
     * Builds exactly one of three shapes. When denied is true the message asks for authorization
     * and the location is ignored. Otherwise a non-null location gives latitude and longitude, and
     * a null location gives a failure text.
     */
    public static void sendLocation(Location location, boolean denied, String error) {

        try {

            final JSONObject message = new JSONObject();
            message.accumulate("name",  "geolocation:coordinates");
            message.accumulate("dest",  "client");

            if (denied) {
                message.accumulate("authorization", "required");
            } else if (location != null) {
                message.accumulate("latitude",  location.getLatitude());
                message.accumulate("longitude", location.getLongitude());
            } else {
                message.accumulate("failure",   error);
            }

            ClientMessage command = new ClientMessage(message);
            MessageBus.instance.post(command);

        } catch (Throwable ex) {
            DiagnosticLog.logError(5002, ex);
        }
    }

    /**
     * Reports three rectangles in dp, keyed "screenArea", "safeArea" and "immersiveArea", to both
     * the "client" and "bifocal" destinations. The safe area is the measurementView's bounds, so
     * it follows however the layout insets that view.
     */
    public final void reportAreas() {

        try {

            if (rootView != null) {

                final HashMap<String, Rect> areasByScope = new HashMap<>();

                final Rect screenArea = new Rect();
                rootView.getDrawingRect(screenArea);
                // toDp rounds each edge up. For example, at density 2.625 a right edge of 1080 px
                // gives ceil(411.43) = 412 dp.
                final Rect screenAreaInDp = new Rect(toDp(screenArea.left), toDp(screenArea.top), toDp(screenArea.right), toDp(screenArea.bottom));
                areasByScope.put("screenArea", screenAreaInDp);

                final Rect safeAreaInDp = new Rect(toDp(measurementView.getLeft()), toDp(measurementView.getTop()), toDp(measurementView.getRight()), toDp(measurementView.getBottom()));
                areasByScope.put("safeArea", safeAreaInDp);

                final NautilusApp app = NautilusApp.instance;
                // Left and top come straight from app.safeInsetLeft and app.safeInsetTop. Right
                // and bottom subtract app.safeInsetRight and app.safeInsetBottom from the root
                // view's right edge and height. The result is converted to dp like the other two
                // areas.
                final Rect immersiveArea = new Rect(toDp(app.safeInsetLeft), toDp(app.safeInsetTop), toDp(rootView.getRight() - app.safeInsetRight), toDp(rootView.getHeight() - app.safeInsetBottom));

                // In multi-window mode the immersive area is clamped vertically into the safe
                // area. For example, an immersive top of 0 dp with a safe top of 24 dp becomes 24
                // dp.
                if (isInMultiWindowMode()) {
                    if (immersiveArea.top < safeAreaInDp.top) {
                        immersiveArea.top = safeAreaInDp.top;
                    }
                    if (immersiveArea.bottom > safeAreaInDp.bottom) {
                        immersiveArea.bottom = safeAreaInDp.bottom;
                    }
                }

                areasByScope.put("immersiveArea", immersiveArea);

                NautilusApp.instance.clientBridge.postAreas(this, "client", areasByScope);

                NautilusApp.instance.clientBridge.postAreas(this, "bifocal", areasByScope);

                // In viewState 2 the player state is pushed again so that it follows the new
                // areas.
                if (app.clientBridge.viewState == 2) {
                    app.mediaService.reportPlayerState();
                }
            }

        } catch (Throwable error) {
            DiagnosticLog.logError(5007, error);
        }
    }

    /**
     * Does nothing for a null style or when the CLIENT_VIEW_FITS_SYSTEM_WINDOWS resource is true.
     * A bar whose "tint" is "dark" gets the light-appearance flag cleared. A missing "top" or
     * "bottom" object falls back to the root "tint", so {"tint":"dark"} alone clears the flag for
     * both bars.
     */
    public final void applyStatusBarStyle(final JSONObject style) {

        if (style != null && !getResources().getBoolean(R.bool.CLIENT_VIEW_FITS_SYSTEM_WINDOWS)) {

            final Window window = getWindow();

            boolean defaultTintDark = style.optString("tint").equals("dark");
            boolean topTintDark;

            try {
                if (style.has("top")) {
                    topTintDark = style.getJSONObject("top").optString("tint").equals("dark");
                } else {
                    topTintDark = defaultTintDark;
                }
            } catch (final JSONException ignored) {
                topTintDark = defaultTintDark;
            }

            // API 30 and later use the insets controller. The else branch sets the older
            // systemUiVisibility flags, where the navigation bar flag exists only from API 26.
            if (Build.VERSION.SDK_INT > 29) {

                final View decorView = window.getDecorView();
                final WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);

                controller.setAppearanceLightStatusBars(!topTintDark);
                JSONObject bottom = style.optJSONObject("bottom");
                // optJSONObject returns null for a missing or non-object "bottom", so both cases
                // fall back to defaultTintDark.
                controller.setAppearanceLightNavigationBars(!(bottom != null ? bottom.optString("tint").equals("dark") : defaultTintDark));

                // From API 35 the bars are always transparent (edge to edge); only the navigation
                // bar's contrast scrim is turned off rather than the colors set here.
                if (Build.VERSION.SDK_INT > 34) {

                    window.setNavigationBarContrastEnforced(false);

                } else {

                    window.setNavigationBarColor(Color.TRANSPARENT);
                    window.setStatusBarColor(Color.TRANSPARENT);
                }

            } else {

                final View decorView = window.getDecorView();
                // The current flags are read first and only the light-bar bits are changed, so any
                // other system UI flags already on the decor view are kept.
                int systemUiVisibility = decorView.getSystemUiVisibility();
                window.setStatusBarColor(Color.TRANSPARENT);

                if (topTintDark) {
                    systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(systemUiVisibility);

                if (Build.VERSION.SDK_INT >= 26) {

                    boolean bottomTintDark = defaultTintDark;

                    try {
                        if (style.has("bottom")) {
                            bottomTintDark = style.getJSONObject("bottom").optString("tint").equals("dark");
                        }
                    } catch (final JSONException ignored) {
                    }

                    window.setNavigationBarColor(Color.TRANSPARENT);
                    if (bottomTintDark) {
                        systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    } else {
                        systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    }
                    decorView.setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }

    /**
     * Hides the system bars only in viewState 2 with immersive set and outside multi-window mode;
     * bars hidden this way come back briefly on a swipe. Immersive in multi-window mode changes
     * nothing, and every other case shows the bars.
     */
    public final void applySystemUiFlags() {

        if (NautilusApp.instance.clientBridge.viewState == 2) {

            if (NautilusApp.instance.clientBridge.immersive) {
                if (!isInMultiWindowMode()) {
                    // Skipped on API 35 and later. There, edge-to-edge is applied through
                    // the platform itself (target SDK 35).
                    if (Build.VERSION.SDK_INT < 35) {
                        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
                    }
                    final Window window = getWindow();
                    final View view = rootView;
                    final WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, view);
                    controller.hide(WindowInsetsCompat.Type.systemBars());
                    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                setupSystemBars();
            }

        } else {
            setupSystemBars();
        }
    }

    /**
     * In multi-window mode the orientation is left to the user and the bridge's requested
     * orientation is not applied.
     */
    public final void applyOrientation() {

        if (isInMultiWindowMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(NautilusApp.instance.clientBridge.orientation);
        }
    }

    /**
     * Called on every touch-up and key-up, so each interaction cancels the running countdown and
     * starts a new one; at most one IdleTimer is held at a time. rootView is looked up lazily, so
     * it also works before onCreate has stored it.
     */
    public final void startIdleTimer() {

        final boolean hasSleepPrevention = NautilusApp.instance.clientBridge.bookFormat;
        final int viewState = NautilusApp.instance.clientBridge.viewState;

        if (hasSleepPrevention) {

            // The screen is kept on, and the idle countdown runs, only when bookFormat is set and
            // the mode is 2.
            if (viewState == 2) {

                if (rootView == null) {
                    rootView = findViewById(R.id.layout);
                }
                rootView.setKeepScreenOn(true);

                if (idleTimer != null) {
                    idleTimer.cancel();
                }
                idleTimer = new IdleTimer(this);
                idleTimer.start();
            }
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the finger-up action restarts the timer. The event is always passed on to the
        // normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            startIdleTimer();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * executePendingTransactions runs the show transaction at once, so the fragment is shown
     * before the visibility change is logged.
     */
    public final void showAuthFragment() {

        if (!isFinishing() && !isDestroyed()) {
            if (authFragment != null) {

                final FragmentManager fm = getSupportFragmentManager();

                fm.beginTransaction().setCustomAnimations(R.animator.slide_up, R.animator.slide_down, ZERO, ZERO)
                    .show(authFragment).commit();

                fm.executePendingTransactions();

                webViewFragment.logVisibilityChange(true);
            }
        }
    }

    /**
     * The holders are made INVISIBLE and not GONE, so the hidden web view keeps its layout size
     * while the other one is shown. Leaving the bifocal view also drops keep-screen-on and the
     * idle timer.
     */
    public final void showClientView() {

        try {

            if (!isFinishing() && !isDestroyed()) {

                bifocalHolder.setVisibility(View.INVISIBLE);
                clientHolder.setVisibility(View.VISIBLE);

                clearKeepScreenOn();

                webViewFragment.logVisibilityChange(true);
                bifocalWebViewFragment.logVisibilityChange(false);
            }

        } catch (Throwable ex) {
            DiagnosticLog.logError(5006, ex);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final NautilusApp app = NautilusApp.instance;
        // Both web views are invalidated so that they redraw for the new configuration.
        // Orientation is then reapplied, since multi-window mode may have changed, and the areas
        // are reported for the new size.
        if (app.clientWebView != null) app.clientWebView.invalidate();
        if (app.bifocalWebView != null) app.bifocalWebView.invalidate();

        applyOrientation();
        reportAreas();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // From API 33 a callback is also registered with the platform back dispatcher.
        if (Build.VERSION.SDK_INT >= 33) {

            final OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            final MainBackInvokedCallback onBackInvokedCallback = new MainBackInvokedCallback(0, this);
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);

        }

        // Registers the back callback with the dispatcher on every platform: without
        // enableOnBackInvokedCallback, back reaches the app only through onBackPressed.
        final MainBackPressedCallback onBackPressedCallback  = new MainBackPressedCallback(this, 1);
        getOnBackPressedDispatcher().addCallback(onBackPressedCallback);

        if (Build.VERSION.SDK_INT >= 28) {
            // 2 is the "never" display cutout mode and 1 is "short edges". When the resource says
            // the client view fits the system windows, the content is kept out of the cutout;
            // otherwise it may extend into it.
            getWindow().getAttributes().layoutInDisplayCutoutMode = getResources().getBoolean(R.bool.CLIENT_VIEW_FITS_SYSTEM_WINDOWS) ? 2 : 1;
        }

        rootView = findViewById(R.id.layout);
        bifocalHolder = findViewById(R.id.bifocalHolder);
        clientHolder = findViewById(R.id.clientHolder);
        measurementView = findViewById(R.id.measurementView);

        webViewFragment = (Fragment_WebView) getSupportFragmentManager().findFragmentById(R.id.fragment_webview);
        // Either fragment may be missing from the layout, so prepare() is called only on the ones
        // that were found.
        if (webViewFragment != null) webViewFragment.prepare();

        bifocalWebViewFragment = (Fragment_WebView) getSupportFragmentManager().findFragmentById(R.id.fragment_webview_bifocal);
        if (bifocalWebViewFragment != null) bifocalWebViewFragment.prepare();

        // After a recreate the auth fragment is restored by its "fragAuth" tag. On a fresh start
        // it stays null until it is created elsewhere.
        if (savedInstanceState != null) {
            authFragment = (AuthFragment) getSupportFragmentManager().findFragmentByTag("fragAuth");
        }

        if (Build.VERSION.SDK_INT >= 28) {
            rootView.setOnApplyWindowInsetsListener(new MainInsetsListener(this));
        }

        // The posted runnable runs after the view is attached and laid out.
        rootView.post(new LayoutRunnable(1, this));
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            startIdleTimer();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The launch intent is handled only on a fresh creation, so a recreated activity does not
        // act on the same intent twice. Later intents arrive through onNewIntent.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
        switch (requestCode) {

            // If the location permission was granted the location is requested; otherwise the
            // client gets an "authorization denied" failure.
            case 2782: {
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                } else {
                    sendLocation(null, false, "authorization denied");
                }
                return;
            }

            // 2783 is the request code used by requestNotificationPermission. Whatever the user
            // chose, the tracker is initialized with the rationale flag cleared.
            case 2783: {
                final Tracker tracker = app.tracker;
                tracker.showRationale = Boolean.FALSE;
                tracker.initialize();
                return;
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        final String currentState = Utils.stateKey();

        // The areas are sent again when the bridge marks them changed, or when the state key
        // differs from the one saved at onStop.
        boolean reportAreas = app.clientBridge.areasChanged;

        if (!reportAreas) {
            reportAreas = !(currentState.equals(savedState));
        }

        if (reportAreas) {
            reportAreas();
        }

        // A session still active on resume means no callback arrived, so the client is told the
        // OAuth flow was canceled. An OAuth callback intent reaches onNewIntent before onResume
        // and clears the flag first, which suppresses this notice.
        cancelOauth(true);
        app.updateNetworkState(false);

        if (app.isMediaServiceBound()) app.mediaService.reportPlayerState();
    }

    @Override
    public final void onStart() {
        super.onStart();

        dataListener = MessageBus.subscribe(EventMessage.class, new MainBusObserver(this, ZERO));
        collectionListener = MessageBus.subscribe(NavMessage.class, new MainBusObserver(this, 1));

        app.clientStarted = true;

        // Shifted by one so that the cases map as follows: viewState 1 cancels the auth flow when
        // no auth fragment exists, viewState 2 shows the bifocal view, and viewState 3 shows the
        // client view and then the auth fragment if there is one. Any other value only gets the
        // window setup below.
        switch(app.clientBridge.viewState - 1) {
            case 0: {
                if (authFragment == null) {
                    AuthFragment.cancel();
                }
                break;
            }
            case 1: {
                showBifocalView();
                break;
            }
            case 2: {
                showClientView();
                if (!isFinishing() && !isDestroyed() && authFragment != null) {
                    showAuthFragment();
                }
                break;
            }
        }

        applyOrientation();

        applySystemUiFlags();

        startIdleTimer();

        applyStatusBarStyle(app.clientBridge.tintPayload);

        // The receivers are not exported. They are registered here and unregistered in onStop, so
        // they are active only while the activity is started.
        final IntentFilter downloadFilter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        ContextCompat.registerReceiver(this, downloadReceiver, downloadFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        final IntentFilter powerSaveFilter = new IntentFilter("android.os.action.POWER_SAVE_MODE_CHANGED");
        ContextCompat.registerReceiver(this, powerSaveReceiver, powerSaveFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public final void onStop() {

        // Saved before anything else changes, so onResume can tell whether the state moved while
        // the activity was stopped.
        savedState = Utils.stateKey();
        app.clientStarted = false;

        clearKeepScreenOn();

        // Detaches the observers from the subscriptions so that bus messages are not handled while
        // the activity is stopped; onStart creates new subscriptions.
        if (dataListener != null) dataListener.setObserver(null);
        if (collectionListener != null) collectionListener.setObserver(null);

        // Only the view that is visible in the current viewState logs that it became hidden.
        switch (app.clientBridge.viewState - 1) {

            case 1: {
                bifocalWebViewFragment.logVisibilityChange(false);
                break;
            }

            case 2: {
                webViewFragment.logVisibilityChange(false);
                break;
            }
        }

        // unregisterReceiver throws if the receiver is not registered, so each call is wrapped and
        // its failure ignored.
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Throwable ignore) {
        }

        try {
            unregisterReceiver(powerSaveReceiver);
        } catch (Throwable ignore) {
        }

        super.onStop();
    }

    /**
     * Leaves early once the activity is finishing or destroyed. Showing the bifocal view starts
     * the idle timer, which keeps the screen on when bookFormat is set and viewState is 2. The
     * diagnostic title log and the milestone update have their own try blocks, so a failure in one
     * does not stop the other.
     */
    public final void showBifocalView() {

        try {

            if (isFinishing() || isDestroyed()) {
                return;
            }

            bifocalHolder.setVisibility(View.VISIBLE);
            clientHolder.setVisibility(View.INVISIBLE);

            startIdleTimer();

            webViewFragment.logVisibilityChange(false);
            bifocalWebViewFragment.logVisibilityChange(true);

            try {

                if (app.currentOpenbook != null) {

                    String logTitle = "";
                    if (app.currentOpenbook.hasBackgroundSetting()) {
                        logTitle = " bg setting: " + Utils.backgroundSetting() + ";";
                    }

                    final TitleMetadata metadata = app.currentTitle;
                    // "n/a" stands in for the sample flag and the open path when no current title
                    // is set.
                    final String isSample = ((metadata == null) ? "n/a" : String.valueOf(metadata.sample));
                    final String openUrl = ((app.currentTitle != null) ? app.currentTitle.openPath : "n/a");

                    DiagnosticLog.log(3, 0, "TITLE", "open " + app.currentOpenbook.titleId + "; downloaded: " + app.currentOpenbook.downloaded + ";" + logTitle + " isSample: " + isSample + "; openPath: " + openUrl);
                }

            } catch (Throwable error) {
                DiagnosticLog.logError(5018, error);
            }

            // The milestone manager update runs only while the media service exists, and is
            // guarded separately from the outer switch.
            if (app.mediaService != null) {

                try {

                    final MilestoneManager milestoneManager = app.mediaService.milestoneManager;

                    if (milestoneManager != null) {
                        milestoneManager.update();
                    }

                } catch (Throwable ex) {
                    DiagnosticLog.logError(5005, ex);
                }
            }

        } catch (Throwable ex) {
            DiagnosticLog.logError(5005, ex);
        }
    }

    /**
     * Every non-zero status is logged with a readable name. Only statuses 2 (update required) and
     * 3 (disabled) trigger the Play Services repair flow, whose listeners continue from there.
     * Status 0 moves on to the notification permission, and every other status initializes the
     * tracker at once.
     */
    public final void checkPlayServices(boolean showAlways) {

        final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);

        if (status != 0) {
            String message;
            switch (status) {
                case 1: message = "missing";        break;
                case 2: message = "update required";break;
                case 3: message = "disabled";       break;
                case 9: message = "invalid";        break;
                case 18:message = "updating";       break;
                case 19:message = "missing permission"; break;
                default:message = "other (" + status + ")";
            }
            DiagnosticLog.log(4, 5010, "PLAY-SERVICES", "Play Services status: " + message);
        }

        if (status != 0 && status != 1 && status != 9) {
            if (status == 1 || status == 2 || status == 3 || status == 9) {
                final Task<Void> task = GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
                task.addOnSuccessListener(new PlayServicesReadyListener(0, this, showAlways));
                task.addOnFailureListener(new PlayServicesFailureListener(0, this));
                return;
            }
        }

        switch (status) {

            case 0: {

                requestNotificationPermission(showAlways);
                break;
            }

            default: {

                app.tracker.initialize();
            }
        }
    }

    /**
     * Captures the referrer first, then handles only the first match in this order: a
     * notification-open action, a search action, a media play-from-search action, a data URI, and
     * otherwise the shortcut extras.
     */
    @SuppressLint("UnsafeIntentLaunch")
    public final void handleIntent(Intent intent) {
        if (intent != null) {

            final Uri referrerUri = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
            if (referrerUri != null) {
                referrer = referrerUri.toString();
            }

            final Uri data = intent.getData();
            final String action = intent.getAction();

            if (action != null && action.equals(app.tracker.openAction)) {

                final Tracker tracker = app.tracker;
                // Only a payload that contains "notification" is forwarded, renamed to
                // "notifier:handle" for the client. It is sent now if the client environment is
                // ready and stored as the tracker's pendingMessage if not.
                final String payload = intent.getStringExtra("notificationData");
                if (payload != null) {
                    JSONObject message = null;
                    JSONObject notification = null;
                    JSONObject supplement = null;
                    try {
                        message = new JSONObject(payload);
                        if (message.has("notification")) {
                            notification = message.optJSONObject("notification");
                            if (message.has("supplement")) {
                                supplement = message.optJSONObject("supplement");
                            } else {
                                supplement = new JSONObject();
                            }
                        } else {
                            message = null;
                        }
                        if (message != null) {
                            try {
                                message.put("name", "notifier:handle");
                                message.put("dest", "client");
                            } catch (final JSONException ignored) {
                            }
                        }

                        if (tracker.app.clientBridge.environmentReady) {
                            ClientBridge.send(message);
                        } else if (message != null) {
                            tracker.pendingMessage = message;
                        }

                    } catch (Throwable ex) {
                        // A payload that cannot be parsed is logged, and the method returns
                        // without cancelling the shown notification.
                        DiagnosticLog.logError(3013, ex);
                        return;
                    }

                    try {
                        String identifier = null;
                        if (notification != null && !notification.isNull("id")) {
                            identifier = notification.optString("id");
                        }
                        // Removes the shown notification, using its "id" as the tag when one is
                        // present and null otherwise, together with the fixed notification id.
                        tracker.notificationManager.cancel(identifier, 8645740);
                    } catch (Throwable ignore) {
                    }
                }

            } else if (action != null && action.equals("com.google.android.gms.actions.SEARCH_ACTION")) {

                final String query = intent.getStringExtra("query");

                if (query != null) {
                    app.clientBridge.sendNavigation("nav:search", new Pair<>("query", query));
                }

            } else if (action != null && action.equals("android.media.action.MEDIA_PLAY_FROM_SEARCH")) {

                if (app.mediaService != null) {
                    final String query = intent.getStringExtra("query");
                    DiagnosticLog.log(2, ZERO, "MEDIA-SERVICE", "playFromQuery " + query + ". Not implemented.");
                }

            } else if (data != null) {

                final String scheme = data.getScheme();
                final String host = data.getHost();

                if (scheme != null && scheme.equals(getString(R.string.external_auth_scheme))) {
                    try {

                        // Clears the active session without notifying, so the "ui:oauth:canceled"
                        // message in onResume is not sent for a flow that just completed.
                        cancelOauth(false);

                        final JSONObject message = new JSONObject();
                        message.accumulate("name", "ui:oauth:callback");
                        message.accumulate("dest", "client");
                        message.accumulate("url", data.toString());

                        ClientBridge.send(message);

                    } catch (Throwable ex) {
                        DiagnosticLog.logError(5002, ex);
                    }

                } else if (host != null && host.equals(getString(R.string.app_link_host))) {
                    try {
                        String urlString = data.toString();
                        final String[] parts = urlString.split(host);
                        String destination = "/";
                        if (parts.length > 1) {
                            destination = parts[1];
                        }
                        app.clientBridge.sendNavigation("nav:go", new Pair<>("path", destination));
                    } catch (Throwable ignore) {
                    }
                }

            } else {

                String shortcut = intent.getStringExtra("shortcut");
                final boolean direct = intent.hasExtra("widget") || intent.hasExtra("notification");

                // A widget or notification launch without an explicit shortcut opens "nav:title".
                // Only values that start with "nav:" are forwarded.
                if ((shortcut == null) && direct) {
                    shortcut = "nav:title";
                }

                if (shortcut != null && shortcut.startsWith("nav:")) {
                    app.clientBridge.sendNavigation(shortcut, null);
                }
            }
        }
    }

    /**
     * Below API 33 there is no runtime notification permission, so the tracker is initialized at
     * once. Otherwise it is initialized now unless a request is made; after a request it is
     * initialized in onRequestPermissionsResult.
     */
    public final void requestNotificationPermission(boolean request) {

        if (Build.VERSION.SDK_INT < 33) {

            app.tracker.initialize();

        } else {

            app.tracker.showRationale = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {

                app.tracker.initialize();

            } else {

                if (request) {

                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2783);

                } else {

                    app.tracker.initialize();
                }
            }
        }
    }

    /**
     * Converts pixels to dp by dividing by the display density and rounding up. For example, at
     * density 3.0, 100 px gives ceil(33.33) = 34 and 99 px gives exactly 33.
     */
    public final int toDp(int unscaledPixels) {

        final float scale = this.getResources().getDisplayMetrics().density;

        final int asDp = (int) Math.ceil(unscaledPixels / scale);

        return asDp;
    }

    /**
     * Makes the system bars visible again. Below API 35 it also lets the content draw behind the
     * bars, as applySystemUiFlags does.
     */
    public final void setupSystemBars() {

        if (Build.VERSION.SDK_INT < 35) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }

        final Window window = getWindow();
        final View view = rootView;
        final WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, view);
        controller.show(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Only the coarse location permission is checked, and it is not requested here. Without it the
     * client is told that authorization is required. The fused provider is used when Play Services
     * is available, and otherwise the best enabled coarse provider's last known location. Any
     * exception sends a generic failure and is logged.
     */
    public final void requestLocation() {

        try {

            final int status = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (status == PackageManager.PERMISSION_GRANTED) {

                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) == 0) {

                    final FusedLocationProviderClient client  = LocationServices.getFusedLocationProviderClient(this);

                    final Task<Location> location = client.getLastLocation();

                    // Success and failure listeners are bound to this activity's lifecycle.
                    final LocationTaskListener onSuccessListener = new LocationTaskListener(4, this);
                    location.addOnSuccessListener(this, onSuccessListener);

                    final LocationTaskListener onFailureListener = new LocationTaskListener(3, this);
                    location.addOnFailureListener(this, onFailureListener);
                } else {

                    final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                    if (manager != null) {

                        final Criteria criteria = new Criteria();
                        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

                        final String provider = manager.getBestProvider(criteria, true);

                        // No enabled provider meets the coarse criteria, which is reported as
                        // location services being disabled.
                        if (provider == null) {
                            sendLocation(null, false, "location services disabled");
                        } else {

                            @SuppressLint("MissingPermission")
                            Location location = manager.getLastKnownLocation(provider);

                            if (location != null) {
                                sendLocation(location, false, null);
                            } else {
                                sendLocation(null, false, "error retrieving location");
                            }
                        }
                    }
                }

            } else {

                sendLocation(null, true, null);
            }

        } catch (Throwable ex) {
            sendLocation(null, false, "error retrieving location");
            DiagnosticLog.logError(5001, ex);
        }
    }

    public final void handleBack() {

        String urlToCheck = null;

        // While the auth fragment exists and is visible, back walks its web view history first. It
        // cancels the auth flow once no history is left.
        if (authFragment != null && authFragment.isVisible()) {

            final WebView authWebView = authFragment.webView;
            if (authWebView != null && authWebView.canGoBack()) {
                authFragment.webView.goBack();
            } else {
                AuthFragment.cancel();
            }

        } else {

            // In viewState 2 the bifocal view's URL replaces the client view's URL. A null URL, or
            // a local file: or data: page, finishes the activity; any other page sends "nav:back"
            // for the web client to handle.
            if (webViewFragment.webView != null) {
                urlToCheck = webViewFragment.webView.getUrl();
            }

            if (NautilusApp.instance.clientBridge.viewState == 2) {
                if (bifocalWebViewFragment.webView != null) {
                    urlToCheck = bifocalWebViewFragment.webView.getUrl();
                } else {
                    urlToCheck = null;
                }
            }

            if (urlToCheck == null || urlToCheck.startsWith("file:") || urlToCheck.startsWith("data:")) {
                finish();
            } else {

                final NautilusApp app = (NautilusApp) getApplication();
                app.clientBridge.sendNavigation("nav:back", null);
            }
        }
    }

    /**
     * Undoes startIdleTimer. The timer is cancelled and set to null, so the next startIdleTimer
     * begins a fresh countdown.
     */
    public final void clearKeepScreenOn() {
        if (rootView == null) {
            rootView = findViewById(R.id.layout);
        }
        rootView.setKeepScreenOn(false);
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
    }

    /**
     * The cancel message goes out only when a session is active and notify is true. The session
     * flag is cleared in every case.
     */
    public final void cancelOauth(boolean notify) {
        if (app.sessionActive && notify) {
            try {
                final JSONObject message = new JSONObject();
                message.accumulate("name", "ui:oauth:canceled");
                message.accumulate("dest", "client");
                ClientBridge.send(message);
            } catch (Throwable ex) {
                DiagnosticLog.logError(5005, ex);
            }
        }
        app.sessionActive = false;
    }

    /**
     * Has no effect once the activity is finishing or destroyed, or while no auth fragment exists.
     */
    public final void concealAuthView() {

        if (!isFinishing() && !isDestroyed()) {
            if (authFragment != null) {

                final FragmentManager fm = getSupportFragmentManager();

                // The same animations as showAuthFragment: on hide the fragment slides down.
                fm.beginTransaction().setCustomAnimations(R.animator.slide_up, R.animator.slide_down, ZERO, ZERO)
                    .hide(authFragment).commit();

                fm.executePendingTransactions();

                // The client view takes input again once the auth view is gone.
                webViewFragment.setInteractive(true);
            }
        }
    }

    /**
     * Passes this activity with null for the other two arguments.
     */
    public final void sendPlatformTraits() {
        app.clientBridge.sendPlatformTraits(this, null, null);
    }
}
