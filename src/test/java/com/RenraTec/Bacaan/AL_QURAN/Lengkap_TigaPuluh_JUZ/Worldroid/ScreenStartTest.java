/*
 * Launches each screen with the launcher intent and compares the toolbar title with its string
 * resource. It then reads Glide's decode format through reflection to check that the configured
 * module was applied.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The app's start: each screen opens from the launcher with its title, and Glide takes the app's module. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
	@Test
	public void eachScreenOpensWithItsTitle() {
		assertTitle(Html131828.class, R.string.Html131828_activity_title);
		assertTitle(Audio493199.class, R.string.Audio493199_activity_title);
	}

	static void assertTitle(Class<? extends Activity> type, int title) {
		Activity a = Host.launch(type, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
		// The title is read from the toolbar found by R.id.toolbar, so a screen without that view
		// would fail with a null pointer.
		assertEquals(a.getString(title), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
	}

	@Test
	public void glideDecodesWithTheManifestsModule() throws Exception {
		// Glide reads its module from the manifest; the format it decodes with is kept privately.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		// Glide.get builds its singleton on first use, so the field read here holds the format
		// chosen while it was built.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(Host.app())));
	}
}
