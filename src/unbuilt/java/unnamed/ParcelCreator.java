/*
 * Rebuilds one of many parcelable types from a Parcel, chosen by the integer fixed at
 * construction, which lets one creator class serve many types. createFromParcel and newArray
 * switch on the same number and must map it to the same type, and any number other than 0 to 28
 * falls to RegisterExportResponse. Tagged objects are read through ParcelFieldReader: find the
 * object's end, read headers until that end, dispatch on the field id, skip unknown ids, then
 * check the end. Other types are read in a fixed order, or by their own Parcel constructors.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.media.MediaDescription;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.session.ParcelableVolumeInfo;

import androidx.activity.result.IntentSenderRequest;
import androidx.media3.session.legacy.MediaBrowserCompat$MediaItem;
import androidx.media3.session.legacy.MediaDescriptionCompat;
import androidx.media3.session.legacy.MediaMetadataCompat;
import androidx.media3.session.legacy.MediaSessionCompat$QueueItem;
import androidx.media3.session.legacy.MediaSessionCompat$Token;
import androidx.media3.session.legacy.PlaybackStateCompat;
import androidx.media3.session.legacy.RatingCompat;
import androidx.versionedparcelable.ParcelImpl;

import com.google.android.gms.identitycredentials.ImportCredentialsForDeviceSetupRequest;
import com.google.android.gms.identitycredentials.ImportCredentialsForDeviceSetupResponse;
import com.google.android.gms.identitycredentials.ImportCredentialsRequest;
import com.google.android.gms.identitycredentials.ImportCredentialsResponse;
import com.google.android.gms.identitycredentials.PendingGetCredentialHandle;
import com.google.android.gms.identitycredentials.PendingImportCredentialsHandle;
import com.google.android.gms.identitycredentials.RegisterCreationOptionsRequest;
import com.google.android.gms.identitycredentials.RegisterCreationOptionsResponse;
import com.google.android.gms.identitycredentials.RegisterExportRequest;
import com.google.android.gms.identitycredentials.RegisterExportResponse;
import com.google.android.material.datepicker.RangeDateSelector;
import com.google.android.material.internal.ParcelableSparseBooleanArray;
import com.google.android.material.internal.ParcelableSparseIntArray;

import java.util.Objects;

public final class ParcelCreator implements Parcelable.Creator {
    /**
     * Chooses the type built and is set only in the constructor, so each instance always builds
     * the same class. Values 0 to 28 pick the cases below; any other value, negative included,
     * yields RegisterExportResponse.
     */
    public final int type;

    public ParcelCreator(int i) {
        this.type = i;
    }

    /**
     * Each branch either walks a field list bounded by an end position, reads plain values in a
     * fixed order, or hands the parcel to the type's own constructor.
     */
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.type) {
            case 0: {
                // readObjectEnd gives the position where this object ends, and fields are read
                // until the parcel reaches it. Fields may come in any order, and a field that is
                // absent keeps its null.
                int end = ParcelFieldReader.readObjectEnd(parcel);
                Bundle bundleValue = null;
                Uri uriValue = null;
                String stringValue = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // The char cast keeps the low 16 bits of the header as the field id, while the
                    // full header still goes to the reader; for example, a header of 0x00050002
                    // selects id 2.
                    switch ((char) header) {
                        case 1:
                            stringValue = ParcelFieldReader.readString(parcel, header);
                            break;
                        case 2:
                            // The URI is rebuilt through Uri.CREATOR, so this field must hold a
                            // parcelled Uri.
                            uriValue = (Uri) ParcelFieldReader.readParcelable(parcel, header, Uri.CREATOR);
                            break;
                        case 3:
                            bundleValue = ParcelFieldReader.readBundle(parcel, header);
                            break;
                        default:
                            // An id not handled here is skipped rather than treated as an error,
                            // so the loop carries on with the next header.
                            ParcelFieldReader.skipField(parcel, header);
                            break;
                    }
                }
                // Checked once the loop stops, against the end found at the start.
                ParcelFieldReader.ensureAtEnd(parcel, end);
                // Fields 1, 2 and 3 give the string, URI and bundle, which are passed in that
                // order; a parcel holding only field 2 yields a request whose string and bundle
                // are null.
                return new ImportCredentialsForDeviceSetupRequest(stringValue, uriValue, bundleValue);
            }
            case 1: {
                int end = ParcelFieldReader.readObjectEnd(parcel);
                Bundle bundleValue = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // Only id 1 is read; every other id is skipped.
                    if (((char) header) != 1) {
                        ParcelFieldReader.skipField(parcel, header);
                    } else {
                        bundleValue = ParcelFieldReader.readBundle(parcel, header);
                    }
                }
                ParcelFieldReader.ensureAtEnd(parcel, end);
                // The bundle is null when field 1 is absent.
                return new ImportCredentialsForDeviceSetupResponse(bundleValue);
            }
            case 2: {
                int end = ParcelFieldReader.readObjectEnd(parcel);
                Uri uriValue = null;
                String stringValue = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char field = (char) header;
                    if (field != 1) {
                        if (field != 2) {
                            ParcelFieldReader.skipField(parcel, header);
                        } else {
                            uriValue = (Uri) ParcelFieldReader.readParcelable(parcel, header, Uri.CREATOR);
                        }
                    } else {
                        stringValue = ParcelFieldReader.readString(parcel, header);
                    }
                }
                ParcelFieldReader.ensureAtEnd(parcel, end);
                // The constructor takes the URI first, even though the URI's field id is 2 and the
                // string's is 1.
                return new ImportCredentialsRequest(uriValue, stringValue);
            }
            case 3: {
                int end = ParcelFieldReader.readObjectEnd(parcel);
                String stringValue = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if (((char) header) != 1) {
                        ParcelFieldReader.skipField(parcel, header);
                    } else {
                        stringValue = ParcelFieldReader.readString(parcel, header);
                    }
                }
                ParcelFieldReader.ensureAtEnd(parcel, end);
                return new ImportCredentialsResponse(stringValue);
            }
            case 4: {
                // Read in a fixed order with no field ids, so the writer must put the sender, the
                // fill-in intent, the flags mask and the flags values in exactly this order.
                Parcelable senderParcelable = parcel.readParcelable(IntentSender.class.getClassLoader());
                // The sender is required, and a null here throws NullPointerException; a null
                // intent is passed on as is.
                Objects.requireNonNull(senderParcelable);
                IntentSender intentSender = (IntentSender) senderParcelable;
                Intent intent = (Intent) parcel.readParcelable(Intent.class.getClassLoader());
                int flagsMask = parcel.readInt();
                int flagsValues = parcel.readInt();
                return new IntentSenderRequest(intentSender, intent, flagsMask, flagsValues);
            }
            case 5:
                // Types with a Parcel constructor read their own fields from the current position.
                return new MediaBrowserCompat$MediaItem(parcel);
            case 6:
                return new android.support.v4.media.MediaBrowserCompat$MediaItem(parcel);
            case 7:
                // Reads a framework MediaDescription and hands it to a, whose result is returned
                // unchanged.
                return MediaDescriptionCompat.a(MediaDescription.CREATOR.createFromParcel(parcel));
            case 8: {
                // A null description yields null instead of a compat object.
                Object createdDescription = MediaDescription.CREATOR.createFromParcel(parcel);
                if (createdDescription != null) {
                    MediaDescription mediaDescription = (MediaDescription) createdDescription;
                    String mediaId = MediaDescriptionAccessor.getMediaId(mediaDescription);
                    CharSequence title = MediaDescriptionAccessor.getTitle(mediaDescription);
                    CharSequence subtitle = MediaDescriptionAccessor.getSubtitle(mediaDescription);
                    CharSequence description = MediaDescriptionAccessor.getDescription(mediaDescription);
                    Bitmap iconBitmap = MediaDescriptionAccessor.getIconBitmap(mediaDescription);
                    Uri iconUri = MediaDescriptionAccessor.getIconUri(mediaDescription);
                    Bundle extras = MediaDescriptionAccessor.getExtras(mediaDescription);
                    // Extras are unparceled before any key is looked up.
                    if (extras != null) {
                        extras = BundleHelper.unparcel(extras);
                    }
                    // A media URI may travel inside extras under its own key, and when it does, it
                    // is used ahead of the description's own URI.
                    Uri mediaUri = extras != null ? (Uri) extras.getParcelable("android.support.v4.media.description.MEDIA_URI") : null;
                    if (mediaUri != null) {
                        // Extras that hold exactly the URI and the null-bundle flag become null;
                        // otherwise both keys are removed and the rest is kept. For example,
                        // {MEDIA_URI, NULL_BUNDLE_FLAG} gives null extras, while {MEDIA_URI, k}
                        // leaves {k}.
                        if (!extras.containsKey("android.support.v4.media.description.NULL_BUNDLE_FLAG") || extras.size() != 2) {
                            extras.remove("android.support.v4.media.description.MEDIA_URI");
                            extras.remove("android.support.v4.media.description.NULL_BUNDLE_FLAG");
                        } else {
                            extras = null;
                        }
                    }
                    // The description's own media URI is read only when extras gave none.
                    if (mediaUri == null) {
                        mediaUri = MediaUriAccessor.getMediaUri(mediaDescription);
                    }
                    android.support.v4.media.MediaDescriptionCompat mediaDescriptionCompat = new android.support.v4.media.MediaDescriptionCompat(mediaId, title, subtitle, description, iconBitmap, iconUri, extras, mediaUri);
                    mediaDescriptionCompat.o = mediaDescription;
                    return mediaDescriptionCompat;
                }
                return null;
            }
            case 9:
                return new MediaMetadataCompat(parcel);
            case 10:
                return new android.support.v4.media.MediaMetadataCompat(parcel);
            case 11:
                return new MediaSessionCompat$QueueItem(parcel);
            case 12:
                return new android.support.v4.media.session.MediaSessionCompat$QueueItem(parcel);
            case 13: {
                // The token must be present, since null throws NullPointerException; the other two
                // constructor arguments are always null.
                MediaSession.Token sessionToken = (MediaSession.Token) parcel.readParcelable(null);
                return new MediaSessionCompat$Token(Objects.requireNonNull(sessionToken), null, null);
            }
            case 14: {
                // Unlike case 13, a missing token is passed to the constructor as null, with no
                // check.
                Parcelable tokenParcelable = parcel.readParcelable(null);
                return new android.support.v4.media.session.MediaSessionCompat$Token(tokenParcelable);
            }
            case 15:
                return new ParcelImpl(parcel);
            case 16: {
                // The layout is the count, then all keys, then all values; both arrays are sized
                // from the count, and the array lengths stored in the parcel must match it.
                int size = parcel.readInt();
                ParcelableSparseBooleanArray parcelableSparseBooleanArray = new ParcelableSparseBooleanArray(size);
                int[] keys = new int[size];
                boolean[] values = new boolean[size];
                // Each read fills the given array in place.
                parcel.readIntArray(keys);
                parcel.readBooleanArray(values);
                // Pairs are put by index, so keys [4, 9] with values [true, false] map 4 to true
                // and 9 to false; a repeated key keeps its last value.
                for (int index = 0; index < size; index++) {
                    parcelableSparseBooleanArray.put(keys[index], values[index]);
                }
                return parcelableSparseBooleanArray;
            }
            case 17: {
                // Same layout as case 16, with int values.
                int size = parcel.readInt();
                ParcelableSparseIntArray parcelableSparseIntArray = new ParcelableSparseIntArray(size);
                int[] keys = new int[size];
                int[] values = new int[size];
                parcel.readIntArray(keys);
                parcel.readIntArray(values);
                for (int index = 0; index < size; index++) {
                    parcelableSparseIntArray.put(keys[index], values[index]);
                }
                return parcelableSparseIntArray;
            }
            case 18: {
                // Five ints are read into fields in the order g, i, j, k, h, and the writer must
                // follow that order; h comes last.
                ParcelableVolumeInfo parcelableVolumeInfo = new ParcelableVolumeInfo();
                parcelableVolumeInfo.g = parcel.readInt();
                parcelableVolumeInfo.i = parcel.readInt();
                parcelableVolumeInfo.j = parcel.readInt();
                parcelableVolumeInfo.k = parcel.readInt();
                parcelableVolumeInfo.h = parcel.readInt();
                return parcelableVolumeInfo;
            }
            case 19: {
                int end = ParcelFieldReader.readObjectEnd(parcel);
                PendingIntent pendingIntent = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if (((char) header) != 1) {
                        ParcelFieldReader.skipField(parcel, header);
                    } else {
                        // A missing field 1 leaves the handle built with a null PendingIntent.
                        pendingIntent = (PendingIntent) ParcelFieldReader.readParcelable(parcel, header, PendingIntent.CREATOR);
                    }
                }
                ParcelFieldReader.ensureAtEnd(parcel, end);
                return new PendingGetCredentialHandle(pendingIntent);
            }
            case 20: {
                int end = ParcelFieldReader.readObjectEnd(parcel);
                PendingIntent pendingIntent = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if (((char) header) != 1) {
                        ParcelFieldReader.skipField(parcel, header);
                    } else {
                        // Read the same way as case 19, for the import handle.
                        pendingIntent = (PendingIntent) ParcelFieldReader.readParcelable(parcel, header, PendingIntent.CREATOR);
                    }
                }
                ParcelFieldReader.ensureAtEnd(parcel, end);
                return new PendingImportCredentialsHandle(pendingIntent);
            }
            case 21:
                return new PlaybackStateCompat(parcel);
            case 22:
                return new android.support.v4.media.session.PlaybackStateCompat(parcel);
            case 23: {
                RangeDateSelector rangeDateSelector = new RangeDateSelector();
                // All four fields are cleared first; only h and i are then read, so j and k stay
                // null.
                rangeDateSelector.h = null;
                rangeDateSelector.i = null;
                rangeDateSelector.j = null;
                rangeDateSelector.k = null;
                // readValue lets either read give null.
                rangeDateSelector.h = (Long) parcel.readValue(Long.class.getClassLoader());
                rangeDateSelector.i = (Long) parcel.readValue(Long.class.getClassLoader());
                return rangeDateSelector;
            }
            case 24: {
                // The style is read before the value, and both go to the constructor with no check
                // here.
                int ratingStyle = parcel.readInt();
                float ratingValue = parcel.readFloat();
                return new RatingCompat(ratingStyle, ratingValue);
            }
            // Same layout as case 24.
            case 25: {
                int ratingStyle = parcel.readInt();
                float ratingValue = parcel.readFloat();
                return new android.support.v4.media.RatingCompat(ratingStyle, ratingValue);
            }
            case 26: {
                int end = ParcelFieldReader.readObjectEnd(parcel);
                // Field 5 defaults to the empty string when absent, while every other field in
                // this case defaults to null.
                String lastString = "";
                byte[] firstBytes = null;
                byte[] secondBytes = null;
                String firstString = null;
                String secondString = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char field = (char) header;
                    if (field != 1) {
                        if (field != 2) {
                            if (field != 3) {
                                if (field != 4) {
                                    if (field != 5) {
                                        ParcelFieldReader.skipField(parcel, header);
                                    } else {
                                        lastString = ParcelFieldReader.readString(parcel, header);
                                    }
                                } else {
                                    secondString = ParcelFieldReader.readString(parcel, header);
                                }
                            } else {
                                firstString = ParcelFieldReader.readString(parcel, header);
                            }
                        } else {
                            secondBytes = ParcelFieldReader.readByteArray(parcel, header);
                        }
                    } else {
                        firstBytes = ParcelFieldReader.readByteArray(parcel, header);
                    }
                }
                ParcelFieldReader.ensureAtEnd(parcel, end);
                // The constructor arguments follow field ids 1 to 5 in order.
                return new RegisterCreationOptionsRequest(firstBytes, secondBytes, firstString, secondString, lastString);
            }
            case 27: {
                // No field is kept and every header is skipped, but the object is still consumed
                // up to its end, so the next read starts after it.
                int end = ParcelFieldReader.readObjectEnd(parcel);
                while (parcel.dataPosition() < end) {
                    ParcelFieldReader.skipField(parcel, parcel.readInt());
                }
                ParcelFieldReader.ensureAtEnd(parcel, end);
                return new RegisterCreationOptionsResponse();
            }
            case 28: {
                int end = ParcelFieldReader.readObjectEnd(parcel);
                byte[] firstBytes = null;
                byte[] secondBytes = null;
                String stringValue = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char field = (char) header;
                    if (field != 1) {
                        if (field != 2) {
                            if (field != 3) {
                                ParcelFieldReader.skipField(parcel, header);
                            } else {
                                stringValue = ParcelFieldReader.readString(parcel, header);
                            }
                        } else {
                            secondBytes = ParcelFieldReader.readByteArray(parcel, header);
                        }
                    } else {
                        firstBytes = ParcelFieldReader.readByteArray(parcel, header);
                    }
                }
                ParcelFieldReader.ensureAtEnd(parcel, end);
                // The arguments follow field ids 1 to 3 in order.
                return new RegisterExportRequest(firstBytes, secondBytes, stringValue);
            }
            default: {
                // Reached for 29 and for any value outside 0 to 28; it reads like case 27,
                // skipping every field.
                int end = ParcelFieldReader.readObjectEnd(parcel);
                while (parcel.dataPosition() < end) {
                    ParcelFieldReader.skipField(parcel, parcel.readInt());
                }
                ParcelFieldReader.ensureAtEnd(parcel, end);
                return new RegisterExportResponse();
            }
        }
    }

    /**
     * Must map each type value to the same class as createFromParcel; the returned array has i
     * slots, all null.
     */
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        switch (this.type) {
            case 0:
                return new ImportCredentialsForDeviceSetupRequest[i];
            case 1:
                return new ImportCredentialsForDeviceSetupResponse[i];
            case 2:
                return new ImportCredentialsRequest[i];
            case 3:
                return new ImportCredentialsResponse[i];
            case 4:
                return new IntentSenderRequest[i];
            case 5:
                return new MediaBrowserCompat$MediaItem[i];
            case 6:
                return new android.support.v4.media.MediaBrowserCompat$MediaItem[i];
            case 7:
                return new MediaDescriptionCompat[i];
            case 8:
                return new android.support.v4.media.MediaDescriptionCompat[i];
            case 9:
                return new MediaMetadataCompat[i];
            case 10:
                return new android.support.v4.media.MediaMetadataCompat[i];
            case 11:
                return new MediaSessionCompat$QueueItem[i];
            case 12:
                return new android.support.v4.media.session.MediaSessionCompat$QueueItem[i];
            case 13:
                return new MediaSessionCompat$Token[i];
            case 14:
                return new android.support.v4.media.session.MediaSessionCompat$Token[i];
            case 15:
                return new ParcelImpl[i];
            case 16:
                return new ParcelableSparseBooleanArray[i];
            case 17:
                return new ParcelableSparseIntArray[i];
            case 18:
                return new ParcelableVolumeInfo[i];
            case 19:
                return new PendingGetCredentialHandle[i];
            case 20:
                return new PendingImportCredentialsHandle[i];
            case 21:
                return new PlaybackStateCompat[i];
            case 22:
                return new android.support.v4.media.session.PlaybackStateCompat[i];
            case 23:
                return new RangeDateSelector[i];
            case 24:
                return new RatingCompat[i];
            case 25:
                return new android.support.v4.media.RatingCompat[i];
            case 26:
                return new RegisterCreationOptionsRequest[i];
            case 27:
                return new RegisterCreationOptionsResponse[i];
            case 28:
                return new RegisterExportRequest[i];
            default:
                // As in createFromParcel, any value not listed gives RegisterExportResponse.
                return new RegisterExportResponse[i];
        }
    }
}
