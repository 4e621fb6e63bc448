/*
 * Runs an Android service that holds an audio cache of CacheItems keyed by URI or file name, and
 * serves the AudioCache interface by passing each call to the cache field, which onDestroy sets to
 * null and every delegate checks first. Work is handed to other services through start intents:
 * FileDownloader fetches files, and AudioCacheLoader and AudioCacheSaver read and write the whole
 * cache. Their result broadcasts come back to three receivers registered in onCreate under
 * BROADCAST_PERMISSION. Each receiver matches the result against the download, load or save in
 * flight, updates the cache, and rebroadcasts the result as an AudioCache.broadcast action for the
 * rest of the app. onStartCommand turns incoming actions into startDownload, deleteItem, saveCache
 * and loadCache, and onDestroy saves the cache back to the file it was last loaded from.
 */
package com.privinor.ostpes2011;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Handles results from AudioCacheLoader, and only for the file named in loadingFileName. A
     * load that ends by success, cancel or error clears that name so the same file can be loaded
     * again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String errorFileName;
            String action = intent.getAction();
            if ("com.privinor.ostpes2011.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.privinor.ostpes2011.extra.FILENAME");
                // Drops results for any other file, such as a late broadcast from an earlier load.
                // A missing FILENAME extra never matches.
                if (loadedFileName == null || !loadedFileName.equals(loadingFileName)) {
                    return;
                }
                // Remembered so that onDestroy writes the cache back to the same file.
                cacheFileName = loadedFileName;
                // Replaces the whole cache with the instance sent by the loader, so every item
                // held before the load is discarded.
                cache = intent.getParcelableExtra("com.privinor.ostpes2011.extra.AUDIO_CACHE");
                // Clears a deferred load of the same file so that a save ending later does not
                // load it a second time.
                if (loadedFileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
                // The loaded instance has no listener yet, so status forwarding is set up again
                // the same way onCreate does it.
                cache.setListener(new AudioCache.StatusListener() {
                    @Override
                    public final void onStatusChanged(String fileName, CacheItem.Status status) {
                        AudioCacheService.this.broadcastStatusChange(fileName, status);
                        if (listener != null) {
                            listener.onStatusChanged(fileName, status);
                        }
                    }
                });
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.privinor.ostpes2011.AudioCache.broadcast.LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedIntent.putExtra("com.privinor.ostpes2011.extra.FILENAME", loadedFileName);
                AudioCacheService.this.sendBroadcast(loadedIntent);
                // Cleared only after the broadcast; loadCache refuses a name equal to
                // loadingFileName, so a reload of this file is possible only from here on.
                loading = false;
                loadingFileName = "";
            } else if ("com.privinor.ostpes2011.AudioCacheLoader.broadcast.CANCELLED"
                       .equals(action)) {
                String cancelledFileName = intent.getStringExtra("com.privinor.ostpes2011.extra.FILENAME");
                if (cancelledFileName == null || !cancelledFileName.equals(loadingFileName)) {
                    return;
                }
                // Sends the AudioCache CANCELLED broadcast with the file name, and the current
                // cache stays as it was.
                broadcastCancelled(cancelledFileName);
                loading = false;
                loadingFileName = "";
            } else if (!"com.privinor.ostpes2011.AudioCacheLoader.broadcast.ERROR"
                            .equals(action) || (errorFileName =
                                                   intent.getStringExtra("com.privinor.ostpes2011.extra.FILENAME"
                                                   )) == null || !errorFileName.equals(loadingFileName)) {
                // Reached for any other action, or for an ERROR whose file name is missing or
                // belongs to another load; only a matching error goes on to the final branch.
                return;
            } else {
                // The generic error broadcast carries an empty FILE extra, so listeners cannot
                // tell which cache file failed.
                broadcastError();
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver for the file in savingFileName. Whether the save
     * succeeds, is cancelled or fails, it clears the saving state and then starts any load waiting
     * in pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String errorFileName;
            String action = intent.getAction();
            if ("com.privinor.ostpes2011.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFileName = intent.getStringExtra("com.privinor.ostpes2011.extra.FILENAME");
                // A result for any file other than the one being saved is ignored and leaves the
                // saving state untouched.
                if (savedFileName == null || !savedFileName.equals(savingFileName)) {
                    return;
                }
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.privinor.ostpes2011.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.privinor.ostpes2011.extra.FILENAME", savedFileName);
                AudioCacheService.this.sendBroadcast(savedIntent);
                saving = false;
                savingFileName = "";
                // With no deferred load (null or empty), the handler stops here; otherwise, for
                // example with pendingLoadFileName "a.dat", loadCache("a.dat") starts the loader
                // now that the save is over.
                if (pendingLoadFileName == null || pendingLoadFileName.length() <= 0) {
                    return;
                }
                loadCache(pendingLoadFileName);
                // Also clears the name when loadCache refused it, for example because that file is
                // already loading, so the same load is never retried.
                pendingLoadFileName = "";
            } else if ("com.privinor.ostpes2011.AudioCacheSaver.broadcast.CANCELLED"
                       .equals(action)) {
                String cancelledFileName = intent.getStringExtra("com.privinor.ostpes2011.extra.FILENAME");
                if (cancelledFileName == null || !cancelledFileName.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(cancelledFileName);
                saving = false;
                savingFileName = "";
                if (pendingLoadFileName == null || pendingLoadFileName.length() <= 0) {
                    return;
                }
                loadCache(pendingLoadFileName);
                pendingLoadFileName = "";
            } else if (!"com.privinor.ostpes2011.AudioCacheSaver.broadcast.ERROR"
                            .equals(action) || (errorFileName =
                                                   intent.getStringExtra("com.privinor.ostpes2011.extra.FILENAME"
                                                   )) == null || !errorFileName.equals(savingFileName)) {
                return;
            } else {
                broadcastError();
                saving = false;
                savingFileName = "";
                if (pendingLoadFileName == null || pendingLoadFileName.length() <= 0) {
                    return;
                }
                loadCache(pendingLoadFileName);
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Mirrors FileDownloader progress into item statuses and rebroadcasts it. Only URIs the cache
     * already knows are handled, so downloads that other callers start are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String errorUri;
            String action = intent.getAction();
            // A separate if, not part of the chain below; since an action matches only one
            // constant, at most one branch still runs for each broadcast.
            if ("com.privinor.ostpes2011.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String downloadingUri = intent.getStringExtra("com.privinor.ostpes2011.extra.FROM_URI");
                if (downloadingUri != null && downloadingUri.length() > 0 && cache.isKnown(downloadingUri)) {
                    String downloadingPath = intent.getStringExtra("com.privinor.ostpes2011.extra.TO_PATH");
                    // Status is set before the broadcast so that receivers of DOWNLOADING that
                    // query the cache already see it.
                    cache.setStatus(downloadingUri, CacheItem.Status.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.privinor.ostpes2011.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.privinor.ostpes2011.extra.FROM_URI", downloadingUri);
                    downloadingIntent.putExtra("com.privinor.ostpes2011.extra.TO_PATH", downloadingPath);
                    AudioCacheService.this.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.privinor.ostpes2011.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String downloadedUri = intent.getStringExtra("com.privinor.ostpes2011.extra.FROM_URI");
                if (!(downloadedUri == null || downloadedUri.length() <= 0
                      || !cache.isKnown(downloadedUri))) {
                    String downloadedPath = intent.getStringExtra("com.privinor.ostpes2011.extra.TO_PATH");
                    // Completed is set before the status, so anything that reacts to the
                    // DOWNLOADED status already sees the item as completed.
                    cache.setCompleted(downloadedUri, true);
                    cache.setStatus(downloadedUri, CacheItem.Status.DOWNLOADED);
                    // The autoplay flag that startDownload put on the request is passed through to
                    // listeners.
                    boolean autoPlay = intent.getBooleanExtra("com.privinor.ostpes2011.extra.AUTOPLAY", false);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.privinor.ostpes2011.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.privinor.ostpes2011.extra.FROM_URI", downloadedUri);
                    downloadedIntent.putExtra("com.privinor.ostpes2011.extra.TO_PATH", downloadedPath);
                    downloadedIntent.putExtra("com.privinor.ostpes2011.extra.AUTOPLAY", autoPlay);
                    AudioCacheService.this.sendBroadcast(downloadedIntent);
                }
            } else if ("com.privinor.ostpes2011.FileDownloader.broadcast.CANCELLED"
                           .equals(action)) {
                String cancelledUri = intent.getStringExtra("com.privinor.ostpes2011.extra.FROM_URI");
                if (cancelledUri != null && cancelledUri.length() > 0 && cache.isKnown(cancelledUri)) {
                    // Only the status changes; unlike the loader and saver receivers, no
                    // AudioCache CANCELLED broadcast is sent here.
                    cache.setStatus(cancelledUri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.privinor.ostpes2011.FileDownloader.broadcast.ERROR"
                           .equals(action)
                       && (errorUri = intent.getStringExtra("com.privinor.ostpes2011.extra.FROM_URI")) != null && errorUri.length() > 0 && cache.isKnown(errorUri)) {
                cache.setStatus(errorUri, CacheItem.Status.ERROR);
                // With a non-empty message, listeners get the message together with the failing
                // URI in FILE; otherwise the generic error with an empty FILE is sent.
                String errorMessage = intent.getStringExtra("com.privinor.ostpes2011.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.privinor.ostpes2011.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.privinor.ostpes2011.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.privinor.ostpes2011.extra.FILE", errorUri);
                    AudioCacheService.this.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
            }
        }
    }

    /** Held only by apps signed like this one, so other apps can't send to the receivers. */
    static final String BROADCAST_PERMISSION = "com.privinor.ostpes2011.permission.BROADCAST";

    /**
     * File name the current cache was last loaded from; empty until a load succeeds, and then
     * onDestroy does not save.
     */
    String cacheFileName = "";
    /**
     * Name of a load put off until the current save ends; the saver receiver starts it and both
     * loadCache and the loader receiver clear it.
     */
    String pendingLoadFileName = "";
    /**
     * Target of every delegating method; set to null in onDestroy and replaced as a whole when a
     * load succeeds.
     */
    AudioCache cache = new AudioCacheMap();
    /**
     * Outside listener that is told of each status change right after the STATUS_CHANGE broadcast.
     */
    private AudioCache.StatusListener listener;
    private boolean loading;
    /**
     * File of the load in flight. Null until onCreate sets it to empty, which never equals a real
     * file name.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving;
    /**
     * File of the save in flight, used both to match saver results and to refuse a second save of
     * the same file.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    private final Handler mainHandler = new Handler();

    @Override
    public final CacheItem getItem(String fileName) {
        // After onDestroy this returns CacheItem.getEmpty() instead of failing.
        return (cache != null) ? cache.getItem(fileName) : CacheItem.getEmpty();
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(AudioCache.StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fileName, int progress) {
        // Like the other setters, this does nothing once the service has been destroyed.
        if (cache != null) {
            cache.setProgress(fileName, progress);
        }
    }

    @Override
    public final void setStatusWithProgress(String fileName, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusWithProgress(fileName, progress, status);
        }
    }

    @Override
    public final void setStatus(String fileName, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }
    }

    @Override
    public final void setFilePath(String fileName, String filePath) {
        if (cache != null) {
            cache.setFilePath(fileName, filePath);
        }
    }

    @Override
    public final void setCompleted(String fileName, boolean completed) {
        if (cache != null) {
            cache.setCompleted(fileName, completed);
        }
    }

    /**
     * Starts a file download request in the file downloader service
     *
     * @param uri       the url which the file is located
     * @param overwrite if false and the file is already cached, no download is
     *                  started and an ALREADY_IN_CACHE intent is broadcast;
     *                  if true the file is downloaded again
     * @param autoPlay  passed on with the download request and the
     *                  ALREADY_IN_CACHE broadcast
     * @return true if the item was already in cache or the download request
     * has been sent to the file downloader service, otherwise false
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay) {
        if (cache != null && uri != null && uri.length() > 0) {
            // With overwrite true this check is skipped and the file is always fetched again.
            if (!overwrite && cache.isCached(uri)) {
                String filePath = cache.getFilePath(uri);
                // If the item is marked cached but its file is gone, the code falls through and
                // downloads it again.
                if (new File(filePath).exists()) {
                    cache.setStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.privinor.ostpes2011.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.privinor.ostpes2011.extra.FROM_URI", uri);
                    intent.putExtra("com.privinor.ostpes2011.extra.TO_PATH", filePath);
                    intent.putExtra("com.privinor.ostpes2011.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // When storage is unavailable no status changes and false is returned.
            if (StorageUtils.isStorageAvailable()) {
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                // Creates the cache directory, and any missing parents, before a path inside it is
                // handed to the downloader.
                new File(cache.getCacheDirectory()).mkdirs();
                String filePath = cache.generateFilePath(uri);
                // The path is stored on the item before the request is sent, so the downloader's
                // broadcasts and later calls to isCached or deleteItem see the same path.
                cache.setFilePath(uri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.privinor.ostpes2011.extra.FROM_URI",
                        uri);
                intent.putExtra("com.privinor.ostpes2011.extra.TO_PATH",
                        cache.getFilePath(uri));
                intent.putExtra("com.privinor.ostpes2011.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.privinor.ostpes2011.extra.AUTOPLAY",
                        autoPlay);
                intent.putExtra("com.privinor.ostpes2011.extra.OVERWRITE",
                        false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra(
                        "com.privinor.ostpes2011.extra.UNACCEPTABLE_MIME_TYPES", list);
                // Returns true once the request is sent; success or failure arrives later through
                // FileDownloaderReceiver.
                startService(intent);
                return true;
            }
        }
        return false;
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostpes2011.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostpes2011.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostpes2011.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is always empty here, unlike the downloader and delete errors, which name the URI.
        intent.putExtra("com.privinor.ostpes2011.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    final void broadcastStatusChange(String fileName, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostpes2011.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum name, so receivers must map the string back with
        // valueOf.
        intent.putExtra("com.privinor.ostpes2011.extra.STATUS", status.name());
        intent.putExtra("com.privinor.ostpes2011.extra.FILE", fileName);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean isKnown(String fileName) {
        // Reports false once the service is destroyed, so callers see every item as unknown.
        return (cache != null) ? cache.isKnown(fileName) : false;
    }

    @Override
    public final boolean isCached(String fileName) {
        return (cache != null) ? cache.isCached(fileName) : false;
    }

    @Override
    public final CacheItem.Status getStatus(String fileName) {
        return (cache != null) ? cache.getStatus(fileName) : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String fileName) {
        return (cache != null) ? cache.getFilePath(fileName) : "";
    }

    @Override
    public final String getFileName(String fileName) {
        return (cache != null) ? cache.getFileName(fileName) : "";
    }

    @Override
    public final String generateFilePath(String fileName) {
        return (cache != null) ? cache.generateFilePath(fileName) : "";
    }

    /**
     * Starts AudioCacheSaver with the whole cache as a parcelable extra. Empty names, a destroyed
     * cache and a second save of the file already being saved are ignored; for example, two
     * SAVE_CACHE commands for "x.dat" in a row start only one save until its result clears
     * savingFileName.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0
            && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.privinor.ostpes2011.extra.AUDIO_CACHE",
                    (AudioCacheMap) cache);
            intent.putExtra("com.privinor.ostpes2011.extra.FILENAME",
                    filename);
            // State is set before startService so that a result arriving for this file is matched
            // by the saver receiver.
            saving = true;
            savingFileName = filename;
            this.startService(intent);
        }
    }

    /**
     * Asks AudioCacheLoader to read the cache from filename; the result replaces the cache in the
     * loader receiver. An empty name, a destroyed cache or a load of the file already loading is
     * ignored.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 &&
            cache != null && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.privinor.ostpes2011.extra.FILENAME",
                    filename);
            loading = true;
            // Recorded before the service starts so that the loader receiver accepts this file's
            // result.
            loadingFileName = filename;
            this.startService(intent);
            // A deferred load of this same file is now running, so it must not be started again
            // after the next save.
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /*
     * Deletes the cached file of an item and marks the item as not completed.
     * Returns true if the item was cached and the storage is available.
     */
    public final boolean deleteItem(String fromUri){
        if (cache != null && fromUri != null &&
                fromUri.length() > 0 && StorageUtils.isStorageAvailable() &&
                cache.isCached(fromUri)) {

            String path = cache.getFilePath(fromUri);
            // If the cached item has no path, nothing changes but true is still returned.
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // Deletion runs on a FileDeleteTask, so the cache and the broadcasts are
                    // updated later in the callback, not before this method returns.
                    new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteResult
                                        (boolean success) {
                                    // On success the item is kept but marked not completed with
                                    // status READY, so it can be downloaded again, and DELETED
                                    // carries both the URI and the removed path.
                                    if (success) {
                                        // The cache is null once the service is destroyed.
                                        if (cache != null) {
                                            cache.setCompleted(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.Status.READY);
                                        }
                                        Intent intent = new Intent();
                                        intent.setAction("com.privinor.ostpes2011.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.privinor.ostpes2011.extra.FROM_URI", fromUri);
                                        intent.putExtra("com.privinor.ostpes2011.extra.TO_PATH", path);
                                        AudioCacheService.this.sendBroadcast(intent);
                                    } else {
                                        // The error message names the path that could not be
                                        // deleted, while FILE carries the URI.
                                        String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                        Intent intent = new Intent();
                                        intent.setAction("com.privinor.ostpes2011.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.privinor.ostpes2011.extra.ERROR_MESSAGE", errorMessage);
                                        intent.putExtra("com.privinor.ostpes2011.extra.FILE", fromUri);
                                        AudioCacheService.this.sendBroadcast(intent);
                                    }
                                }
                            }).execute(path);
                } else {
                    // The file is already gone, so the item is reset at once with no broadcast
                    // other than what the status listener sends.
                    cache.setCompleted(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Makes sure the service starts with its own writable cache rather than none or the shared
        // EMPTY_CACHE.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        // Every status change in the cache is broadcast as STATUS_CHANGE and then passed to the
        // outside listener; the loader receiver sets this up again on each cache it loads.
        cache.setListener(new AudioCache.StatusListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheItem.Status status) {
                AudioCacheService.this.broadcastStatusChange(fileName, status);
                if (listener != null) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });
        // Each receiver is registered only if not already held, so a second onCreate does not
        // register it twice. The permission means only senders holding BROADCAST_PERMISSION reach
        // them.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.privinor.ostpes2011.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.privinor.ostpes2011.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.privinor.ostpes2011.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.privinor.ostpes2011.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.registerReceiver(downloaderReceiver, downloaderFilter, BROADCAST_PERMISSION, null);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.privinor.ostpes2011.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.privinor.ostpes2011.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.privinor.ostpes2011.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.registerReceiver(saverReceiver, saverFilter, BROADCAST_PERMISSION, null);
                // Resets saving state along with registration, so a name left over cannot block
                // the first save.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.privinor.ostpes2011.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.privinor.ostpes2011.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.privinor.ostpes2011.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                this.registerReceiver(loaderReceiver, loaderFilter, BROADCAST_PERMISSION, null);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results that arrive during shutdown, including the
        // result of the save below, are not handled by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Must run before cache is set to null, since saveCache does nothing without a cache.
        // savingFileName was just reset, so this save is never refused as a duplicate; an empty
        // cacheFileName means no save happens.
        saveCache(cacheFileName);
        if (cache != null) {
            // Detaches the status listener from the cache instance this service held before
            // dropping it.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
          String fileNameExtra;
          String action = intent.getAction();
          // START only brings the service up, and onCreate does all the setup, so it has no
          // further work here.
          if (!action.equals("com.privinor.ostpes2011.AudioCache.action.START") ) {
              if (action.equals("com.privinor.ostpes2011.AudioCache.action.SAVE_CACHE")) {
                  fileNameExtra = intent.getStringExtra("com.privinor.ostpes2011.extra.FILENAME");
                  // Default cache file when the intent gives no FILENAME or an empty one;
                  // LOAD_CACHE below uses the same default, so a plain save and a plain load use
                  // the same file.
                  String saveFileName = "com.privinor.ostpes2011_cache.dat";
                  if (!(fileNameExtra == null || fileNameExtra.length()==0)) {
                	  saveFileName = fileNameExtra;}
    			saveCache(saveFileName);
              }
              else if (action.equals("com.privinor.ostpes2011.AudioCache.action.LOAD_CACHE")) {
                  fileNameExtra = intent.getStringExtra("com.privinor.ostpes2011.extra.FILENAME");
                  String loadFileName = "com.privinor.ostpes2011_cache.dat";
                  if (!(fileNameExtra == null || fileNameExtra .length()==0)) {
                       loadFileName = fileNameExtra;
                      }
                      loadCache(loadFileName);
              }
              else if (!action.equals("com.privinor.ostpes2011.AudioCache.action.SET_ITEM") ) {
                  if (action.equals("com.privinor.ostpes2011.AudioCache.action.DOWNLOAD") ) {
                      String fromUri = intent.getStringExtra("com.privinor.ostpes2011.extra.FROM_URI");
                      boolean overwrite = intent.getBooleanExtra("com.privinor.ostpes2011.extra.OVERWRITE", false);
                      // OVERWRITE and AUTOPLAY default to false when the intent does not give
                      // them.
                      startDownload(fromUri, overwrite, intent.getBooleanExtra("com.privinor.ostpes2011.extra.AUTOPLAY", false));
                  }
                  else if (action.equals("com.privinor.ostpes2011.AudioCache.action.DELETE")) {
                      String deleteUri = intent.getStringExtra("com.privinor.ostpes2011.extra.FROM_URI");
                      deleteItem(deleteUri);
                  }

              }

          }
          return START_NOT_STICKY;
	 }


    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

}
