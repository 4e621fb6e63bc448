/*
 * Runs one download per intent on the IntentService worker thread. onHandleIntent checks the
 * target, announces the start, calls download, and then uses the returned message and the
 * cancelled flag to choose the final broadcast. Every broadcast carries FROM_URI so receivers can
 * match it to a request. download streams the body in chunks of up to 8192 bytes and stops between
 * chunks once onDestroy sets the flag.
 */
package com.privinor.ostpes2011;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * IntentService that fetches FROM_URI with the given Accept header into TO_PATH, broadcasting
 * DOWNLOADING, then DOWNLOADED, ERROR or CANCELLED. A failed or cancelled download leaves no
 * partial file.
 */
public class FileDownloader extends IntentService {
    // Set on the main thread by onDestroy while the worker thread downloads.
    private volatile boolean cancelled = false;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.privinor.ostpes2011.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.privinor.ostpes2011.extra.TO_PATH");
        File file = new File(toPath);
        // An existing file is kept unless OVERWRITE is true; this error is sent without a
        // DOWNLOADING broadcast first.
        if (file.exists() && !intent.getBooleanExtra("com.privinor.ostpes2011.extra.OVERWRITE", false)) {
            broadcastError(fromUri, "File already exists: " + toPath);
            return;
        }
        Intent downloadingIntent = newBroadcast("DOWNLOADING", fromUri);
        downloadingIntent.putExtra("com.privinor.ostpes2011.extra.TO_PATH", toPath);
        sendBroadcast(downloadingIntent);

        String errorMessage;
        try {
            errorMessage = download(fromUri, file,
                    intent.getStringExtra("com.privinor.ostpes2011.extra.ACCEPT_HEADER"),
                    intent.getStringArrayListExtra("com.privinor.ostpes2011.extra.UNACCEPTABLE_MIME_TYPES"));
        } catch (IOException e) {
            errorMessage = "Unable to download " + fromUri + ": " + e.getMessage();
        }
        // Any error or cancel removes the file at TO_PATH, even when download never created it.
        if (errorMessage != null || cancelled) {
            file.delete();
        }
        // An error takes precedence over a cancel, so a cancelled download that also failed
        // reports ERROR.
        if (errorMessage != null) {
            broadcastError(fromUri, errorMessage);
        } else if (cancelled) {
            sendBroadcast(newBroadcast("CANCELLED", fromUri));
        } else {
            Intent downloadedIntent = newBroadcast("DOWNLOADED", fromUri);
            downloadedIntent.putExtra("com.privinor.ostpes2011.extra.TO_PATH", toPath);
            // AUTOPLAY is passed through from the request, default false, for the receiver to act
            // on.
            downloadedIntent.putExtra("com.privinor.ostpes2011.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.privinor.ostpes2011.extra.AUTOPLAY", false));
            sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Returns null when the file was written whole or the download was cancelled, else why the
     * server's answer was refused.
     */
    private String download(String fromUri, File file, String acceptHeader,
                            List<String> unacceptableMimeTypes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                // The header must be set before getResponseCode, which sends the request.
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Example: a 404 gives "Unable to download <uri>: HTTP 404" and nothing is written.
            if (responseCode >= 400) {
                return "Unable to download " + fromUri + ": HTTP " + responseCode;
            }
            String contentType = connection.getContentType();
            // Parameters are dropped and the case is folded: "text/html; charset=utf-8" becomes
            // text/html.
            String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                return "Unable to download " + fromUri + ": unacceptable type " + mimeType;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The flag is checked before each read, so a cancel stops at the next chunk and
                // download still returns null; the caller then sees the flag and deletes the file.
                for (int read; !cancelled && (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
            return null;
        } finally {
            // Runs on every return and exception.
            connection.disconnect();
        }
    }

    private Intent newBroadcast(String name, String fromUri) {
        Intent intent = new Intent("com.privinor.ostpes2011.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostpes2011.extra.FROM_URI", fromUri);
        return intent;
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent errorIntent = newBroadcast("ERROR", fromUri);
        errorIntent.putExtra("com.privinor.ostpes2011.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(errorIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
