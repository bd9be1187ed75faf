package unnamed;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

import java.util.List;

/**
 * The playable titles; null until a list has been loaded. The media service observes it.
 */
public final class TitleList extends MutableLiveData<List<TitleMetadata>> {

    public List<TitleMetadata> getTitles() {
        return getValue();
    }

    public void setTitles(List<TitleMetadata> titles) {
        // LiveData is set on the main thread only; the bridge loads titles on its worker thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setValue(titles);
        } else {
            postValue(titles);
        }
    }
}
