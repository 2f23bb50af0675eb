/*
 * Feeds a MediaMetadataRetriever from an asset's file descriptor, passing its start offset and
 * length because the asset is a slice of a larger file.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track. The task closes the descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(LoaderTaskListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            // Closed in finally, so the descriptor is released even when setDataSource throws; fd
            // must not be used after this call.
            fd.close();
        }
    }
}
