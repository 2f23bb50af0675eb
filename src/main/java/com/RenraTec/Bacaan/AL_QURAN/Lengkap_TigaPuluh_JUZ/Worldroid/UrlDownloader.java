/*
 * Downloads a URL into a file in one blocking call, so it must not run on the main thread.
 * download checks the status and content type before anything is written, streams the body while
 * reporting progress through ProgressListener, and on cancel or failure removes the partial file.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file.
 */
public final class UrlDownloader {

    private UrlDownloader() {
    }

    /**
     * Sends a GET with the given Accept header and streams the body to toFile, calling
     * listener.onProgress each time another getChunkSize() bytes have arrived. Throws IOException
     * for an HTTP error status (400 and up), for a content type in unacceptableMimeTypes and for
     * any transfer failure. When onProgress returns true the download stops and this returns
     * normally; the caller knows it cancelled. A cancelled or failed transfer deletes the partial
     * file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setRequestProperty("Accept", acceptHeader);
            // Reading the response code sends the request; an error status throws here, before
            // toFile is opened, so an existing file stays untouched.
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null) {
                // Parameters are dropped and the type lower-cased, so "Text/HTML; charset=UTF-8"
                // is checked as "text/html"; the set should hold lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // An unknown length (-1) is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long bytesSoFar = 0;
                // Reports come at the first read that reaches the threshold, not at exact
                // multiples: with a chunk of 65536, a report at 70000 bytes moves the next one to
                // 135536; a chunk of 0 reports after every read.
                long nextReport = listener.getChunkSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesSoFar += count;
                    if (bytesSoFar >= nextReport) {
                        if (listener.onProgress(bytesSoFar)) {
                            // The return passes through the finally below, which closes the
                            // streams and deletes the partial file, since complete is still false.
                            return;
                        }
                        nextReport = bytesSoFar + listener.getChunkSize();
                    }
                }
                complete = true;
            } finally {
                // Both streams are closed before the file is deleted, so the delete does not act
                // on a file still being written.
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            // Runs on every path, including the error status and content type throws.
            connection.disconnect();
        }
    }

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long bytesSoFar);
    }
}
