package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

/**
 * Parcelable creator that rebuilds ParcelImpl objects from a Parcel.
 */
public final class ParcelImplCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new ParcelImpl[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The Parcel constructor is protected, so an empty subclass reaches it.
        return new ParcelImpl(parcel) {};
    }
}
