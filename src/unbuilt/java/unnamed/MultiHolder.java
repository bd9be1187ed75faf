/*
 * Holds three untyped slots, info, id and tags, whose contents are set by an integer kind that
 * each constructor picks; the methods cast the slots back to the types their kind stored. The
 * kinds cover a share intent with a chooser, a reader for styled attributes, topic subscription
 * requests with an operation queue kept in SharedPreferences, a timed-cue list, a reflective
 * method caller, a work request builder, a writer that sends data to a track output with an
 * adjusted time, and name/value chains printed by toString. Construction must match use, because a
 * method called on a holder of another kind finds other types in the slots. postCallback,
 * addHolder, loadFont and buildWorkSpec replace slot contents, so a holder carries state between
 * calls. c must run before b, since b reads the adjuster and track output that c stores.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;

import com.google.firebase.messaging.FirebaseMessaging;
import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Library pieces of the first commit's merged MultiHolder that nothing in the app calls, moved
// here verbatim (see REPORT-E section 2a). The app kinds 1 and 5 stay in src/main/java/unnamed/MultiHolder.java.
// Not built; the switch-case pieces come from the MultiHolder(int, String) constructor and toString().
public class MultiHolder implements p72, zy1, yy1, jh2, os1
{

    // ---- first commit lines 64-64 ----
    public static MultiHolder sInstance;

    // ---- first commit lines 106-123 ----
            case 4:
                /**
                 * Kind 4 stores video/mp2t and externalId, each passed through ql1.k, in builder
                 * fields m and n. The resulting format goes into id, where c and b later read it.
                 */
                kp0 formatBuilder = new kp0();
                formatBuilder.m = ql1.k("video/mp2t");
                formatBuilder.n = ql1.k(externalId);
                id = new androidx.media3.common.b(formatBuilder);
                break;
            /**
             * Kind 18 starts a name/value chain. info and tags both point at one empty kind-17
             * head: addHolder appends after tags, the tail, and toString walks from info.tags.
             */
            case 18:
                this.info = this.tags = new MultiHolder(17);
                this.id = externalId;
                break;
            /**
             * Any other kind puts one DataStore head in both info and tags; toString case 0 walks
             * that chain through DataStore.second.
             */
            default:
                this.info = this.tags = new DataStore(2, false);
                this.id = externalId;

    // ---- first commit lines 127-152 ----
    public MultiHolder(Object info, String id, Object tags, int kind)
    {
        // Stores the three slots exactly as given, with no checks; the kind decides how later
        // methods read them.
        this.kind = kind;

        this.info = info;
        this.id = id;
        this.tags = tags;
    }

    public MultiHolder(zy1 appContext, zy1 clock, zy1 componentMonitor, int kind)
    {
        // The providers go to id, info and tags in that order; get() for kind 6 calls get() on
        // each of them to build a t9.
        this.kind = kind;

        id = appContext;
        info = clock;
        tags = componentMonitor;
    }

    public MultiHolder(Context context, LocationManager locationManager)
    {
        kind = 14;
        tags = new rh2();
        id = context;
        info = locationManager;
    }


    // ---- first commit lines 165-274 ----
    public MultiHolder(Context context, TypedArray typedArray)
    {
        // Kind 11 pairs a TypedArray with its context. The readers below resolve resource IDs
        // against the context in id, and recycleArray must be called once reading is done, since a
        // recycled TypedArray may not be read again.
        kind = 11;

        id = context;
        info = typedArray;
    }

    public MultiHolder(Activity activity)
    {
        kind = 9;
        Context base = activity;
        // The calling package is put under both the androidx and the support-library extra keys,
        // so a receiver reading either key finds it.
        Intent intent = new Intent().setAction(Intent.ACTION_SEND);
        info = intent;
        intent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", activity.getPackageName());
        intent.putExtra("android.support.v4.app.EXTRA_CALLING_PACKAGE", activity.getPackageName());
        intent.addFlags(524288);
        Activity launchingActivity;
        // Unwrap the context chain until the hosting activity is found
        while (true)
        {
            // Because the argument is already an Activity, which is a ContextWrapper, the first
            // pass stops with that same activity. A context chain that ends in a non-wrapper
            // yields null instead.
            if (!(base instanceof ContextWrapper))
            {
                launchingActivity = null;
                break;
            }

            if (base instanceof Activity)
            {
                launchingActivity = (Activity) base;
                break;
            }

            base = ((ContextWrapper) base).getBaseContext();
        }

        // The calling activity's component name is added under both key sets only when an activity
        // was found.
        if (launchingActivity != null)
        {
            ComponentName componentName = launchingActivity.getComponentName();
            ((Intent) info).putExtra("androidx.core.app.EXTRA_CALLING_ACTIVITY", componentName);
            ((Intent) info).putExtra("android.support.v4.app.EXTRA_CALLING_ACTIVITY", componentName);
        }
    }

    public MultiHolder(v51 delegate)
    {
        // Kind 7 wraps the delegate in u51 and posts through a Handler on the main looper;
        // postCallback keeps its latest runnable in tags.
        kind = 7;
        id = new u51(delegate);
        info = new Handler(Looper.getMainLooper());
    }

    public MultiHolder(SharedPreferences preferences, ScheduledThreadPoolExecutor executor)
    {
        kind = 10;

        // Kind 10 is the topic operation queue. The ArrayDeque in info is guarded by its own
        // monitor in loadOperationQueue, and id holds the preferences it is loaded from.
        info = new ArrayDeque<String>();
        id = preferences;
        tags = executor;
    }

    public MultiHolder(am0 firebaseApp, FirebaseMessaging firebaseMessaging, im0 firebaseInstallations)
    {
        kind = 12;

        // The slot order differs from the parameter order: id holds the installations object, info
        // the app and tags the messaging instance. updateTopicSubscription reads info as the app.
        id = firebaseInstallations;
        info = firebaseApp;
        tags = firebaseMessaging;
    }

    public MultiHolder(ArrayList cues)
    {
        kind = 15;

        // id keeps an unmodifiable copy of the cue list, so later changes to the caller's
        // ArrayList do not reach it.
        id = Collections.unmodifiableList(new ArrayList<>(cues));
        // info holds each cue's b and c side by side: cue i's b at 2i and its c at 2i+1, which f
        // reads as start and end. For cues (0,5) and (3,8), info is [0,5,3,8].
        info = new long[cues.size() * 2];
        for (int i = 0; i < cues.size(); i++)
        {
            gw2 cue = (gw2) cues.get(i);
            int index = i * 2;
            ((long[]) info)[index] = cue.b;
            ((long[]) info)[index + 1] = cue.c;
        }
        // tags is a sorted copy of every start and end time, [0,3,5,8] in that example; a, d and j
        // index into it, while f uses the unsorted pairs.
        tags = Arrays.copyOf((long[]) info, ((long[]) info).length);
        Arrays.sort((long[]) tags);
    }

    public MultiHolder(Class<?> workerClass)
    {
        kind = 2;

        // A random UUID becomes the work id. Its string is the first iz2 argument and the worker
        // class name the third, with the other arguments given as null, zero or false.
        UUID uuid = UUID.randomUUID();
        this.id = uuid;
        info = new iz2(Objects.requireNonNull(((UUID) this.id).toString()), null, workerClass.getName(), null, null, null, 0L, 0L, 0L, null, 0, null, 0L, 0L, 0L, 0L, false, null, 0, 0L, 0, 0, null, null, 33554426);

        // Insertion order is kept and a duplicate tag is dropped; the worker class name is the
        // first tag.
        Collection<String> tagSet = new LinkedHashSet<>(ba1.G(1));
        tagSet.add(workerClass.getName());
        tags = tagSet;
    }

    /**
     * Builds a kind-11 holder from obtainStyledAttributes, with the style attribute and style
     * resource passed first; the caller must call recycleArray on the result when finished.
     */
    public static MultiHolder fromStyledAttributes(int defStyleAttr, int defStyleRes, Context context, AttributeSet set, int[] attrs)
    {
        return new MultiHolder(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes));
    }


    // ---- first commit lines 303-348 ----
    public Intent createChooser()
    {
        // The stored intent itself is changed, with no copy made, so each call builds on the last.
        final Intent chooserIntent = ((Intent) info);
        // Two or more streams switch to ACTION_SEND_MULTIPLE with the whole list, and one stream
        // goes into EXTRA_STREAM.
        if (((ArrayList) tags) != null && ((ArrayList) tags).size() > 1)
        {
            chooserIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            chooserIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList) tags);
            cj.B(chooserIntent, ((ArrayList) tags));
        }
        else
        {
            chooserIntent.setAction(Intent.ACTION_SEND);
            if (((ArrayList) tags) != null && !((ArrayList) tags).isEmpty())
            {
                chooserIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable) ((ArrayList) tags).get(0));
                cj.B(chooserIntent, ((ArrayList) tags));
            }
            else
            {
                // With no streams, the stream extra, the clip data and the read-grant flag that an
                // earlier call may have set are all cleared.
                chooserIntent.removeExtra(Intent.EXTRA_STREAM);
                chooserIntent.setClipData(null);
                chooserIntent.setFlags(chooserIntent.getFlags() & ~Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        // The chooser title comes from id, and null means no IntentSender is told of the choice.
        return Intent.createChooser(chooserIntent, ((CharSequence) id), null);
    }

    @Override
    public void l(d83 task)
    {
        // Runs when the task completes: it removes the key from owner.a while holding that map's
        // lock, then cancels the scheduled future without interrupting it if it is already
        // running.
        l52 owner = (l52) info;
        String key = (String) id;
        Future future = (ScheduledFuture) tags;
        qc2 pending = owner.a;
        synchronized (pending)
        {
            pending.remove(key);
        }
        future.cancel(false);
    }


    // ---- first commit lines 416-558 ----
    public static Object fetch(d83 task)
    {
        // Waits at most 30 seconds through ba1.b. IOException and RuntimeException causes are
        // rethrown as they are, and other causes are wrapped in IOException. Interruption and
        // timeout become IOException with SERVICE_NOT_AVAILABLE, and the outer block passes
        // everything to rethrowUnchecked, so the method declares no checked exceptions.
        try
        {
            try
            {
                return ba1.b(task, 30L, TimeUnit.SECONDS);
            }
            catch (ExecutionException exception)
            {
                Throwable cause = exception.getCause();
                if ((cause instanceof IOException))
                {
                    throw ((IOException) cause);
                }
                if ((cause instanceof RuntimeException))
                {
                    throw ((RuntimeException) cause);
                }
                throw new IOException(exception);
            }
            catch (InterruptedException exception)
            {
                throw new IOException("SERVICE_NOT_AVAILABLE", exception);
            }
            catch (TimeoutException exception)
            {
                throw new IOException("SERVICE_NOT_AVAILABLE", exception);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrowUnchecked(throwable);
        }
    }

    public void updateTopicSubscription(String topic, String authToken, String installationId, String operation)
    {
        try
        {
            am0 firebaseApp = (am0) info;
            // Without both an auth token and an installation ID, c.r gets a message and no request
            // is sent.
            if (authToken != null && installationId != null)
            {
                firebaseApp.a();
                pm0 options = firebaseApp.c;
                String projectId = options.g;
                firebaseApp.a();
                String apiKey = options.a;
                // Without a project ID, no request is made and c.r is called instead.
                if (projectId != null)
                {
                    // The path has the form
                    // projects/{projectId}/registrations/{installationId}/topicSubscriptions/{topic}:{operation}.
                    URL url = new URL(ah1.p(ll0.j("https://fcmregistrations.googleapis.com/v1/projects/", projectId,
                            "/registrations/", installationId, "/topicSubscriptions/"), topic, ":", operation));
                    if (Log.isLoggable("FirebaseMessaging", 3))
                    {
                        Log.d("FirebaseMessaging",
                                ll0.j("Topic ", operation, " for: ", topic, " with url: ").append(url).toString());
                    }
                    // The POST sends no body; the API key and the installations token travel as
                    // headers.
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("x-goog-api-key", apiKey);
                    connection.setRequestProperty("x-goog-firebase-installations-auth", authToken);
                    connection.setDoOutput(false);
                    int responseCode;
                    try
                    {
                        // Only the status code is read. An IOException here becomes
                        // SERVICE_NOT_AVAILABLE, and the connection is disconnected either way.
                        responseCode = connection.getResponseCode();
                    }
                    catch (IOException e)
                    {
                        throw new IOException("SERVICE_NOT_AVAILABLE", e);
                    }
                    finally
                    {
                        connection.disconnect();
                    }
                    // A 2xx status returns. 403 and 404 throw with the response message, other
                    // codes below 500 throw with the status, for example 400 gives failed with
                    // status: 400, and 500 or above calls c.r and returns without throwing.
                    if (responseCode >= 200 && responseCode < 300)
                    {
                        if (Log.isLoggable("FirebaseMessaging", 3))
                        {
                            Log.d("FirebaseMessaging", "Topic " + operation + " for: " + topic + " succeeded.");
                        }
                        return;
                    }
                    if (responseCode != 404 && responseCode != 403)
                    {
                        if (responseCode < 500)
                        {
                            throw new IOException("Topic " + operation + " failed with status: " + responseCode);
                        }
                        c.r("INTERNAL_SERVER_ERROR");
                        return;
                    }
                    if (Log.isLoggable("FirebaseMessaging", 3))
                    {
                        Log.d("FirebaseMessaging",
                                ah1.r("Topic ", operation, " failed: ").append(connection.getResponseMessage()).toString());
                    }
                    throw new IOException(ah1.r("Topic ", operation, " failed: ").append(connection.getResponseMessage())
                            .toString());
                }
                c.r("Project ID or API Key is missing");
                return;
            }
            c.r("FIS auth token or FIS ID is empty");
        }
        catch (Throwable throwable)
        {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Any runnable posted earlier is run directly here before being replaced, so tags tracks only
     * the latest one. The new runnable is posted at the front of the main queue.
     */
    public void postCallback(j51 callback)
    {
        b92 pending = (b92) tags;
        if (pending != null)
        {
            pending.run();
        }
        b92 runnable = new b92((u51) id, callback);
        tags = runnable;
        ((Handler) info).postAtFrontOfQueue(runnable);
    }


    // ---- first commit lines 738-750 ----
    public void addHolder(String name, Object value)
    {
        // Appends a kind-17 node after the current tail and makes it the new tail. The node holds
        // the value in info and the name in id, as toString case 18 reads them.
        MultiHolder holder = new MultiHolder(17);
        ((MultiHolder) tags).tags = holder;
        tags = holder;
        holder.info = value;
        holder.id = name;
    }


    // ---- first commit lines 929-1023 ----
    public Object invokeMethod(Object target, Object... args)
    {
        try
        {
            // The method is looked up again on the target's runtime class at each call.
            Method method = findMethod(target.getClass());
            if (method == null)
            {
                // The AssertionError, an IllegalAccessException wrapped as its cause, and an
                // InvocationTargetException from the call itself all reach the outer catch and go
                // to rethrowUnchecked.
                throw new AssertionError("Method " + ((String) id) + " not supported for object " + target);
            }

            try
            {
                return method.invoke(target, args);
            }
            catch (IllegalAccessException e)
            {
                AssertionError error = new AssertionError("Unexpectedly could not call: " + method);
                error.initCause(e);
                throw error;
            }
        }
        catch (Throwable throwable)
        {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * A missing method or an IllegalAccessException returns quietly. An exception thrown by the
     * invoked method is rethrown if it is a RuntimeException; anything else, including an Error,
     * is wrapped in AssertionError as its cause.
     */
    public void invokeQuietly(Object target, Object... args)
    {
        try
        {
            Method method = findMethod(target.getClass());
            if (method == null)
            {
                return;
            }

            try
            {
                method.invoke(target, args);
            }
            catch (IllegalAccessException e)
            {
                return;
            }
        }
        catch (InvocationTargetException e)
        {
            Throwable targetException = e.getTargetException();
            if (targetException instanceof RuntimeException)
            {
                throw ((RuntimeException) targetException);
            }
            Error throwable = new AssertionError("Unexpected exception");
            throwable.initCause(targetException);
            throw throwable;
        }
    }

    public Method findMethod(Class<?> target)
    {
        Method method;
        try
        {
            // getMethod finds public methods, inherited ones included, named by id with the
            // parameter types in tags. A missing method gives null.
            method = target.getMethod((String) id, (Class[]) tags);
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }

        // Bit 1 of the modifiers is Modifier.PUBLIC.
        boolean methodPublic = (method.getModifiers() & 1) != 0;
        if (!methodPublic)
        {
            return null;
        }

        // A non-null info must accept the return type: with info set to CharSequence.class, a
        // method returning String is accepted and one returning Object is rejected.
        if (((Class<?>) info) == null || ((Class<?>) info).isAssignableFrom(method.getReturnType()))
        {
            return method;
        }
        return null;
    }


    // ---- first commit lines 1038-1369 ----
    public ColorStateList getColorStateList(int index)
    {
        // A nonzero resource ID is first resolved through q50.q with the context in id. If that
        // gives null, or there is no resource ID, the array's own getColorStateList is used.
        TypedArray array = (TypedArray) info;
        if (array.hasValue(index))
        {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0)
            {
                ColorStateList colorStateList = q50.q((Context) id, resourceId);
                if (colorStateList != null)
                {
                    return colorStateList;
                }
            }
        }
        return array.getColorStateList(index);
    }

    public Drawable getDrawable(int index)
    {
        TypedArray array = (TypedArray) info;
        if (array.hasValue(index))
        {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0)
            {
                // Unlike the color reader, a nonzero resource ID always goes to
                // DiagnosticLog.getDrawable, with no fallback to the array.
                return DiagnosticLog.getDrawable((Context) id, resourceId);
            }
        }
        return array.getDrawable(index);
    }

    public Drawable getThemedDrawable(int index)
    {
        if (((TypedArray) info).hasValue(index))
        {
            final int resourceId = ((TypedArray) info).getResourceId(index, 0);
            if (resourceId != 0)
            {
                // Resolution goes through the shared a8 instance while holding its lock. No value
                // or a zero ID returns null, and the array is never asked.
                a8 drawableManager = a8.a();
                Context context = (Context) id;
                synchronized (drawableManager)
                {
                    return drawableManager.a.d(context, resourceId, true);
                }
            }
        }
        return null;
    }

    public Typeface loadFont(int index, int style, y8 fontCallback)
    {
        int resourceId = ((TypedArray) info).getResourceId(index, 0);
        // A zero resource ID or a restricted context returns null.
        if (resourceId == 0)
        {
            return null;
        }

        // The TypedValue is made on first use and kept in tags, so later calls reuse it; this
        // happens even when the context then turns out to be restricted.
        TypedValue typedValue = (TypedValue) tags;
        if (typedValue == null)
        {
            typedValue = new TypedValue();
            tags = typedValue;
        }
        Context context = (Context) id;
        if (context.isRestricted())
        {
            return null;
        }
        return c42.a(context, resourceId, typedValue, style, fontCallback, true, false);
    }

    public void recycleArray()
    {
        ((TypedArray) info).recycle();
    }

    public static MultiHolder loadOperationQueue(SharedPreferences sharedPreferences, ScheduledThreadPoolExecutor scheduledThreadPoolExecutor)
    {
        MultiHolder multiHolder = new MultiHolder(sharedPreferences, scheduledThreadPoolExecutor);
        // Clearing and refilling both happen under the deque's own monitor.
        synchronized ((ArrayDeque<String>) multiHolder.info)
        {
            ((ArrayDeque<String>) multiHolder.info).clear();
            String queue = ((SharedPreferences) multiHolder.id).getString("topic_operation_queue", "");
            // Rebuilds the queue from topic_operation_queue. A value without a comma loads
            // nothing; otherwise it is split on commas, keeping trailing empty fields, and the
            // empty fields are then dropped. So a,b, gives [a, b], while a alone gives an empty
            // queue.
            if (!TextUtils.isEmpty(queue) && queue.contains(","))
            {
                String[] split = queue.split(",", -1);
                if (split.length == 0)
                {
                    Log.e("FirebaseMessaging", "Corrupted queue. Please check the queue contents and item separator provided");
                }
                for (String operation : split)
                {
                    if (!TextUtils.isEmpty(operation))
                    {
                        ((ArrayDeque<String>) multiHolder.info).add(operation);
                    }
                }
            }
        }
        return multiHolder;
    }

    @Override
    public void c(ql2 adjuster, pk0 output, zo2 idGenerator)
    {
        // Must run before b: it stores the adjuster in info and the track output in tags, then
        // sends the stored format. idGenerator.a() and b() are called before its d field is read
        // as the track ID passed to output.k.
        this.info = adjuster;
        idGenerator.a();
        idGenerator.b();
        final an2 trackOutput = output.k(idGenerator.d, 5);
        this.tags = trackOutput;
        trackOutput.g((androidx.media3.common.b) this.id);
    }

    @Override
    public void b(ot1 data)
    {
        final ql2 adjuster = ((ql2) this.info);
        adjuster.getClass();

        String str = nr2.a;

        long timestampUs;
        synchronized (adjuster)
        {
            long lastUs = adjuster.c;
            // When the adjuster's c is not the sentinel -9223372036854775807L, the timestamp is c
            // plus the offset b; otherwise adjuster.d() supplies it. For example, c of 1000 and b
            // of 500 give 1500.
            timestampUs = lastUs != -9223372036854775807L ? lastUs + adjuster.b : adjuster.d();
        }

        long offsetUs;
        synchronized (((ql2) this.info))
        {
            offsetUs = ((ql2) this.info).b;
        }
        // Nothing is written while either value is the sentinel. When the offset differs from
        // format.t, a format rebuilt with builder field s set to the offset replaces id and is
        // sent again before the sample.
        if (timestampUs != -9223372036854775807L && offsetUs != -9223372036854775807L) {
            androidx.media3.common.b format = (androidx.media3.common.b) this.id;
            if (offsetUs != format.t)
            {
                kp0 builder = format.a();
                builder.s = offsetUs;
                androidx.media3.common.b updated = new androidx.media3.common.b(builder);
                this.id = updated;
                ((an2) this.tags).g(updated);
            }
            // All readable bytes, counted by data.a(), are sent as one sample at the computed
            // timestamp.
            int size = data.a();
            ((an2) this.tags).e(size, data);
            ((an2) this.tags).a(timestampUs, 1, size, 0, null);
        }
    }

    @Override
    public int a(long timeUs)
    {
        // Searches the sorted times in tags with nr2.a. An index at or past the array length
        // becomes -1, so with [0,3,5,8] a result of 4 gives -1.
        final int index = nr2.a((long[]) this.tags, timeUs, false);
        int size = ((long[]) this.tags).length;
        int i = -1;
        if (index < size)
        {
            i = index;
        }
        return i;
    }

    @Override
    public List f(long timeUs)
    {
        // A cue is active when its start is at or before timeUs and timeUs is before its end. With
        // cues (0,5) and (3,8), time 4 finds both.
        List<gw2> list = (List<gw2>) this.id;
        ArrayList result = new ArrayList();
        ArrayList unpositioned = new ArrayList();
        for (int index = 0; index < list.size(); index++)
        {
            long[] times = (long[]) this.info;
            if (times[index * 2] <= timeUs && timeUs < times[(index * 2) + 1])
            {
                gw2 timedCue = (gw2) list.get(index);
                p40 cue = timedCue.a;
                // Cues whose e is -3.4028235E38f are held apart and added after all the other
                // active cues.
                if (cue.e == -3.4028235E38f)
                {
                    unpositioned.add(timedCue);
                }
                else
                {
                    result.add(cue);
                }
            }
        }
        // After sorting with tb(18), each held cue is rebuilt with -1-i and 1 as its fifth and
        // sixth constructor arguments: the first gets -1, the second -2.
        Collections.sort(unpositioned, new tb(18));
        for (int i = 0; i < unpositioned.size(); i++)
        {
            p40 cue = ((gw2) unpositioned.get(i)).a;
            result.add(new p40(cue.a, cue.b, cue.c, cue.d, (-1) - i, 1, cue.g, cue.h, cue.i, cue.n, cue.o, cue.j, cue.k, cue.l, cue.m, cue.p, cue.q, cue.r));
        }
        return result;
    }

    @Override
    public long d(int index)
    {
        long[] times = (long[]) this.tags;
        // nt1.h is given both bounds checks before the array is read.
        nt1.h(index >= 0);
        nt1.h(index < times.length);
        return times[index];
    }

    @Override
    public int j()
    {
        // The count is twice the number of cues, since each cue gives a start and an end.
        return ((long[]) this.tags).length;
    }

    public ws1 buildWorkSpec()
    {
        UUID workId = (UUID) id;
        iz2 spec = (iz2) info;
        LinkedHashSet tagSet = (LinkedHashSet) tags;
        // The request is built from the current id, spec and tag set before the checks below.
        ws1 request = new ws1(workId, spec, tagSet);
        dy constraints = spec.j;
        // An expedited spec (q) is refused when constraints.i is non-empty or any of e, c or d is
        // set, or when the delay g is positive. Each case passes a message to c.h and returns
        // null.
        int hasUnsupportedConstraints = constraints.i.isEmpty() && !constraints.e && !constraints.c && !constraints.d ? 0 : 1;
        iz2 current = (iz2) info;
        if (current.q)
        {
            if (hasUnsupportedConstraints != 0)
            {
                c.h("Expedited jobs only support network and storage constraints");
                return null;
            }
            if (current.g > 0L)
            {
                c.h("Expedited jobs cannot be delayed");
                return null;
            }
        }
        // Without a trace tag x, the worker class name is split on dots: a single part is used as
        // is, otherwise ys.P picks from the parts. Any name over 127 characters is passed through
        // qg2.n0.
        String traceTag = current.x;
        if (traceTag == null) {
            List parts = qg2.l0(current.c, new String[]{"."});
            String name;
            if (parts.size() == 1) {
                name = (String) parts.get(0);
            } else {
                name = (String) ys.P(parts);
            }
            current.x = name.length() > 127 ? qg2.n0(name) : name;
        } else if (traceTag.length() > 127) {
            ((iz2) info).x = qg2.n0(traceTag);
        }

        // A new random UUID and a new iz2 built from the old one's fields replace id and info, so
        // the next build from this holder gets a different ID.
        UUID newId = UUID.randomUUID();
        this.id = newId;
        String uuid = newId.toString();

        iz2 source = (iz2) info;
        final String workerClassName = source.c;
        final yy2 state = source.b;
        final String inputMergerClassName = source.d;
        final m50 input = new m50(source.e);
        final m50 output = new m50(source.f);
        final long initialDelay = source.g;
        final long intervalDuration = source.h;
        final long flexDuration = source.i;
        final dy copiedConstraints = new dy(source.j);
        final int runAttemptCount = source.k;
        final ej backoffPolicy = source.l;
        final long backoffDelayDuration = source.m;
        final long lastEnqueueTime = source.n;
        final long minimumRetentionDuration = source.o;
        final long scheduleRequestedAt = source.p;
        final boolean expedited = source.q;
        final ft1 outOfQuotaPolicy = source.r;
        final int periodCount = source.s;
        final long nextScheduleTimeOverride = source.u;
        final int nextScheduleTimeOverrideGeneration = source.v;
        final int stopReason = source.w;
        final String traceTagCopy = source.x;
        final Boolean backgroundAllowed = source.y;
        info = new iz2(uuid, state, workerClassName, inputMergerClassName, input, output, initialDelay, intervalDuration, flexDuration, copiedConstraints, runAttemptCount, backoffPolicy, backoffDelayDuration, lastEnqueueTime, minimumRetentionDuration, scheduleRequestedAt, expedited, outOfQuotaPolicy, periodCount, nextScheduleTimeOverride, nextScheduleTimeOverrideGeneration, stopReason, traceTagCopy, backgroundAllowed, 524288);

        return request;
    }

    @Override
    public Object get()
    {
        // Each call runs get() on the stored providers and returns a new object: kind 6 builds a
        // t9, kind 8 a ua2, and any other kind a go2.
        switch(this.kind)
        {
            case 6:
                return new t9((Context) ((zy1) this.id).get(), (v52) ((zy1) this.info).get(), (hi) ((oc0) this.tags).get(), 24);
            case 8:
                return new ua2((nz) ((yy1) this.id).get(), (bl2) ((yy1) this.info).get(), (h60) ((yy1) this.tags).get());
            default:
                return new go2(new fu2(1), new oc0(28), (la0) ((ca0) this.id).get(), (xh) ((lv) this.info).get(), (MessageHolder) ((MessageHolder) this.tags).get());
        }
    }


    // ---- first commit lines 1373-1373 ----
        String separator = "";

    // ---- first commit lines 1376-1402 ----
            case 0:
            {
                // Prints id and then the chain's values in braces, so id Foo with values 1 and x
                // gives Foo{1, x}.
                StringBuilder builder = new StringBuilder(32);
                builder.append((String) this.id);
                builder.append('{');
                // The walk starts at the head's second, so the head node in info adds no value.
                DataStore node = (DataStore) ((DataStore) this.info).second;
                while (node != null)
                {
                    Object value = node.first;
                    builder.append(separator);
                    if (value != null && value.getClass().isArray())
                    {
                        // An array is wrapped in a one-element array for deepToString and the
                        // outer brackets are cut off, so nested contents print fully: int[]{1,2}
                        // gives [1, 2].
                        String text = Arrays.deepToString(new Object[]{value});
                        builder.append(text, 1, text.length() - 1);
                    }
                    else
                    {
                        builder.append(value);
                    }
                    node = (DataStore) node.second;
                    // The separator is set only after the first value, so no comma comes before
                    // it.
                    separator = ", ";
                }
                return builder.append('}').toString();
            }

    // ---- first commit lines 1408-1439 ----
            case 18:
            {
                // Same layout as case 0, with name= before each value whose node has a name. Nodes
                // (a,1) and (null,2) under id T give T{a=1, 2}.
                StringBuilder builder = new StringBuilder(32);
                builder.append((String) this.id);
                builder.append('{');
                // The walk starts after the empty head made in the constructor, because addHolder
                // only links nodes after it.
                MultiHolder node = (MultiHolder) ((MultiHolder) this.info).tags;
                while (node != null)
                {
                    Object value = node.info;
                    builder.append(separator);
                    String name = (String) node.id;
                    if (name != null)
                    {
                        builder.append(name);
                        builder.append('=');
                    }
                    if (value != null && value.getClass().isArray())
                    {
                        String text = Arrays.deepToString(new Object[]{value});
                        builder.append(text, 1, text.length() - 1);
                    }
                    else
                    {
                        builder.append(value);
                    }
                    node = (MultiHolder) node.tags;
                    separator = ", ";
                }
                return builder.append('}').toString();
            }
}
