/*
 * Runs a MediaMetadataRetriever off the main thread. A subclass supplies the data source;
 * doInBackground pulls four tags into labelled, HTML-escaped lines; and onPostExecute passes the
 * string, or null, to the listener on the main thread. Being a LoaderTaskHolder, a running task
 * can be cancelled through that interface.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Reads the embedded metadata (title, artist, album, year) of a track and hands it to the
 * listener as an HTML fragment, or null when there is none or it cannot be read.
 */
abstract class MetadataTask<Source> extends AsyncTask<Source, Void, String> implements LoaderTaskHolder {

    private final LoaderTaskListener listener;

    MetadataTask(LoaderTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Points the retriever at the track.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws IOException;

    @Override
    protected String doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is used; any further ones passed to execute are ignored.
            setDataSource(retriever, sources[0]);
            StringBuilder html = new StringBuilder();
            appendLine(html, "Title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            appendLine(html, "Artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            appendLine(html, "Album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            appendLine(html, "Year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            // An empty builder means no tag had text, so the caller gets null and never an empty
            // string.
            return html.length() > 0 ? html.toString() : null;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // release runs on every path. A failure in release is only logged, so it cannot
            // replace the result already returned.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String html) {
        listener.onStop(html);
    }

    private static void appendLine(StringBuilder html, String label, String value) {
        if (value != null && value.length() > 0) {
            // Tags with no text are left out. htmlEncode keeps markup in tag text from being read
            // as HTML; for example, the title A&B becomes "Title: A&amp;B<br>".
            html.append(label).append(": ").append(TextUtils.htmlEncode(value)).append("<br>");
        }
    }
}
