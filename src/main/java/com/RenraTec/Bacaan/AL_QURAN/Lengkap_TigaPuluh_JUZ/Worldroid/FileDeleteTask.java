/*
 * Deletes files in an AsyncTask: doInBackground tries every path, and onPostExecute hands one
 * combined result to the listener on the main thread.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file paths off the main thread and tells the listener, on the main thread,
 * whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // A failure does not end the loop, so every path is tried. A path that does not exist also
        // counts as a failure, because File.delete returns false for it.
        for (String path : paths) {
            if (!new File(path).delete()) {
                success = false;
            }
        }
        // With no paths given the result is true.
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.listener.onDeleted(success);
    }

    public interface DeleteListener {
        void onDeleted(boolean success);
    }
}
