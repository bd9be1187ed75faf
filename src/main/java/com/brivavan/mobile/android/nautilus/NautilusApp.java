/*
 * Application class that builds and holds the process-wide state: a stored device ID, the
 * database-backed stores, the message bridge, two long-lived web views, the current title and open
 * book, and the network and power receivers. onCreate builds these in a fixed order, then migrates
 * stored data by app version, records the first install time and loads the playable title list
 * from the store. onBifocalMessage and onClientMessage pass on messages whose dest matches their
 * web view, through a runnable posted on the main-thread handler. Network changes become a
 * "network:info" message that is skipped when it matches the last one sent. Choosing a title or an
 * open book links the two by library URL prefix, saves them in preferences and refreshes
 * home-screen widgets.
 */
package com.brivavan.mobile.android.nautilus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.MultiHolder;
import unnamed.BusListener;
import unnamed.Roster;
import unnamed.SpeechController;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import unnamed.DelayedAction;
import unnamed.ClientBridge;
import unnamed.NetworkReceiver;
import unnamed.LogWriter;
import unnamed.BackClickListener;
import unnamed.Tracker;
import unnamed.BankStore;
import unnamed.AppPrefs;
import unnamed.StorageEntry;
import unnamed.StateReceiver;
import unnamed.MediaServiceConnection;
import unnamed.UserAgentProvider;
import unnamed.TitleList;
import unnamed.CrashHandler;
import unnamed.WebViewBinding;
import unnamed.MessageRunnable;
import unnamed.TitleChangeListener;
import unnamed.DbHelper;
import unnamed.MessageBus;
import unnamed.PositiveClickListener;
import unnamed.NautilusMediaPlayer;
import androidx.core.content.ContextCompat;
import unnamed.ActivityQueue;
import unnamed.NetworkCallback;
import unnamed.Utils;
import unnamed.CancelListener;
import unnamed.SettingsObserver;
import unnamed.DateFormatter;
import unnamed.DiagnosticLog;
import unnamed.BookSession;
import unnamed.ErrorInfo;
import unnamed.RetryRunnable;
import unnamed.BifocalMessage;
import unnamed.ClientMessage;

public class NautilusApp extends Application implements androidx.work.Configuration.Provider {
    /**
     * Static handle to the running application, set first thing in onCreate; static helpers such
     * as loadAssetPage read assets and preferences through it, so they must not run before
     * onCreate.
     */
    public static NautilusApp instance;
    public ConnectivityManager connectivityManager;
    public Vibrator vibrator;
    public NautilusMediaLibraryService mediaService;
    public LogWriter cookieHandler;
    public BankStore bankStore;
    public ClientBridge clientBridge;
    public Tracker tracker;
    public MultiHolder clientState;
    public BankStore workerStore;
    public ActivityQueue activityQueue;
    public TitleMetadata currentTitle;
    /**
     * Book being read now; set through setCurrentOpenbook and cleared by setCurrentTitle with an
     * empty title or by clearOpenbook, in memory and in stored preferences alike.
     */
    public BookSession currentOpenbook;
    public SpeechController speechController;
    /**
     * Long-lived web views shared by every activity; getClientWebView and getBifocalWebView create
     * them lazily and re-point them at each new activity.
     */
    public UserAgentProvider clientWebView;
    public UserAgentProvider bifocalWebView;
    public boolean firstLoadDone = false;
    public boolean clientStarted = false;
    public boolean backgrounded = false;
    // Set when the stored first install time differs from the package's one.
    public boolean installTimeChanged = false;
    /**
     * Multiplier for the retry delay in recoverFromWebViewFailure: the delay is retryIntervalMs
     * times this value, so 0 retries at once and 2 waits 1000 ms.
     */
    public int retryCount = 0;
    public final int maxRetries;
    public final int retryIntervalMs;
    public int safeInsetLeft;
    public int safeInsetTop;
    public int safeInsetRight;
    public int safeInsetBottom;
    public String sentryChip;
    /**
     * Cache for getEcid; filled from preferences, or with a new UUID, on first call.
     */
    public String deviceId;
    /**
     * Last network:info message sent, kept so updateNetworkState can skip an identical one.
     */
    public JSONObject lastNetworkInfo;
    /**
     * Its title list is null until loadPlayableTitles first runs; updateNetworkState uses that
     * null to tell that no list has been loaded yet.
     */
    public final TitleList playableTitles;
    public KeyEvent lastKeyEvent;
    public final int debounceMs;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * application, the main thread; message delivery, retries and the default network callback all
     * run through it.
     */
    public final Handler handler;
    public final NetworkReceiver networkReceiver;
    public final StateReceiver connectivityReceiver;
    public final StateReceiver powerSaveReceiver;
    public final MediaServiceConnection mediaServiceConnection;
    // A play request waiting for the book to be loaded and prepared.
    public boolean playRequested = false;
    // An external sign-in flow is under way.
    public boolean sessionActive = false;
    public TitleChangeListener titleChangeListener;
    // The bifocal view can take audio messages.
    public boolean bifocalReady = false;

    public NautilusApp() {
        maxRetries = 3;
        retryIntervalMs = 500;
        safeInsetLeft = 0;
        safeInsetTop = 0;
        safeInsetRight = 0;
        safeInsetBottom = 0;
        sentryChip = null;
        deviceId = null;
        lastNetworkInfo = null;
        playableTitles = new TitleList();
        lastKeyEvent = null;
        debounceMs = 500;
        handler = new Handler();
        // The receivers and the service connection are made once here so that onCreate registers,
        // and any later unregister call can pass, the same instances.
        networkReceiver = new NetworkReceiver(this, 1);
        connectivityReceiver = new StateReceiver(this, 0);
        powerSaveReceiver = new StateReceiver(this, 1);
        mediaServiceConnection = new MediaServiceConnection(0, this);
    }

    public static void loadAssetPage(WebView webView, String assetName) {
        // Reads a page from the app's assets, fills it in through AppPrefs.applyTemplate and shows
        // it in the given web view as a base64 data URL, so the page's address starts with
        // "data:", which recoverFromWebViewFailure checks for.
        String html = null;
        BufferedReader reader = null;
        try {
            StringBuilder sb = new StringBuilder();
            InputStream in = instance.getAssets().open(assetName);
            reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            while (true) {
                // readLine strips line endings, so the lines are joined with no separator; a file
                // whose lines must stay apart breaks here.
                String readLine = reader.readLine();
                if (readLine == null) {
                    break;
                }
                sb.append(readLine);
            }
            html = AppPrefs.applyTemplate(instance, sb.toString());
        } catch (Throwable e) {
            // The page is reported as missing below.
        }
        // The reader is closed on both paths; if opening the asset fails, the reader is still null
        // and nothing is closed.
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
        if (html != null) {
            // html.getBytes() uses the platform default charset, which is UTF-8 on Android and so
            // matches the declared charset.
            webView.loadData(Base64.encodeToString(html.getBytes(), 0), "text/html; charset=utf-8", "base64");
        } else {
            // A missing or unreadable asset leaves the web view as it was and logs the asset name
            // at level 4 under code 7003.
            DiagnosticLog.log(4, 7003, "APP", assetName);
        }
    }

    public static void postViewFailure(String name, ErrorInfo errorInfo, String url) {
        // Reports a web view load failure to the client page as a "<name>:view:failure" message.
        // For example, name "bifocal" with status 404 gives name "bifocal:view:failure", dest
        // "client" and an error object holding url, httpStatusCode 404, any exceptionType and the
        // reason text.
        try {
            JSONObject jSONObject = new JSONObject();
            String eventName = name.concat(":view:failure");
            jSONObject.accumulate("name", eventName);
            jSONObject.accumulate("dest", "client");
            JSONObject error = new JSONObject();
            if (url != null) {
                error.accumulate("url", url);
            }
            if (errorInfo != null) {
                int statusCode = errorInfo.code;
                // A status of 0 or below means no HTTP response, so the field is left out rather
                // than sent as 0.
                if (statusCode > 0) {
                    error.accumulate("httpStatusCode", statusCode);
                }
                // The extra field must hold a String or null here, or the cast throws and the
                // catch logs code 4005.
                String exceptionType = (String) errorInfo.extra;
                if (exceptionType != null) {
                    error.accumulate("exceptionType", exceptionType);
                }
                error.accumulate("reason", errorInfo.describe());
            }
            jSONObject.accumulate("error", error);
            ClientMessage clientMessage = new ClientMessage(jSONObject);
            MessageBus.instance.post(clientMessage);
            String summary = eventName + " | url: " + url;
            // The same failure is also logged locally at level 5; the status, type and reason are
            // added only when errorInfo is present.
            DiagnosticLog.log(5, 4005, "WEBVIEW",
                    errorInfo != null ? summary + " | status: " + errorInfo.code + " | type: " + (String) errorInfo.extra
                            + " | reason: " + errorInfo.describe() : summary);
        } catch (Throwable e) {
            DiagnosticLog.logError(4005, e);
        }
    }

    public final void showSslErrorDialog(Activity activity, WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        AlertDialog.Builder builder;
        View dialogView;
        String errorType;
        try {
            // Any failure while building the dialog skeleton is logged under 4003 and returns
            // without a dialog, so the handler gets no answer from this method.
            builder = new AlertDialog.Builder(activity,
                    com.brivavan.mobile.android.libby.R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setIcon(com.brivavan.mobile.android.libby.R.mipmap.ic_launcher);
            builder.setTitle(com.brivavan.mobile.android.libby.R.string.dialog_ssl_error_title);
            builder.setMessage(com.brivavan.mobile.android.libby.R.string.dialog_ssl_error_message);
            dialogView = ((LayoutInflater) getSystemService("layout_inflater"))
                    .inflate(com.brivavan.mobile.android.libby.R.layout.ssl_error, null);
            builder.setView(dialogView);
            errorType = getString(com.brivavan.mobile.android.libby.R.string.dialog_ssl_error_generic);
        } catch (Throwable e) {
            DiagnosticLog.logError(4003, e);
            return;
        }
        String issuedTo = "";
        String issuedBy = "";
        String validFrom = "";
        String validUntil = "";
        if (sslError != null) {
            try {
                int primaryError = sslError.getPrimaryError();
                // Primary error codes 0 to 4 each pick a message, with 0 and 4 sharing the same
                // text; any other code keeps the generic text set above.
                if (primaryError == 0) {
                    errorType = getString(com.brivavan.mobile.android.libby.R.string.dialog_ssl_error_early);
                } else if (primaryError == 1) {
                    errorType = getString(com.brivavan.mobile.android.libby.R.string.dialog_ssl_error_expired);
                } else if (primaryError == 2) {
                    errorType = getString(com.brivavan.mobile.android.libby.R.string.dialog_ssl_error_mismatch);
                } else if (primaryError == 3) {
                    errorType = getString(com.brivavan.mobile.android.libby.R.string.dialog_ssl_error_untrusted);
                } else if (primaryError == 4) {
                    errorType = getString(com.brivavan.mobile.android.libby.R.string.dialog_ssl_error_early);
                }
                // If the certificate or a name on it cannot be read, the catch keeps whatever
                // fields were already filled and leaves the rest as empty strings, so the dialog
                // still shows.
                issuedTo = sslError.getCertificate().getIssuedTo().getCName();
                issuedBy = sslError.getCertificate().getIssuedBy().getOName() + " ("
                        + sslError.getCertificate().getIssuedBy().getCName() + ")";
                validFrom = DateFormatter.format(sslError.getCertificate().getValidNotBeforeDate());
                validUntil = DateFormatter.format(sslError.getCertificate().getValidNotAfterDate());
            } catch (Throwable e) {
                // Certificate details stay as far as they were read.
            }
        }
        try {
            ((TextView) dialogView.findViewById(com.brivavan.mobile.android.libby.R.id.errortype)).setText(errorType);
            // Needs a non-null sslError; otherwise this throws, the catch logs 4003 and no dialog
            // is shown.
            String currentUrl = getString(com.brivavan.mobile.android.libby.R.string.dialog_ssl_error_current_url) + " "
                    + sslError.getUrl();
            ((TextView) dialogView.findViewById(com.brivavan.mobile.android.libby.R.id.currentUrl)).setText(currentUrl);
            String issuedToText = getString(com.brivavan.mobile.android.libby.R.string.dialog_ssl_error_issued_to) + " " + issuedTo;
            ((TextView) dialogView.findViewById(com.brivavan.mobile.android.libby.R.id.issuedto)).setText(issuedToText);
            String issuedByText = getString(com.brivavan.mobile.android.libby.R.string.dialog_ssl_error_issued_by) + " " + issuedBy;
            ((TextView) dialogView.findViewById(com.brivavan.mobile.android.libby.R.id.issuedby)).setText(issuedByText);
            String datesText = getString(com.brivavan.mobile.android.libby.R.string.dialog_ssl_error_issued_dates) + " " + validFrom
                    + " - " + validUntil;
            ((TextView) dialogView.findViewById(com.brivavan.mobile.android.libby.R.id.certdate)).setText(datesText);
            // The back button, the continue button and cancelling the dialog each get the error
            // handler or the web view through their own listener object; this method does not
            // itself proceed or cancel the request.
            builder.setNegativeButton(com.brivavan.mobile.android.libby.R.string.dialog_ssl_error_back,
                    new BackClickListener(sslErrorHandler, webView));
            builder.setPositiveButton(com.brivavan.mobile.android.libby.R.string.dialog_ssl_error_continue,
                    new PositiveClickListener(4, sslErrorHandler));
            builder.setOnCancelListener(new CancelListener(1, webView));
            builder.create().show();
            // Logged only after the dialog is shown, with the same texts the user sees.
            DiagnosticLog.logSslError(sslError.getUrl(), errorType, issuedTo, issuedBy, validFrom, validUntil);
        } catch (Throwable e) {
            DiagnosticLog.logError(4003, e);
        }
    }

    public final void updateWidgets() {
        // Sends the update broadcast only when at least one widget of this provider is on the home
        // screen. The explicit class makes the intent reach that provider alone.
        ComponentName componentName = new ComponentName(this, NautilusAppWidgetProvider.class);
        int[] appWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(componentName);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            Intent intent = new Intent("com.brivavan.widget.update");
            intent.setClass(this, NautilusAppWidgetProvider.class);
            sendBroadcast(intent);
        }
    }

    /**
     * Keeps the first install time from the first start in the "shell" bank and flags a later
     * mismatch. Example: stored empty gives 0, so the package time is saved; the same time on
     * later starts does nothing; a different non-zero time sets installTimeChanged. The stored
     * value is never overwritten, so the flag is set again on every later start.
     */
    public final void checkFirstInstallTime(PackageInfo packageInfo) {
        try {
            long firstInstallTime = packageInfo.firstInstallTime;
            BankStore store = this.bankStore;
            String stored = null;
            try {
                List list = store.query("shell", "firstInstallTime");
                if (list != null && !list.isEmpty()) {
                    stored = ((StorageEntry) list.get(0)).values.get("firstInstallTime");
                }
            } catch (Throwable e) {
                // A failed query is logged and treated as no stored value, which leads to saving
                // the current time below.
                DiagnosticLog.logError(6019, e);
            }
            long storedTime;
            if (TextUtils.isEmpty(stored)) {
                storedTime = 0L;
            } else {
                // A stored value that is not a number throws here, and the outer catch logs it
                // under 4004 without saving or flagging.
                storedTime = Long.parseLong(stored);
            }
            if (firstInstallTime != storedTime) {
                if (storedTime == 0L) {
                    String value = String.valueOf(firstInstallTime);
                    try {
                        StorageEntry entry = new StorageEntry();
                        entry.bankName = "shell";
                        HashMap map = new HashMap<>();
                        map.put("firstInstallTime", value);
                        entry.values = map;
                        store.save(entry);
                    } catch (Throwable e) {
                        DiagnosticLog.logError(6020, e);
                    }
                } else {
                    this.installTimeChanged = true;
                }
            }
        } catch (Throwable e) {
            DiagnosticLog.logError(4004, e);
        }
    }

    public final void bindMediaService() {
        // Only skips binding once mediaService holds a service; this method never sets the field
        // itself. Flag 1 is Context.BIND_AUTO_CREATE, so the service is started if it is not
        // running.
        if (mediaService == null) {
            Intent intent = new Intent();
            intent.setClass(this, NautilusMediaLibraryService.class);
            bindService(intent, mediaServiceConnection, 1);
        }
    }

    /**
     * Stops playback if the given URL is what the media service is playing now. The playing URL is
     * the open book's url followed by the player's last source path, and the comparison ignores
     * case. On a match the service gets a key-down event with code 129. Nothing happens with no
     * service, a null URL, no playback, or no open book.
     */
    public final void stopAudioFor(String url) {
        NautilusMediaLibraryService service = mediaService;
        if (service != null && url != null) {
            NautilusMediaPlayer player = service.audioPlayer;
            String playingUrl = null;
            if (player == null) {
                // Kotlin's lateinit check: reading the player before the service has set it throws
                // rather than returning null.
                Intrinsics.throwUninitializedPropertyAccessException("audioPlayer");
                throw null;
            }
            if (player.isPlaying()) {
                NautilusMediaPlayer player1 = service.audioPlayer;
                if (player1 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("audioPlayer");
                    throw null;
                }
                String path = player1.lastSource;
                BookSession openbook;
                String currentUrl;
                if (path != null && (openbook = instance.currentOpenbook) != null) {
                    currentUrl = openbook.url + path;
                } else {
                    currentUrl = null;
                }
                if (currentUrl != null) {
                    NautilusMediaPlayer player2 = service.audioPlayer;
                    if (player2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("audioPlayer");
                        throw null;
                    }
                    String path1 = player2.lastSource;
                    if (path1 != null) {
                        BookSession openbook1 = instance.currentOpenbook;
                        if (openbook1 != null) {
                            playingUrl = openbook1.url + path1;
                        }
                    }
                    Locale locale = Locale.ROOT;
                    // Safe from null here: currentUrl was built from the same source path and open
                    // book on this thread, so playingUrl holds the same non-null text.
                    String playingLower = playingUrl.toLowerCase(locale);
                    String urlLower = url.toLowerCase(locale);
                    if (playingLower.equals(urlLower)) {
                        mediaService.handleMediaKeyEvent(new KeyEvent(0, 129));
                        return;
                    }
                }
            }
        }
    }

    public final String getUserAgent() {
        // The system's default agent string with the product part from getProductInfo added to it.
        return System.getProperty("http.agent") + " " + getProductInfo();
    }

    /**
     * Returns the stored device ID, creating and saving a random UUID under "ecid" the first time.
     * deviceId is set before the save, so this run still returns the new ID even if the save
     * fails, but a failed save means the next start makes a different one.
     */
    public final String getEcid() {
        try {
            AppPrefs.init(this);
            if ((deviceId = AppPrefs.prefs.getString("ecid", null)) == null) {
                String newId = deviceId = UUID.randomUUID().toString();
                try {
                    AppPrefs.init(this);
                    SharedPreferences.Editor editor = AppPrefs.prefs.edit();
                    editor.putString("ecid", newId);
                    editor.apply();
                } catch (Throwable e) {
                    DiagnosticLog.logException(null, e);
                }
            }
        } catch (Throwable e) {
            DiagnosticLog.logException(null, e);
        }
        return deviceId;
    }

    /**
     * Reads "sentry.chip" from the bridge's bank once and caches it; an empty or null cached value
     * is looked up again on the next call. An empty query result throws on get(0), is logged, and
     * the method returns whatever was cached.
     */
    public final String getSentryChip() {
        if (TextUtils.isEmpty(sentryChip)) {
            try {
                HashMap values = bankStore.query(clientBridge.bankName, "sentry.chip").get(0).values;
                sentryChip = (String) values.get("sentry.chip");
            } catch (Throwable e) {
                DiagnosticLog.logException(null, e);
            }
        }
        return sentryChip;
    }

    /**
     * Builds the "network:info" message: reachable, metered and, only when reachable, a localised
     * connection name. On SDK 28 and later the capabilities decide reachability (capability 12
     * must be present and capability 17 forces false) and the transport picks the name. Earlier
     * SDKs, or an unknown transport, fall back to the legacy network type.
     */
    public final JSONObject buildNetworkInfo() {
        JSONObject jSONObject = new JSONObject();
        connectivityManager.getActiveNetworkInfo();
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean reachable;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            reachable = true;
        } else {
            reachable = false;
        }
        boolean metered = connectivityManager.isActiveNetworkMetered();
        try {
            int sdk = Build.VERSION.SDK_INT;
            int typeRes = com.brivavan.mobile.android.libby.R.string.connection_type_vpn;
            int capabilityRes;
            if (sdk > 27) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities != null && networkCapabilities.hasCapability(12)) {
                    reachable = true;
                } else {
                    reachable = false;
                }
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasCapability(17)) {
                        reachable = false;
                    }
                    // Transports are tested in this order and the first one present wins, so a
                    // network with two transports gets the label of the earlier one in this chain.
                    if (networkCapabilities.hasTransport(1)) {
                        capabilityRes = com.brivavan.mobile.android.libby.R.string.connection_type_wifi;
                    } else if (networkCapabilities.hasTransport(0)) {
                        capabilityRes = com.brivavan.mobile.android.libby.R.string.connection_type_mobile;
                    } else if (networkCapabilities.hasTransport(2)) {
                        capabilityRes = com.brivavan.mobile.android.libby.R.string.connection_type_bluetooth;
                    } else if (networkCapabilities.hasTransport(3)) {
                        capabilityRes = com.brivavan.mobile.android.libby.R.string.connection_type_ethernet;
                    } else if (networkCapabilities.hasTransport(4)) {
                        capabilityRes = com.brivavan.mobile.android.libby.R.string.connection_type_vpn;
                    } else {
                        capabilityRes = com.brivavan.mobile.android.libby.R.string.connection_type_unknown;
                    }
                } else {
                    capabilityRes = com.brivavan.mobile.android.libby.R.string.connection_type_unknown;
                }
            } else {
                capabilityRes = com.brivavan.mobile.android.libby.R.string.connection_type_unknown;
            }
            if (capabilityRes == com.brivavan.mobile.android.libby.R.string.connection_type_unknown) {
                // Fall back to the legacy network type.
                int type;
                if (activeNetworkInfo != null) {
                    type = activeNetworkInfo.getType();
                } else {
                    // With no active network the type is 8, which reaches the default case and
                    // keeps the unknown label.
                    type = 8;
                }
                if (type == 9) {
                    typeRes = com.brivavan.mobile.android.libby.R.string.connection_type_ethernet;
                } else if (type != 17) {
                    switch (type) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            typeRes = com.brivavan.mobile.android.libby.R.string.connection_type_mobile;
                            break;
                        case 1:
                            typeRes = com.brivavan.mobile.android.libby.R.string.connection_type_wifi;
                            break;
                        case 6:
                            typeRes = com.brivavan.mobile.android.libby.R.string.connection_type_wimax;
                            break;
                        case 7:
                            typeRes = com.brivavan.mobile.android.libby.R.string.connection_type_bluetooth;
                            break;
                        default:
                            typeRes = capabilityRes;
                            break;
                    }
                }
            } else {
                typeRes = capabilityRes;
            }
            String connectionName = getString(typeRes);
            jSONObject.accumulate("name", "network:info");
            jSONObject.accumulate("dest", "client");
            jSONObject.accumulate("reachable", reachable);
            jSONObject.accumulate("metered", metered);
            // An unreachable network sends no connection field, even when a transport was found.
            if (reachable) {
                jSONObject.accumulate("connection", connectionName);
            }
            return jSONObject;
        } catch (Throwable e) {
            DiagnosticLog.logError(4006, e);
            return jSONObject;
        }
    }

    /**
     * Linear scan returning the first title whose id equals the given one, or null when no list
     * has been loaded or nothing matches.
     */
    public final TitleMetadata findTitle(String id) {
        TitleList titles = playableTitles;
        if (titles.getTitles() != null) {
            for (TitleMetadata titleMetadata : titles.getTitles()) {
                if (titleMetadata.id.equals(id)) {
                    return titleMetadata;
                }
            }
        }
        return null;
    }

    public final String getProductInfo() {
        return "(" + getString(com.brivavan.mobile.android.libby.R.string.product) + "; "
                + getString(com.brivavan.mobile.android.libby.R.string.spec) + "; Android; 9.5.0; RELEASE)";
    }

    /**
     * Returns the shared client web view, creating it and loading the root URL on first use or
     * when recreate is true, after destroying the old one. prepare runs on every call. With an
     * activity, the view's context wrapper and binding are pointed at that activity and view; with
     * null they keep the previous ones.
     */
    public final UserAgentProvider getClientWebView(Activity activity, View view, boolean recreate) {
        WebView existing = this.clientWebView;
        if (existing == null || recreate) {
            if (existing != null) {
                existing.destroy();
            }
            (this.clientWebView = new UserAgentProvider(this, false))
                    .loadUrl(getString(com.brivavan.mobile.android.libby.R.string.root_url));
        }
        this.clientWebView.prepare();
        if (activity != null) {
            UserAgentProvider userAgentProvider = this.clientWebView;
            MutableContextWrapper contextWrapper = userAgentProvider.contextWrapper;
            if (contextWrapper != null) {
                contextWrapper.setBaseContext(activity);
            }
            WebViewBinding webViewBinding = userAgentProvider.binding;
            if (webViewBinding != null) {
                webViewBinding.activity = activity;
                webViewBinding.view = view;
            }
        }
        return this.clientWebView;
    }

    /**
     * Same lifecycle as getClientWebView, but it is built with the second flag set and starts on
     * about:blank instead of the root URL.
     */
    public final UserAgentProvider getBifocalWebView(Activity activity, View view, boolean recreate) {
        WebView existing = this.bifocalWebView;
        if (existing == null || recreate) {
            if (existing != null) {
                existing.destroy();
            }
            (this.bifocalWebView = new UserAgentProvider(this, true)).loadUrl("about:blank");
        }
        this.bifocalWebView.prepare();
        if (activity != null) {
            UserAgentProvider userAgentProvider = this.bifocalWebView;
            MutableContextWrapper contextWrapper = userAgentProvider.contextWrapper;
            if (contextWrapper != null) {
                contextWrapper.setBaseContext(activity);
            }
            WebViewBinding webViewBinding = userAgentProvider.binding;
            if (webViewBinding != null) {
                webViewBinding.activity = activity;
                webViewBinding.view = view;
            }
        }
        return this.bifocalWebView;
    }

    /**
     * Replaces the playable title list with the entries that parse; a bad entry is logged under
     * 7012 and skipped. A null array leaves the list untouched, while an empty array sets an
     * empty, non-null list, which stops updateNetworkState from creating the web views early.
     */
    public final void loadPlayableTitles(JSONArray jSONArray) {
        if (jSONArray != null) {
            ArrayList arrayList = new ArrayList<>();
            for (int i = 0; i < jSONArray.length(); i++) {
                try {
                    arrayList.add(new TitleMetadata(jSONArray.getJSONObject(i)));
                } catch (Throwable e) {
                    DiagnosticLog.logError(7012, e);
                }
            }
            DiagnosticLog.log(3, 0, "TITLE-LIST", "PlayableTitles updated: " + arrayList.size());
            playableTitles.setTitles(arrayList);
        }
    }

    /**
     * Uses the legacy NetworkInfo check only, not the capability checks of buildNetworkInfo, so
     * the two can disagree.
     */
    public final boolean isConnected() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public final boolean isMediaServiceBound() {
        NautilusMediaLibraryService service = mediaService;
        // True only when a service instance is held and it reports itself active.
        return service != null && service.isActive();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set before anything else so that the static helpers and objects built below can reach
        // the application through instance.
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The device ID is read, and created if needed, before crashlytics receives it.
        String id = getEcid();
        crashlytics.setUserId(id);
        // Activity queue running on the main looper with one worker thread; its delay bounds are
        // 5000 and 60000 ms.
        ActivityQueue queue = new ActivityQueue(Looper.getMainLooper());
        queue.app = instance;
        queue.executor = Executors.newFixedThreadPool(1);
        queue.createdAt = System.currentTimeMillis();
        queue.lastRunAt = System.currentTimeMillis();
        queue.minDelay = 5000;
        queue.maxDelay = 60000;
        queue.tasks = new HashMap<>();
        activityQueue = queue;
        BankStore store = new BankStore(3, false);
        store.owner = null;
        store.store = null;
        DbHelper dbHelper = DbHelper.instance;
        // The database helper is a process-wide singleton; it is made once and reused by this
        // store.
        if (dbHelper == null) {
            dbHelper = new DbHelper(getApplicationContext(), "deweyDb", null, 8);
            DbHelper.instance = dbHelper;
        }
        store.store = dbHelper;
        this.bankStore = store;
        // The bridge is built after bankStore because its bank name is used with that store, for
        // example in getSentryChip.
        this.clientBridge = new ClientBridge(this);
        tracker = new Tracker(this);
        MultiHolder holder = new MultiHolder(5);
        holder.id = null;
        holder.info = new ArrayList<>(Arrays.asList(new String[]{"client", "title-content", "title-map"}));
        holder.tags = this;
        holder.getResponsesDir();
        clientState = holder;
        BankStore workerBank = new BankStore(27, false);
        workerBank.owner = this;
        ErrorInfo workerConfig = new ErrorInfo(1);
        // Worker pool size is half the processor count, rounded up: 8 cores give 4, 3 give 2, and
        // 1 gives ceil(0.5) = 1, so it is never 0.
        workerConfig.code = (int) Math.ceil(Runtime.getRuntime().availableProcessors() / 2.0);
        workerConfig.entries = new HashMap<>();
        workerConfig.pending = new HashMap<>();
        workerConfig.extra = new SparseArray<>();
        workerBank.store = workerConfig;
        workerStore = workerBank;
        vibrator = (Vibrator) getSystemService("vibrator");
        connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        bindMediaService();
        // Bus subscriptions for the two message types, each with its own listener mode on this
        // application.
        MessageBus.subscribe(BifocalMessage.class, new BusListener(this, 0));
        MessageBus.subscribe(ClientMessage.class, new BusListener(this, 1));
        SettingsObserver settingsObserver = new SettingsObserver(new Handler(Looper.getMainLooper()));
        settingsObserver.app = this;
        // One observer watches both the System and Secure settings tables, including their child
        // URIs.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
        getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, settingsObserver);
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies are enabled in the web view cookie manager, session cookies are cleared on each
        // start, and the same writer object becomes the default java.net CookieHandler for URL
        // connections made in this process.
        LogWriter logWriter = new LogWriter(null, CookiePolicy.ACCEPT_ALL);
        (logWriter.cookieManager = CookieManager.getInstance()).removeSessionCookies(null);
        cookieHandler = logWriter;
        CookieHandler.setDefault(logWriter);
        if (Build.VERSION.SDK_INT >= 28) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(12);
            builder.addCapability(11);
            builder.addCapability(17);
            builder.addTransportType(1);
            builder.addTransportType(0);
            builder.addTransportType(4);
            builder.addTransportType(3);
            // On SDK 28 and later, network changes arrive through the default network callback on
            // the main-thread handler; older SDKs use the not-exported broadcast receiver for
            // connectivity and idle-mode changes below.
            connectivityManager.registerDefaultNetworkCallback(new NetworkCallback(1, this), handler);
        } else {
            IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
            ContextCompat.registerReceiver(this, connectivityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // The power-save receiver is registered on every SDK level.
        IntentFilter intentFilter = new IntentFilter("android.os.action.POWER_SAVE_MODE_CHANGED");
        ContextCompat.registerReceiver(this, powerSaveReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The current title is read back from preferences before the session refresh is queued.
        currentTitle = AppPrefs.loadCurrentTitle(instance);
        refreshSession();
        try {
            // Migration runs before the install-time check; any failure, including a missing
            // package entry, is ignored so start-up goes on.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            migrateVersion(packageInfo);
            checkFirstInstallTime(packageInfo);
        } catch (Throwable e) {
        }
        ClientBridge bridge = this.clientBridge;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.accumulate("name", "roster:clean");
            jSONObject.accumulate("dest", "shell");
            bridge.send(jSONObject);
        } catch (Throwable e) {
        }
        try {
            DiagnosticLog.log(2, 7014, "TITLE-LIST", "Look for titles in bank.");
            // The bank holding the title list is named after the product string in lower case
            // (Locale.US).
            String bankName = getString(com.brivavan.mobile.android.libby.R.string.product).toLowerCase(Locale.US);
            List list = this.bankStore.query(bankName, "title:list:playable");
            if (list != null && !list.isEmpty()) {
                // The stored value is the JSON text of the title array; text that does not parse
                // is logged under 7014 and leaves the list unloaded.
                JSONArray jSONArray = new JSONArray(((StorageEntry) list.get(0)).values.get("title:list:playable"));
                DiagnosticLog.log(3, 7014, "TITLE-LIST", "Titles loaded from bank. " + jSONArray.length() + " titles.");
                loadPlayableTitles(jSONArray);
            } else {
                DiagnosticLog.log(3, 7014, "TITLE-LIST", "Titles not found in bank.");
            }
        } catch (Throwable e) {
            DiagnosticLog.logError(7014, e);
        }
        DiagnosticLog.log(3, 2, "APP", "[APP STARTED v9.5.0] ".concat(clientState.describeClients()));
        ArrayList services = Utils.getAccessibilityServices();
        if (services.size() > 0) {
            DiagnosticLog.log(3, 904, "DEVICE", "Accessibility service(s) found: " + TextUtils.join(", ", services));
        }
    }

    public final void refreshSession() {
        // Runs the session refresh on the bridge's executor, not on the calling thread.
        clientBridge.executor.execute(new DelayedAction(this, 0));
    }

    /**
     * Wipes stored data on upgrade, keyed on the version code last saved under "v". Below 108000
     * every "dewey" roster is wiped; below 118000, and only while online, every "title-map" roster
     * is wiped. Any failure is logged under 4002.
     */
    public final void migrateVersion(PackageInfo packageInfo) {
        try {
            AppPrefs.init(this);
            int index = 0;
            Long storedVersion;
            try {
                // Older saves may hold "v" as an int; reading it as a long then throws
                // ClassCastException, so it is read again as an int.
                storedVersion = AppPrefs.prefs.getLong("v", 0L);
            } catch (ClassCastException e) {
                storedVersion = (long) AppPrefs.prefs.getInt("v", 0);
            }
            Long currentVersion = Build.VERSION.SDK_INT < 28 ? Long.valueOf(packageInfo.versionCode)
                    : Long.valueOf(packageInfo.getLongVersionCode());
            if (storedVersion < 108000L) {
                ArrayList list = instance.bankStore.findAll("dewey");
                int size = list.size();
                int i = 0;
                while (i < size) {
                    Object item = list.get(i);
                    i++;
                    ((Roster) item).wipe(instance);
                }
            }
            // When offline this title-map pass is skipped, and the version saved below stays under
            // 118000, so the pass is attempted again on a later start.
            boolean connected = isConnected();
            if (storedVersion < 118000L && connected) {
                ArrayList list = instance.bankStore.findAll("title-map");
                int size = list.size();
                while (index < size) {
                    Object item = list.get(index);
                    index++;
                    ((Roster) item).wipe(instance);
                }
            }
            try {
                AppPrefs.init(this);
                SharedPreferences.Editor editor = AppPrefs.prefs.edit();
                // Example: stored 100000 while offline wipes the dewey rosters and saves 108000,
                // so that wipe is not repeated; the next start online wipes title-map and saves
                // the package version. Online, or at or above 118000, the package version is
                // saved.
                editor.putLong("v", storedVersion < 118000L && !connected ? Math.max(storedVersion, 108000L) : currentVersion);
                editor.apply();
            } catch (Throwable e) {
                DiagnosticLog.logException(null, e);
            }
        } catch (Throwable e) {
            DiagnosticLog.logError(4002, e);
        }
    }

    public final void onBifocalMessage(BifocalMessage bifocalMessage) {
        // Accepts only messages whose JSON dest is "bifocal"; a missing dest reads as an empty
        // string and is dropped. A message that arrives before the bifocal web view exists is
        // dropped too, not queued.
        if (bifocalMessage != null) {
            JSONObject json = bifocalMessage.json;
            if ((json != null ? json.optString("dest") : "").equals("bifocal")) {
                String payload = bifocalMessage.getPayload();
                if (payload != null && bifocalWebView != null) {
                    // Delivered on the main-thread handler, since web views must be used from that
                    // thread.
                    MessageRunnable runnable = new MessageRunnable(this, payload, 0);
                    handler.post(runnable);
                }
            }
        }
    }

    public final void onClientMessage(ClientMessage clientMessage) {
        // Same filter as onBifocalMessage, but for dest "client", the client web view and runnable
        // mode 1.
        if (clientMessage != null) {
            JSONObject json = clientMessage.json;
            if ((json != null ? json.optString("dest") : "").equals("client")) {
                String payload = clientMessage.getPayload();
                if (payload != null && clientWebView != null) {
                    MessageRunnable runnable = new MessageRunnable(this, payload, 1);
                    handler.post(runnable);
                }
            }
        }
    }

    public final void recoverFromWebViewFailure(String name, WebView webView, ErrorInfo errorInfo, String requestUrl) {
        String url = webView.getUrl();
        String error = errorInfo.toString();
        DiagnosticLog.log(4, 4016, "WEBVIEW",
                "Recover from webview failure. Current url: " + url + "; Request url: " + requestUrl + "; Error: "
                        + error);
        // Returns without retrying when the web view has already moved on: its URL is non-null,
        // does not start with the request URL, is not a data: page or about:blank, and the request
        // URL has no "error" in it. For example, current "page/a" with request "page/b" returns
        // here.
        if (url != null && !url.startsWith(requestUrl) && !url.startsWith("data:") && !url.equals("about:blank")
                && !requestUrl.contains("error")) {
            return;
        }
        // Shows the retry page, which becomes a data: URL, so a failure while it is shown passes
        // the check above.
        loadAssetPage(webView, "retrying.html");
        try {
            DiagnosticLog.log(5, 4016, "WEBVIEW",
                    "Retrying displayed. Connected: " + instance.isConnected() + "; Client: " + clientState.describeClients()
                            + "; Error: " + errorInfo.toString() + "; URL: " + requestUrl + "; cachePath: "
                            + clientState.getStoragePath());
        } catch (Throwable e) {
            DiagnosticLog.logError(4016, e);
        }
        Handler retryHandler = handler;
        // Clears every pending callback on the shared handler, including queued message deliveries
        // and web view setup, so that a single retry stays pending.
        retryHandler.removeCallbacksAndMessages(null);
        retryHandler.postDelayed(new RetryRunnable(this, name, requestUrl, webView, errorInfo), retryIntervalMs * retryCount);
    }

    /**
     * Creates whichever web view is missing and reports window visibility 0 (View.VISIBLE) to
     * both, so they run as shown even with no activity attached. Must run on the main thread.
     */
    public final void ensureWebViews() {
        if (clientWebView == null) {
            getClientWebView(null, null, false);
        }
        clientWebView.dispatchWindowVisibilityChanged(0);
        if (bifocalWebView == null) {
            getBifocalWebView(null, null, false);
        }
        bifocalWebView.dispatchWindowVisibilityChanged(0);
    }

    /**
     * Builds the current network info and sends it to the client web view, unless force is false
     * and it matches the last message sent as a string. A reachable network then flushes the
     * activity queue and refreshes the session when the open book has no library URL.
     */
    public final void updateNetworkState(boolean force) {
        try {
            JSONObject networkInfo = buildNetworkInfo();
            if (!force) {
                JSONObject previous = lastNetworkInfo;
                if (previous != null && previous.toString().equals(networkInfo.toString())) {
                    return;
                }
            }
            // Before the client has started and before any title list is loaded, the web views are
            // created early.
            if (!clientStarted && playableTitles.getTitles() == null) {
                // Web views are made on the main thread; the bridge asks from its worker.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    ensureWebViews();
                } else {
                    handler.post(this::ensureWebViews);
                }
            }
            lastNetworkInfo = networkInfo;
            onClientMessage(new ClientMessage(networkInfo));
            DiagnosticLog.log(3, 2, "NETWORK",
                    String.format("connection: %s, reachable: %s, metered: %s", networkInfo.opt("connection"),
                            Boolean.valueOf(networkInfo.optBoolean("reachable")),
                            Boolean.valueOf(networkInfo.optBoolean("metered"))));
            // Defaults to true, so an empty message from a failed buildNetworkInfo still flushes
            // the queue.
            boolean reachable = networkInfo.optBoolean("reachable", true);
            ActivityQueue queue = this.activityQueue;
            if (reachable) {
                queue.flush(null, null);
            }
            if (reachable) {
                NautilusApp app = instance;
                BookSession openbook = app.currentOpenbook;
                if (openbook != null && openbook.libraryUrl == null) {
                    app.refreshSession();
                }
            }
        } catch (Throwable e) {
            DiagnosticLog.logError(4001, e);
        }
    }

    /**
     * Makes the book current only when it has a scope; otherwise it logs and changes nothing.
     * Saved state carries over when the new book's scope equals the old one's, and the book's URL
     * is saved in preferences.
     */
    public final void setCurrentOpenbook(BookSession bookSession) {
        String scope = bookSession.scope;
        if (scope != null) {
            BookSession previous = this.currentOpenbook;
            if (previous != null) {
                String previousScope = previous.scope;
                if (previousScope != null && previousScope.equals(scope)) {
                    bookSession.savedState = this.currentOpenbook.savedState;
                }
            }
            BookSession old = this.currentOpenbook;
            DiagnosticLog.log(2, 0, "BIFOCAL-4690",
                    "Setting current openbook - old - "
                            .concat(old == null ? "null" : "url: " + old.url + " | access: " + old.access));
            DiagnosticLog.log(2, 0, "BIFOCAL-4690",
                    "Setting current openbook - new - url: " + bookSession.url + " | access: " + bookSession.access);
            this.currentOpenbook = bookSession;
            AppPrefs.saveOpenbookUrl(instance, bookSession.openbookUrl);
            // With no current title, a playable book picks its title by the book URL without its
            // query: "open/123?x=1" is matched as "open/123" against each title's openbookUri.
            if (this.currentTitle == null && this.currentOpenbook.isPlayable()) {
                String path = bookSession.openbookUrl.split("\\?")[0];
                TitleList titles = playableTitles;
                TitleMetadata found = null;
                if (titles.getTitles() != null) {
                    Iterator iterator = ((List) titles.getTitles()).iterator();
                    while (iterator.hasNext()) {
                        TitleMetadata titleMetadata = (TitleMetadata) iterator.next();
                        if (titleMetadata.openbookUri.equals(path)) {
                            found = titleMetadata;
                            break;
                        }
                    }
                }
                if (found != null) {
                    // If the found title carries its own book, setCurrentTitle calls back into
                    // this method, which sets the current book a second time; the recursion stops
                    // because currentTitle is set by then.
                    setCurrentTitle(found);
                }
            }
            TitleMetadata title = this.currentTitle;
            // Links the book to the current title when the book's library URL starts with the
            // title's, ignoring case: "LIB/abc/x" matches "lib/abc". A title that already has a
            // book keeps it.
            if (title != null && title.auxiliaryData == null) {
                String libraryUrl = this.currentOpenbook.libraryUrl;
                Locale locale = Locale.US;
                if (libraryUrl != null && this.currentTitle.libraryUrl != null) {
                    if (libraryUrl.toLowerCase(locale).startsWith(this.currentTitle.libraryUrl.toLowerCase(locale))) {
                        this.currentTitle.auxiliaryData = this.currentOpenbook;
                    }
                }
            }
            instance.updateWidgets();
            return;
        }
        DiagnosticLog.log(4, 0, "BIFOCAL-4690", "Current openbook not updated; missing scope");
    }

    /**
     * A title with a name becomes current and is saved. A title with a null or empty name instead
     * clears the title and the book, in memory and in preferences. Switching to a different id, or
     * clearing, posts the same delayed action on the activity queue.
     */
    public final void setCurrentTitle(TitleMetadata titleMetadata) {
        String name = titleMetadata.title;
        if (name != null && !name.isEmpty()) {
            TitleMetadata previous = this.currentTitle;
            if (previous != null && !titleMetadata.id.equals(previous.id)) {
                this.activityQueue.post(new DelayedAction(this, 2));
            }
            // Saved before the field is set, so both hold the new title by the time the book is
            // linked below.
            AppPrefs.saveCurrentTitle(this, titleMetadata);
            this.currentTitle = titleMetadata;
            BookSession openbook = titleMetadata.auxiliaryData;
            if (openbook != null) {
                // A title that carries a book makes that book current too, which also refreshes
                // the widgets, so they are refreshed twice on this path.
                setCurrentOpenbook(openbook);
            } else {
                BookSession current = this.currentOpenbook;
                if (current != null) {
                    String libraryUrl = current.libraryUrl;
                    Locale locale = Locale.US;
                    // Otherwise the existing book is linked to this title under the same
                    // case-insensitive prefix rule as in setCurrentOpenbook.
                    if (libraryUrl != null && this.currentTitle.libraryUrl != null) {
                        if (libraryUrl.toLowerCase(locale).startsWith(this.currentTitle.libraryUrl.toLowerCase(locale))) {
                            this.currentTitle.auxiliaryData = this.currentOpenbook;
                        }
                    }
                }
            }
            updateWidgets();
            return;
        }
        this.currentTitle = null;
        this.currentOpenbook = null;
        AppPrefs.saveCurrentTitle(this, null);
        AppPrefs.saveOpenbookUrl(this, null);
        this.activityQueue.post(new DelayedAction(this, 2));
    }

    public final void clearOpenbook() {
        // Forgets the open book, in memory and in stored preferences; the current title stays.
        this.currentOpenbook = null;
        AppPrefs.saveOpenbookUrl(this, null);
    }

    public final void showDoneToast(String message) {
        // Short toast (duration 0) with the message followed by the localised "done" text.
        Toast.makeText(this, message + ": " + getString(com.brivavan.mobile.android.libby.R.string.dialog_done), 0).show();
    }

    /**
     * WorkManager (NotifierWorker, scheduled by the tracker) starts on demand with the default
     * configuration: the library's own start-up provider is not in this manifest.
     */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // A new default configuration is built on each call, with no custom worker factory or
        // executor.
        return new androidx.work.Configuration.Builder().build();
    }
}
