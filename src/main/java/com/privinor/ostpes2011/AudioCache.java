/*
 * Declares what a store of cached audio items keyed by source URI offers. Setters record a
 * download's progress, status, stored path and completeness, queries read them back, and a
 * listener can be told of status changes.
 */
package com.privinor.ostpes2011;

/**
 * The audio files cached on this device, each known by the URI it was downloaded from.
 */
public interface AudioCache {
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    CacheItem getItem(String fileName);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    void setProgress(String fileName, int progress);

    void setStatusWithProgress(String fileName, int progress, CacheItem.Status status);

    void setStatus(String fileName, CacheItem.Status status);

    void setFilePath(String fileName, String filePath);

    void setCompleted(String fileName, boolean completed);

    boolean isKnown(String fileName);

    boolean isCached(String fileName);

    CacheItem.Status getStatus(String fileName);

    String getFilePath(String fileName);

    String getFileName(String fileName);

    String generateFilePath(String fileName);
}
