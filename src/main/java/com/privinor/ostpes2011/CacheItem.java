/*
 * Holds the mutable state of one cached file and converts it to and from two formats: a data
 * stream for saved files and a Parcel for intents. Each pair of write and read methods must keep
 * the same field order: key, path, status name, progress, completed.
 */
package com.privinor.ostpes2011;

import android.os.Parcel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One cached audio file: the URI it comes from (its key), where it is stored, how far its
 * download has come and whether it is whole.
 */
public class CacheItem {
    /**
     * Status is stored by name, so renaming or removing a constant makes older saved files and
     * parcels fail to read through valueOf.
     */
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String fileName;
    public String filePath = "";
    public Status status = Status.NONE;
    public int progress;
    public boolean completed;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** An item for a key the cache does not know. */
    public static CacheItem getEmpty() {
        // A new object on each call, so a caller that changes it alters no cache.
        return new CacheItem("");
    }

    void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(fileName);
        out.writeUTF(filePath);
        out.writeUTF(status.name());
        out.writeInt(progress);
        out.writeBoolean(completed);
    }

    static CacheItem readFrom(DataInputStream in) throws IOException {
        CacheItem item = new CacheItem(in.readUTF());
        item.filePath = in.readUTF();
        item.status = Status.valueOf(in.readUTF());
        item.progress = in.readInt();
        item.completed = in.readBoolean();
        return item;
    }

    void writeToParcel(Parcel dest) {
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeString(status.name());
        dest.writeInt(progress);
        dest.writeInt(completed ? 1 : 0);
    }

    static CacheItem readFromParcel(Parcel source) {
        CacheItem item = new CacheItem(source.readString());
        item.filePath = source.readString();
        item.status = Status.valueOf(source.readString());
        item.progress = source.readInt();
        item.completed = source.readInt() != 0;
        return item;
    }
}
