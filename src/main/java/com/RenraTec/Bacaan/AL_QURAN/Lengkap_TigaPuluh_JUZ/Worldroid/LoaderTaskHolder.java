/*
 * Lets a caller cancel a loader without knowing its AsyncTask type.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

/**
 * A running track-info loader that can be cancelled. AsyncTask's cancel(boolean) implements it.
 */
public interface LoaderTaskHolder {
    boolean cancel(boolean mayInterruptIfRunning);
}
