/*
 * Persists a cache on the IntentService worker thread. onHandleIntent takes the file name and the
 * parcelled AudioCacheMap from the intent, save writes an item count and then each item with
 * CacheItem.writeTo, and a broadcast reports the outcome along with the file name. The cancelled
 * flag, set by onDestroy, is the only state shared with the main thread.
 */
package com.privinor.ostpes2011;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;

/**
 * IntentService that writes every item of an AudioCacheMap to a private file, then broadcasts
 * SAVED, ERROR, or CANCELLED when the service is stopped while it writes.
 */
public class AudioCacheSaver extends IntentService {
    // Set on the main thread by onDestroy while the worker thread writes.
    private volatile boolean cancelled = false;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.privinor.ostpes2011.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.privinor.ostpes2011.extra.AUDIO_CACHE");
        String result = "ERROR";
        // Without a name or a cache nothing is written and the broadcast says ERROR.
        if (filename != null && filename.length() > 0 && cache != null) {
            try {
                save(cache, filename);
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.privinor.ostpes2011.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.privinor.ostpes2011.extra.FILENAME", filename);
        sendBroadcast(resultIntent);
    }

    private void save(AudioCacheMap cache, String filename) throws IOException {
        // A snapshot of the items, so the count written below matches the items looped over even
        // if the map changes meanwhile.
        Collection<CacheItem> items = cache.items();
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (CacheItem item : items) {
                if (cancelled) {
                    return;
                }
                item.writeTo(out);
            }
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
