package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

/**
 * Marker type of the activity's background loader field; it carries no members.
 */
public interface LoaderTask {
}
