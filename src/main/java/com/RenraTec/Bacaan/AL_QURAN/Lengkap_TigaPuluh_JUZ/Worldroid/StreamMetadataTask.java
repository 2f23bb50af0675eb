/*
 * Lets MetadataTask load metadata from a uri string by supplying the MediaMetadataRetriever data
 * source; the rest of the loading happens in MetadataTask.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote or local track by its uri.
 */
public class StreamMetadataTask extends MetadataTask<String> {

    public StreamMetadataTask(LoaderTaskListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The overload with a header map takes a uri rather than only a file path; the map is
        // empty, so no extra request headers are sent.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
