/*
 * Keeps one instance of each app service per Application: app() clears the map whenever
 * Robolectric hands out a new Application, so no instance outlives its test. launch binds both
 * services to those instances before the activity is set up. run then alternates idling the main
 * looper with draining Robolectric's queue of started services. An IntentService gets a fresh
 * instance for each intent, which handles it and is destroyed, while any other service receives
 * onStartCommand on its shared instance.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/**
 * The part of Android that Robolectric leaves to the test: it creates the app's services, hands
 * their binders to bindService, and runs each service that the app starts, as the system would.
 */
final class Host {
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static Application application;

	static Application app() {
		Application current = RuntimeEnvironment.getApplication();
		// A new Application means a new test, so services created for the previous one are
		// dropped.
		if (current != application) {
			services.clear();
			application = current;
		}
		return current;
	}

	/** The one running instance of a service, created on first use. */
	static <T extends Service> T service(Class<T> type) {
		app();
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return type.cast(service);
	}

	/**
	 * Starts an activity as the launcher would, and runs what it starts. Its binds reach the audio
	 * service, or the cache service when they name only that class.
	 */
	static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		Intent cache = new Intent(app(), AudioCacheService.class);
		// The cache service is matched on the exact intent, so only a bind naming just that class
		// reaches it; the audio service is matched on its component alone.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				service(AudioCacheService.class).onBind(cache));
		Intent audio = new Intent(app(), AudioService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(audio.getComponent(),
				service(AudioService.class).onBind(audio));
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		run();
		return controller;
	}

	/** Runs every started service and delivers what they broadcast, until nothing is left. */
	static void run() {
		Intent intent;
		idle();
		// A started service may start further services, so the loop runs until the queue is empty.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			start(intent);
			idle();
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	static void start(Intent intent) {
		Class type;
		try {
			type = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		if (intent.getAction() == null && !IntentService.class.isAssignableFrom(type)) {
			// Robolectric records a bind as a start too: a bind names no action
		} else if (IntentService.class.isAssignableFrom(type)) {
			// Each IntentService intent runs to completion here on the calling thread.
			Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
		} else {
			// Always passes start id 1 to the shared instance.
			service(type).onStartCommand(intent, 0, 1);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Host() {
	}
}
