/*
 * Rebuilds a TitleMetadata from a Parcel by reading its fields one at a time in a fixed sequence.
 * It also allocates typed arrays when a Parcelable array is unmarshalled.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

/**
 * TitleMetadata's Parcelable.Creator. It reads the nine values in the order writeToParcel writes
 * them. kind is the creator's number (10 for TitleMetadata).
 */
public final class MetadataFactory implements Parcelable.Creator<TitleMetadata> {
    public final int kind;

    public MetadataFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final TitleMetadata createFromParcel(Parcel source) {
        TitleMetadata metadata = new TitleMetadata();
        metadata.id = source.readString();
        metadata.title = source.readString();
        metadata.creator = source.readString();
        metadata.format = source.readString();
        metadata.cover = source.readString();
        // A Parcel carries no field names, so reading any field out of sequence would misalign
        // every read after it.
        metadata.duration = source.readLong();
        // The sample flag travels as an int, and any nonzero value reads as true: 1 gives true and
        // 0 gives false.
        metadata.sample = source.readInt() != 0;
        metadata.openbookUri = source.readString();
        metadata.openPath = source.readString();
        return metadata;
    }

    @Override
    public final TitleMetadata[] newArray(int size) {
        return new TitleMetadata[size];
    }
}
