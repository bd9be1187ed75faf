/*
 * Downloads one roster entry's file over HTTP into a temp file, resuming with a Range header when
 * a partial temp file exists, then renames it to the final file while posting progress and result
 * messages on the message bus. run drives each attempt: it checks free space, builds the request,
 * branches on the response code and calls writeStream for the body. On failure it hands off to
 * tryRetry, which may call run again on the same task, so fields such as retryCount, tempFile and
 * totalBytes carry over between attempts. When no entry of the roster is still active, it posts
 * either the whole roster or the last event.
 */
package unnamed;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class DownloadTask implements Runnable {
    /**
     * Compared against 3 in tryRetry; the 416 branch of run also increments it.
     */
    public volatile int retryCount;
    public Roster rosterEntry;
    public RosterEntry request;
    public File tempFile;
    public File finalFile;
    public NautilusApp app;
    /**
     * Used for the free-space check and as the progress denominator; it starts as the request's
     * expected size and is replaced by the response's content-length before the body is streamed.
     */
    public long totalBytes;
    public long freeSpaceBytes;
    /**
     * Last posted progress fraction; writeStream posts again only when the fraction rises more
     * than 0.2 above it.
     */
    public float progress;
    public long bytesDownloaded;
    public boolean cancelled;

    /**
     * Used on a 410 response: creates an empty final file if none exists and deletes any partial
     * temp file, swallowing IO errors.
     */
    public final void resetFiles() {
        try {
            if (this.finalFile != null && !this.finalFile.exists()) {
                this.finalFile.createNewFile();
            }
            if (this.tempFile != null && this.tempFile.exists()) {
                this.tempFile.delete();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Waits half a second, then decides. If online and the roster key is not marked stopped, it
     * calls run again while retryCount is below 3 and returns true, or returns false once three
     * retries are spent so the caller logs the failure. If offline or stopped, it releases the
     * request, reschedules it through the worker store and returns true.
     */
    public final boolean tryRetry() {
        try {
            Thread.sleep(500L);
        } catch (Throwable ignored) {
        }
        if (this.app.isConnected()) {
            String rosterKey = this.rosterEntry.key;
            ErrorInfo stateStore = (ErrorInfo) this.app.workerStore.store;
            boolean stopped;
            synchronized (stateStore) {
                // A missing key counts as not stopped; the map is read only while holding the
                // store's monitor.
                stopped = ((HashMap) stateStore.entries).containsKey(rosterKey)
                        ? (Boolean) ((HashMap) stateStore.entries).get(rosterKey) : false;
            }
            if (!stopped) {
                if (this.retryCount < 3) {
                    this.retryCount++;
                    // Runs synchronously, so the retried attempt, with its own messages, finishes
                    // before this returns.
                    this.run();
                    return true;
                }
                return false;
            }
        }
        ((ErrorInfo) this.app.workerStore.store).release(this.request.id);
        this.app.workerStore.reschedule(this.rosterEntry, this.request);
        return true;
    }

    /**
     * Copies the body into tempFile in 1024-byte chunks and renames it to finalFile. isResume,
     * passed to openOutput, is true only for 206 Partial Content with a positive existingBytes
     * offset. Returns without reading when tempFile is null or cannot be created; any throwable
     * goes back to run unchanged through sneakyThrow.
     */
    public final void writeStream(InputStream input, int responseCode, long existingBytes)
            throws IOException {
        OutputStream output = null;
        try {
            try {
                if (this.tempFile == null) {
                    return;
                }
                File parentDir = this.tempFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }
                boolean tempExists = this.tempFile.exists();
                // Goes on when the file already exists or was just created; only a failed create
                // aborts.
                if (tempExists ? false : !this.tempFile.createNewFile()) {
                    return;
                }
                boolean isResume = responseCode == 206 && existingBytes > 0;
                output = request.openOutput(this.tempFile, isResume);
                byte[] buffer = new byte[1024];
                // Each attempt counts its own bytes against its own totalBytes.
                this.bytesDownloaded = 0;
                this.progress = 0;
                // Checked before the first read, so a request released before streaming starts
                // writes nothing.
                this.cancelled = !((ErrorInfo) app.workerStore.store).isActive(request.id);
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1 && !this.cancelled) {
                    this.bytesDownloaded += bytesRead;
                    float currentProgress = (float) this.bytesDownloaded / this.totalBytes;

                    // With totalBytes 10000 and full reads, the first post comes at 2048 bytes
                    // (0.2048), the next once the fraction passes 0.4048, at 4096 bytes.
                    if (currentProgress > this.progress + 0.2) {
                        this.progress = currentProgress;
                        MultiHolder.postProgress(this.rosterEntry, request, currentProgress);
                    }
                    output.write(buffer, 0, bytesRead);
                    this.cancelled = !((ErrorInfo) app.workerStore.store).isActive(request.id);
                }
                // Closed before the rename so the written bytes are in the temp file; the finally
                // block repeats the close for early returns and exceptions.
                IoUtils.closeInput(input);
                IoUtils.closeOutput(output);
                if (this.cancelled) {
                    if (this.tempFile != null) {
                        this.tempFile.delete();
                    }
                } else if (this.tempFile == null || !this.tempFile.renameTo(this.finalFile)) {
                    this.tempFile.delete();
                }
            } finally {
                IoUtils.closeInput(input);
                IoUtils.closeOutput(output);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Posts a client analytics message with the roster's id, version and group and the entry URL,
     * named roster:error:storage with the missing byte count when shortfall is positive, otherwise
     * roster:error. It then marks the request inactive and releases it; any failure is swallowed.
     * Example: 5000 bytes expected and 3000 free gives bytes 2000.
     */
    public final void reportStorageShortfall(long shortfall) {
        RosterEntry request = this.request;
        Roster roster = this.rosterEntry;
        try {
            JSONObject analytics = new JSONObject();
            analytics.accumulate("dest", "client");
            if (shortfall > 0) {
                analytics.accumulate("name", "roster:error:storage");
                analytics.accumulate("bytes", Long.valueOf(shortfall));
            } else {
                analytics.accumulate("name", "roster:error");
            }

            JSONObject rosterJson = new JSONObject();
            rosterJson.accumulate("id", roster.rosterId);
            rosterJson.accumulate("version", roster.version);
            rosterJson.accumulate("group", roster.group);
            analytics.accumulate("roster", rosterJson);

            JSONObject entryJson = new JSONObject();
            entryJson.accumulate("url", request.url);
            analytics.accumulate("entry", entryJson);

            MessageBus.instance.post(new ClientMessage(analytics));
            request.active = false;
            ((ErrorInfo) this.app.workerStore.store).release(request.id);
        } catch (Throwable thrown) {
        }
    }

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        int statusCode = 0;
        EventRecord eventRecord = null;
        try {
            Roster roster = this.rosterEntry;
            RosterEntry request = this.request;

            try {
                eventRecord = new EventRecord(18, false);
                eventRecord.roster = roster;
                eventRecord.entry = request;

                File storageDir = (File) this.app.clientState.id;
                // A missing storage directory counts as zero free space, so any positive expected
                // size fails the check below.
                this.freeSpaceBytes = storageDir != null ? storageDir.getFreeSpace() : 0;
                this.totalBytes = this.request.expectedSize.intValue();

                // Not enough room: the event is posted with status 0 along with a shortfall
                // report, and no connection is opened.
                if (this.freeSpaceBytes < this.totalBytes) {
                    eventRecord.statusCode = statusCode;
                    MessageBus.instance.post(new ClientMessage(eventRecord.toJson()));
                    reportStorageShortfall(this.totalBytes - this.freeSpaceBytes);
                } else {
                    String downloadUrl = this.request.requestUrl;
                    // Paths not starting with http, which also covers https, are prefixed with the
                    // app's root URL string resource.
                    if (!downloadUrl.startsWith("http")) {
                        String baseUrl = this.app.getString(R.string.root_url);
                        downloadUrl = baseUrl + downloadUrl;
                    }
                    connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                    connection.setReadTimeout(15000);
                    connection.setConnectTimeout(15000);
                    connection.setUseCaches(false);

                    if (this.request.method != null && this.request.method.length() > 0) {
                        connection.setRequestMethod(this.request.method);
                    }

                    if (this.request.headers != null) {
                        for (Object key : this.request.headers.keySet().toArray()) {
                            String name = (String) key;
                            for (Object value : (List) this.request.headers.get(name)) {
                                connection.setRequestProperty(name, (String) value);
                            }
                        }
                    }

                    this.request.prepareTempFile();
                    this.tempFile = this.request.tempFile;
                    long tempFileSize = this.tempFile != null ? this.tempFile.length() : 0;

                    // A non-empty partial file triggers a resume; the offset comes from
                    // resumeOffset, not the file length, and is sent open-ended, as in
                    // bytes=4096-.
                    if (tempFileSize > 0) {
                        tempFileSize = this.request.resumeOffset();
                        connection.setRequestProperty("Range", "bytes=" + tempFileSize + "-");
                    }

                    connection.setRequestProperty("Access-Control-Allow-Origin", "*");

                    if (this.request.body != null && this.request.body.length() > 0) {
                        connection.setDoOutput(true);
                        OutputStream os = connection.getOutputStream();
                        os.write(this.request.body.getBytes("UTF-8"));
                        os.close();
                    }

                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    // Success codes and 410 Gone both record the response on the request and save
                    // it before any body is read.
                    if (responseCode < 400 || responseCode == 410) {
                        this.request.applyResponse(connection);
                        this.app.bankStore.saveRequest(this.request);

                        // Temp and final paths are read again after applyResponse has updated the
                        // request.
                        this.request.prepareTempFile();
                        this.tempFile = this.request.tempFile;
                        this.request.prepare();
                        this.finalFile = this.request.file;

                        eventRecord.statusCode = this.request.statusCode;
                        eventRecord.contentLength = this.request.contentLength;

                        // 410 Gone has no body to fetch: the final file is created empty and
                        // progress is set to 1.
                        if (responseCode == 410) {
                            this.resetFiles();
                            MultiHolder.postProgress(this.rosterEntry, this.request, 1.0F);
                        }

                        if (responseCode < 400) {
                            if (this.request.prepare()) {
                                // Already on disk: no event is reported for this request
                                eventRecord = null;
                            } else {
                                // getHeaderFieldInt falls back to expectedSize when the header is
                                // missing or not a number.
                                this.totalBytes = connection.getHeaderFieldInt("content-length",
                                        this.request.expectedSize);
                                this.writeStream(connection.getInputStream(), responseCode, tempFileSize);
                            }
                        }
                    } else if (responseCode != 416) {
                        // Any other error code is saved on the request and posted with the
                        // server's status.
                        this.request.applyResponse(connection);
                        this.app.bankStore.saveRequest(this.request);
                        eventRecord.statusCode = responseCode;
                        MessageBus.instance.post(new ClientMessage(eventRecord.toJson()));
                    } else {
                        // 416 Range Not Satisfiable means the resume offset was rejected: the
                        // partial file is deleted and run restarts with no Range header.
                        this.request.prepareTempFile();
                        if (this.request.tempFile != null) {
                            this.request.prepareTempFile();
                            this.request.tempFile.delete();
                        }
                        this.retryCount++;
                        this.run();
                        // The retry has already released the request and reported it.
                        return;
                    }

                    // Once prepare returns true, the request is released, marked inactive and
                    // written back over the roster entry with the same id, all under the list's
                    // lock.
                    if (this.request.prepare()) {
                        if (eventRecord != null) {
                            MessageBus.instance.post(new ClientMessage(eventRecord.toJson()));
                        }
                        synchronized (this.rosterEntry.entries) {
                            ((ErrorInfo) this.app.workerStore.store).release(this.request.id);
                            this.request.active = false;
                            for (int i = 0; i < this.rosterEntry.entries.size(); i++) {
                                if (this.rosterEntry.entries.get(i).id == this.request.id) {
                                    this.rosterEntry.entries.remove(i);
                                    this.rosterEntry.entries.add(i, this.request);
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (IOException ioe) {
                // Retries are spent: the error is logged, the temp file deleted and free space
                // measured again, so a disk that filled during the download is reported as a
                // shortfall.
                if (!tryRetry()) {
                    DiagnosticLog.logError(2001, ioe);
                    if (this.tempFile != null) {
                        DiagnosticLog.log(5, 2001, "DOWNLOAD", this.tempFile.getAbsolutePath());
                        this.tempFile.delete();
                    }

                    File storageDir = (File) this.app.clientState.id;
                    long freeSpace = storageDir != null ? storageDir.getFreeSpace() : 0L;
                    this.freeSpaceBytes = freeSpace;
                    long needed = this.totalBytes - freeSpace;

                    if (needed > 0) {
                        reportStorageShortfall(needed);
                    }

                    if (eventRecord != null) {
                        eventRecord.statusCode = statusCode;
                        MessageBus.instance.post(new ClientMessage(eventRecord.toJson()));
                    }
                }
            } catch (Throwable error) {
                // Other failures take the same retry path but keep the temp file and skip the
                // storage check.
                if (!tryRetry()) {
                    DiagnosticLog.logError(2001, error);
                    if (this.tempFile != null) {
                        DiagnosticLog.log(5, 2001, "DOWNLOAD", this.tempFile.getAbsolutePath());
                    }
                    if (eventRecord != null) {
                        eventRecord.statusCode = statusCode;
                        MessageBus.instance.post(new ClientMessage(eventRecord.toJson()));
                    }
                }
            } finally {
                IoUtils.disconnect(connection);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

        // Reached after each attempt except the 416 restart, which returns early; only when no
        // entry is active does a roster-level message go out.
        int activeCount = 0;
        synchronized (this.rosterEntry.entries) {
            for (RosterEntry entry : (List<RosterEntry>) this.rosterEntry.entries) {
                if (entry.active) {
                    activeCount++;
                }
            }
        }
        if (activeCount == 0) {
            if (this.rosterEntry.isComplete()) {
                MessageBus.instance.post(new ClientMessage(
                        this.app.clientState.toMessage(this.rosterEntry.toJson(true))));
            } else if (eventRecord != null) {
                eventRecord.statusCode = statusCode;
                MessageBus.instance.post(new ClientMessage(eventRecord.toJson()));
            }
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
