/*
 * Holds a title's metadata. It is filled from a JSON object, written back to JSON by toString, and
 * written to a Parcel with only a subset of its fields. The JSON round trip drops accessTime, and
 * the Parcel form also drops libraryUrl, the dates, downloaded and auxiliaryData. A Parcel is read
 * back through CREATOR.
 */
package com.brivavan.mobile.android.nautilus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.util.Date;

import org.json.JSONObject;

import unnamed.MetadataFactory;
import unnamed.BookSession;

public class TitleMetadata implements Parcelable {
    public String id;
    public String title;
    public String creator;
    public String format;
    public String cover = null;
    public long duration;
    public Date expireTime = null;
    public boolean sample;
    public Date accessTime = null;
    public String openbookUri;
    public String openPath;
    public boolean downloaded = false;
    public BookSession auxiliaryData;
    public String libraryUrl;

    public TitleMetadata(final JSONObject json) {
        // A null json leaves every field at its default: dates null, downloaded false, and id null
        // rather than "active-title".
        if (json == null) {
            return;
        }
        id = json.optString("id", "active-title");
        title = json.optString("title");
        creator = json.optString("creator");
        format = json.optString("format");
        // Only libraryUrl defaults to null; the other strings read with optString become "" when
        // missing.
        libraryUrl = json.optString("libraryUrl", null);
        cover = json.optString("cover");
        duration = json.optInt("duration");
        sample = json.optBoolean("sample", false);
        // read but not kept
        json.optBoolean("active", false);
        json.optDouble("readingProgress", 0.0);
        final long accessTimestamp = json.optLong("accessTime", 0);
        // A missing, zero or negative timestamp leaves the date null.
        if (accessTimestamp > 0) {
            final Date accessTime = new Date();
            accessTime.setTime(accessTimestamp);
            this.accessTime = accessTime;
        }
        final long expireTimestamp = json.optLong("expireTime", 0);
        if (expireTimestamp > 0) {
            final Date expireTime = new Date();
            expireTime.setTime(expireTimestamp);
            this.expireTime = expireTime;
        }
        final JSONObject paths = json.optJSONObject("paths");
        if (paths != null) {
            openPath = paths.optString("open");
            // fall back to the alternative key name
            openbookUri = paths.optString("openbook");
            // "openbook" missing gives "", so the key falls back to "openbookUri", which is the
            // name toString writes.
            if (openbookUri.isEmpty())
                openbookUri = paths.optString("openbookUri");
        }
        // optString never yields null, so openbookUri is null only when "paths" is absent.
        // downloaded is true when bankStore resolves the URI to a non-empty result.
        if (openbookUri != null)
            downloaded = !NautilusApp.instance.bankStore.resolveUri(openbookUri).isEmpty();
    }

    public TitleMetadata() {}

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.accumulate("id", id);
            json.accumulate("title", title);
            json.accumulate("creator", creator);
            json.accumulate("format", format);
            json.accumulate("libraryUrl", libraryUrl);
            json.accumulate("cover", cover);
            json.accumulate("duration", duration);
            // expireTime is written only when set, and accessTime is never written.
            if (expireTime != null)
                json.accumulate("expireTime", expireTime.getTime());
            json.accumulate("sample", sample);
            final JSONObject paths = new JSONObject();
            paths.accumulate("openbookUri", openbookUri);
            paths.accumulate("open", openPath);
            json.accumulate("paths", paths);
        } catch (Throwable t) {
            // keep whatever was filled in so far
        }
        return json != null ? json.toString() : null;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // A reader must consume the values in this exact order: six strings and a long interleaved
        // as written, sample as 1 or 0, then the two paths.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(creator);
        dest.writeString(format);
        dest.writeString(cover);
        dest.writeLong(duration);
        dest.writeInt(sample ? 1 : 0);
        dest.writeString(openbookUri);
        dest.writeString(openPath);
    }

    public static final Creator<TitleMetadata> CREATOR = new MetadataFactory(10);
}
