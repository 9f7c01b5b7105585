package com.velnevia.drunkenmasters.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A player of the group, known by the hash that identifies its device and by its name. Parcelable,
 * since the lobby hands the players on to the game in an intent.
 */
public class Player implements Parcelable {

    private String hash;
    private String name;

    public Player(String hash, String name) {
        this.hash = hash;
        this.name = name;
    }

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order has to match the reads in CREATOR: hash first, then name.
        dest.writeString(hash);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel source) {
            // Java evaluates arguments from left to right, so the first readString is the hash.
            return new Player(source.readString(), source.readString());
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };
}
