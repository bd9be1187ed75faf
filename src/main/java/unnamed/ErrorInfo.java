package unnamed;

import android.util.Pair;
import android.util.SparseArray;

import java.util.HashMap;

/**
 * Merged class; kind picks what it is.
 * Kind 0: a web view or load error. code is the HTTP status (0 when there is none), extra the
 * exception's type name (a String), reason and cause tell what went wrong (describe()).
 * Kind 1: the download state of the worker store (BankStore kind 27). code is the most downloads
 * run at once, entries maps a roster key to whether its downloads are stopped (Boolean), pending
 * holds the entries waiting for the network (entry id to Pair(Roster, RosterEntry)), and extra
 * (a SparseArray) holds the DownloadTask of each queued or running entry by entry id. Kind 1 is
 * used under its own lock.
 */
public class ErrorInfo {
    public final int kind;
    public int code;
    public Object extra;
    public String reason;
    public Throwable cause;
    public HashMap<String, Boolean> entries;
    public HashMap<Integer, Pair<Roster, RosterEntry>> pending;

    public ErrorInfo(int kind) {
        this.kind = kind;
    }

    public ErrorInfo(int kind, String reason, Throwable cause) {
        this.kind = kind;
        this.reason = reason;
        this.cause = cause;
        if (cause != null) {
            extra = cause.getClass().getName();
        }
    }

    /** Kind 0: the reason, followed by the cause's message when there is one. */
    public String describe() {
        if (cause != null && cause.getMessage() != null) {
            return reason != null ? reason + ": " + cause.getMessage() : cause.getMessage();
        }
        return reason;
    }

    /** Kind 1: whether the entry is queued or downloading; false once released (cancelled). */
    public synchronized boolean isActive(int entryId) {
        return ((SparseArray) extra).get(entryId) != null;
    }

    /** Kind 1: drops the entry from the queued and running ones. */
    public synchronized void release(int entryId) {
        ((SparseArray) extra).remove(entryId);
    }

    @Override
    public String toString() {
        if (kind != 0) {
            return super.toString();
        }
        return "status: " + code + "; type: " + extra + "; reason: " + describe();
    }
}
