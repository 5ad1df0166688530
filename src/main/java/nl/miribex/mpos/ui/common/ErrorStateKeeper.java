/*
 * Counts back-key presses made while an error state is flagged, and reports when a logoff should
 * happen. It is Parcelable so it can be saved in a Bundle. writeToParcel and the Parcel
 * constructor must keep the same field order: the error flag as an int, then the counter.
 */
package nl.miribex.mpos.ui.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorStateKeeper implements Parcelable {

    public static final Parcelable.Creator<ErrorStateKeeper> CREATOR = new Parcelable.Creator<ErrorStateKeeper>() {

        @Override
        public ErrorStateKeeper createFromParcel(Parcel in) {
            return new ErrorStateKeeper(in);
        }

        @Override
        public ErrorStateKeeper[] newArray(int size) {
            return new ErrorStateKeeper[size];
        }
    };

    private boolean mErrorState;
    private int mBackKeyCounter;

    public ErrorStateKeeper() {
    }

    ErrorStateKeeper(Parcel in) {
        mErrorState = in.readInt() > 0;
        mBackKeyCounter = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void reset() {
        mErrorState = false;
        mBackKeyCounter = 0;
    }

    public void setErrorState() {
        mErrorState = true;
    }

    /**
     * Each call counts as one press, but only while the error state is set. For example, after
     * setErrorState the first three calls return false and the fourth returns true. The counter
     * keeps rising until reset().
     */
    public boolean shouldLogoff() {
        if (mErrorState) {
            mBackKeyCounter++;
        }
        return (mBackKeyCounter >= 4);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mErrorState ? 1 : 0);
        out.writeInt(mBackKeyCounter);
    }
}
