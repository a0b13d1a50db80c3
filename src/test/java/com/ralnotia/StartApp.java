/*
 * Runs the app once to look at it, not to check it. It starts StubServer on BASE_URL's port,
 * builds whatever activity the manifest marks as launcher, prints the text of each shown TextView
 * and draws the screen into a PNG. The server is stopped in finally, so its port is freed even
 * when the activity fails.
 */
package com.ralnotia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnotia.tab.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.StubServer;

/**
 * Starts the app here: the server stand-in on BASE_URL's port, then the launcher activity in
 * Robolectric (the app's host); prints the screen's texts and writes target/screenshot.png.
 * Not part of the plain test run: the README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// getPort gives -1 unless BASE_URL names its port explicitly.
		StubServer server = StubServer.start(Uri.parse(context.getString(R.string.BASE_URL)).getPort());
		try {
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// The launcher class is loaded by name from the launch intent, so the run follows the
			// manifest; this cast is why the unchecked warning is suppressed.
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			View screen = activity.getWindow().getDecorView();
			printTexts(screen);
			// The size comes from the decor view as setup laid it out, and createBitmap throws if
			// either side is zero.
			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			File file = new File("target/screenshot.png");
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot: " + file.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		// isShown also requires every ancestor to be visible, so texts in hidden parts such as a
		// closed menu are skipped.
		if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
