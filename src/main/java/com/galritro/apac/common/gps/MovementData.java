/*
 * Holds a vehicle's movement state (unknown, stationary or moving) and the fix time it came from,
 * as a Parcelable so it can travel in an Intent extra. The parcel holds the state's enum ordinal
 * followed by the time, and the Parcel constructor reads them back in that same order. The Creator
 * builds instances through that constructor.
 */
package com.galritro.apac.common.gps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The vehicle's movement state, broadcast with every position update.
 */
public class MovementData implements Parcelable {

    public static final String EXTRA_TN_MOVEMENT_DATA = "com.galritro.gps.extra.MOVEMENT_DATA";

    public enum VehicleState {
        UNKNOWN,
        STATIONARY,
        MOVING
    }

    private VehicleState currentState = VehicleState.UNKNOWN;
    private long lastUpdated;

    public MovementData() {
    }

    protected MovementData(Parcel in) {
        // Reading by ordinal ties the parcel to the enum's declaration order. Reordering
        // VehicleState changes what a written ordinal means, and an ordinal outside the array
        // throws.
        currentState = VehicleState.values()[in.readInt()];
        lastUpdated = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(currentState.ordinal());
        dest.writeLong(lastUpdated);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MovementData> CREATOR = new Creator<MovementData>() {
        @Override
        public MovementData createFromParcel(Parcel in) {
            return new MovementData(in);
        }

        @Override
        public MovementData[] newArray(int size) {
            return new MovementData[size];
        }
    };

    public VehicleState getCurrentState() {
        return currentState;
    }

    public void setVehicleStateUnknown() {
        currentState = VehicleState.UNKNOWN;
    }

    public void setVehicleStateStationary() {
        currentState = VehicleState.STATIONARY;
    }

    public void setVehicleStateMoving() {
        currentState = VehicleState.MOVING;
    }

    /**
     * Epoch milliseconds of the fix this state was derived from.
     */
    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
