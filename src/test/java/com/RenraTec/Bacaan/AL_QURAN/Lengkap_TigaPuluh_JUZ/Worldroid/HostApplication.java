/*
 * Serves as the test application whose onCreate runs at the start of every test and resets static
 * singletons, one through a public setter and two through reflection, so that no state carries
 * over from earlier tests.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * Each test is a new start of the app's process. Robolectric keeps static fields between tests, so
 * the process-wide state is cleared here: the playlist manager's playlist, the cache service's
 * maps, and the broadcast manager that still holds the receivers of earlier tests' screens.
 */
public class HostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Audio493199_PlaylistManager.setLoadedPlaylist(null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// With mInstance cleared, the next LocalBroadcastManager.getInstance call builds a fresh
		// manager with no receivers registered.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}
}
