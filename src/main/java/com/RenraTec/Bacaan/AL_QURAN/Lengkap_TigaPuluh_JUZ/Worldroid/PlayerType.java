/*
 * With a single constant, the ordinal sent is always 0.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

/** How the audio player gets its tracks. Its ordinal is sent as the PLAYER_TYPE extra. */
enum PlayerType {
    STREAM
}
