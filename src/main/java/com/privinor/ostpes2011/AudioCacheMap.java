/*
 * Keeps every CacheItem in insertion order in one LinkedHashMap guarded by the object's lock.
 * Setters go through itemFor, which creates missing items, while getters go through getItem, which
 * never adds and answers unknown keys with a fresh empty item. generateFilePath picks unused names
 * in the public music folder. The Parcelable half writes a count and then each item, and CREATOR
 * reads them back in the same order.
 */
package com.privinor.ostpes2011;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The AudioCache that holds the items, keyed by URI. A setter on an unknown key adds the item;
 * each status set is told to the listener. Parcelable, so that it can travel in intents.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap cache = new AudioCacheMap();
            // A count of zero or less yields an empty map; items are read in the order
            // writeToParcel wrote them.
            for (int count = source.readInt(); count > 0; count--) {
                cache.put(CacheItem.readFromParcel(source));
            }
            return cache;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private StatusListener listener;

    /**
     * Returns a new list, so a caller such as AudioCacheSaver can walk it while other threads
     * change the map; the items in it are still the shared ones.
     */
    final synchronized Collection<CacheItem> items() {
        return new ArrayList<>(items.values());
    }

    final synchronized void put(CacheItem item) {
        // A later item with the same key replaces the earlier one.
        items.put(item.fileName, item);
    }

    /**
     * Creates and stores an item on first use, so a setter for a new key makes that key known.
     */
    private synchronized CacheItem itemFor(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem(fileName);
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        return (item != null) ? item : CacheItem.getEmpty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "com.privinor.ostpes2011").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fileName, int progress) {
        itemFor(fileName).progress = progress;
    }

    @Override
    public void setStatusWithProgress(String fileName, int progress, CacheItem.Status status) {
        setProgress(fileName, progress);
        setStatus(fileName, status);
    }

    @Override
    public void setStatus(String fileName, CacheItem.Status status) {
        itemFor(fileName).status = status;
        // The listener is called on the caller's thread, after the status is stored.
        if (listener != null) {
            listener.onStatusChanged(fileName, status);
        }
    }

    @Override
    public void setFilePath(String fileName, String filePath) {
        itemFor(fileName).filePath = filePath;
    }

    @Override
    public void setCompleted(String fileName, boolean completed) {
        itemFor(fileName).completed = completed;
    }

    @Override
    public synchronized boolean isKnown(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public boolean isCached(String fileName) {
        // An unknown key gets the empty item, which is never completed.
        CacheItem item = getItem(fileName);
        return item.completed && item.filePath.length() > 0;
    }

    @Override
    public CacheItem.Status getStatus(String fileName) {
        return getItem(fileName).status;
    }

    @Override
    public String getFilePath(String fileName) {
        return getItem(fileName).filePath;
    }

    @Override
    public String getFileName(String fileName) {
        return new File(getFilePath(fileName)).getName();
    }

    /**
     * A path in the cache directory, named after the URI's last segment, that no file and no
     * other item has.
     */
    @Override
    public synchronized String generateFilePath(String fileName) {
        String name = Uri.parse(fileName).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        File file = new File(getCacheDirectory(), name);
        // If one.mp3 is taken on disk or by an item, the loop tries 1_one.mp3, then 2_one.mp3, and
        // so on until both checks pass. Holding the lock lets isPathTaken read the items.
        for (int n = 1; file.exists() || isPathTaken(file.getPath()); n++) {
            file = new File(getCacheDirectory(), n + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Reads items without taking the lock itself, so callers must hold the map's lock, as
     * generateFilePath does.
     */
    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count goes first so that CREATOR knows how many items to read.
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            item.writeToParcel(dest);
        }
    }
}
