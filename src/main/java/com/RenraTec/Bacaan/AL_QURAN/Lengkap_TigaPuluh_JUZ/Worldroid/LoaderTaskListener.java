/*
 * MetadataTask calls onStop from onPostExecute, so on the main thread.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

/**
 * Told once when a metadata loader has finished. html is the metadata it read, or null when it
 * read none.
 */
public interface LoaderTaskListener {
    void onStop(String html);
}
