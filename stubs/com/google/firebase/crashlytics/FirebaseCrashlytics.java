/*
 * STAND-IN for com.google.firebase:firebase-crashlytics (FirebaseCrashlytics), which no package
 * registry reachable from this build serves. It has only the calls the app makes, with the real
 * signatures. It keeps what it is given (user id, custom keys) and writes it, and every recorded
 * exception, to the app's diagnostic log; nothing is sent anywhere. Replace it with the real
 * library where that can be had.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.DiagnosticLog;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private String userId;
    private final Map<String, String> customKeys = new LinkedHashMap<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
        DiagnosticLog.log(Log.DEBUG, 0, "CRASHLYTICS", "user id: " + identifier);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        DiagnosticLog.log(Log.DEBUG, 0, "CRASHLYTICS", key + ": " + value);
    }

    public synchronized void recordException(Throwable throwable) {
        DiagnosticLog.logException("Non-fatal exception; user id: " + userId + "; keys: " + customKeys, throwable);
    }
}
