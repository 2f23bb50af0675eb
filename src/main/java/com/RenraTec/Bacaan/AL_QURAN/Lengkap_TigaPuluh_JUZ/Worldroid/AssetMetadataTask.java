package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

/**
 * Reads the embedded metadata (title, artist, album, year) of an asset track and hands it to the
 * listener as an HTML fragment, or null when there is none. The task closes the descriptor.
 */
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, String> implements LoaderTaskHolder {

    private final LoaderTaskListener listener;

    public AssetMetadataTask(LoaderTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return toHtml(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                fd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String html) {
        listener.onStop(html);
    }

    /**
     * One "Label: value" line per field present, or null when no field is.
     */
    static String toHtml(MediaMetadataRetriever retriever) {
        StringBuilder html = new StringBuilder();
        appendLine(html, "Title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        appendLine(html, "Artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        appendLine(html, "Album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        appendLine(html, "Year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return html.length() > 0 ? html.toString() : null;
    }

    private static void appendLine(StringBuilder html, String label, String value) {
        if (value != null && value.length() > 0) {
            html.append(label).append(": ").append(TextUtils.htmlEncode(value)).append("<br>");
        }
    }
}
