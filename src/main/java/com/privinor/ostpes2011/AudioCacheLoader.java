/*
 * Restores a saved audio cache on the IntentService worker thread. onHandleIntent reads the file
 * name extra, load rebuilds the map item by item through CacheItem.readFrom, and the outcome goes
 * out as a broadcast whose action ends in the result word. The cancelled flag is the only state
 * shared between the main thread and the worker.
 */
package com.privinor.ostpes2011;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * IntentService that reads a private file that AudioCacheSaver wrote back into an AudioCacheMap,
 * then broadcasts LOADED with it, ERROR (no file, unreadable), or CANCELLED when the service is
 * stopped while it reads.
 */
public class AudioCacheLoader extends IntentService {
    // Set on the main thread by onDestroy while the worker thread reads.
    private volatile boolean cancelled = false;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.privinor.ostpes2011.extra.FILENAME");
        AudioCacheMap cache = null;
        String result = "ERROR";
        // A missing or empty name skips the read, so the broadcast says ERROR and carries the name
        // as given.
        if (filename != null && filename.length() > 0) {
            try {
                cache = load(filename);
                // A cancel during the read still returns a partial map, so the flag is checked
                // again here and that map is never attached.
                result = cancelled ? "CANCELLED" : "LOADED";
            } catch (IOException e) {
                // No such file, or not one that AudioCacheSaver wrote whole: ERROR.
            }
        }
        Intent resultIntent = new Intent("com.privinor.ostpes2011.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.privinor.ostpes2011.extra.FILENAME", filename);
        if ("LOADED".equals(result)) {
            resultIntent.putExtra("com.privinor.ostpes2011.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(resultIntent);
    }

    private AudioCacheMap load(String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            // The first int is the item count that AudioCacheSaver wrote; a count of zero or less
            // gives an empty map, and a cancel stops the loop between items.
            for (int count = in.readInt(); count > 0 && !cancelled; count--) {
                cache.put(CacheItem.readFrom(in));
            }
        }
        return cache;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
