/*
 * Resolves the launcher activities that the manifest declares for this package, launches each one
 * through Host and dumps what it shows. The dump has the title, a depth-first walk of visible
 * views that prints texts and WebView URLs, and a PNG of the decor view. NATIVE graphics mode lets
 * draw() produce real pixels. The qualifiers fix a 360×640 dp screen at xhdpi (2×), which is
 * 720×1280 px.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start in its host: asks the package manager for the launcher's activities, starts each
 * as Android would, prints its title and the texts on screen, and draws it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenLauncher {
	@Test
	public void launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(Host.app().getPackageName());
		for (ResolveInfo info : Host.app().getPackageManager().queryIntentActivities(main, 0)) {
			// asSubclass fails at once with a ClassCastException if a launcher entry is not an
			// Activity.
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			Activity activity = Host.launch(type, new Intent(main).setClassName(Host.app(), info.activityInfo.name)).get();
			System.out.println("== " + info.activityInfo.name + ": " + activity.getTitle());
			View root = activity.getWindow().getDecorView();
			print(root);
			// The bitmap takes the decor view's laid-out size. A width or height of 0 would make
			// createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory. There is one file per activity,
			// overwritten on every run.
			File file = new File("target/screens/" + type.getSimpleName() + ".png");
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   picture: " + file);
		}
	}

	private static void print(View view) {
		// An invisible view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// WebView is tested before ViewGroup because a WebView is also a ViewGroup; its URL is
		// printed and its children are not walked. Empty TextViews print nothing.
		if (view instanceof WebView) {
			System.out.println("   page: " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
