package unnamed;

import android.os.Bundle;

/**
 * Reads the extras back from a media id of the form "<itemType>|<titleId>", as the media service
 * builds them (e.g. "RESUME|<titleId>").
 */
public final class MediaIdParser {
    private MediaIdParser() {
    }

    public static Bundle parse(String mediaId) {
        Bundle extras = new Bundle();
        if (mediaId != null) {
            int separator = mediaId.indexOf('|');
            if (separator > 0) {
                extras.putString("itemType", mediaId.substring(0, separator));
                extras.putString("titleId", mediaId.substring(separator + 1));
            }
        }
        return extras;
    }
}
