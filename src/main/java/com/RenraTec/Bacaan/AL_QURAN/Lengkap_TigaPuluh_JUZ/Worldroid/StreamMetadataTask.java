package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the metadata of a remote or local track by its uri and hands it to the listener in the
 * same form as AssetMetadataTask.
 */
public class StreamMetadataTask extends AsyncTask<String, Void, String> implements LoaderTaskHolder {

    private final LoaderTaskListener listener;

    public StreamMetadataTask(LoaderTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetMetadataTask.toHtml(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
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
}
