/*
 * Opens the launcher activity, lets 2 s of main-looper time pass so it can start the next screen,
 * then opens that screen and waits until the hot list has data. The wait may time out, and the run
 * then still prints and draws whatever is shown. print walks the view tree depth first, and the
 * decor view is drawn into an ARGB bitmap that is saved as PNG.
 */
package com.zaltatia.youkangbaby;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltatia.youkangbaby.ui.MainActivity;

/**
 * The start command (see README): runs the app under Robolectric from the manifest's launcher against the server
 * stand-in, prints the texts on the screen it reaches and saves a picture of it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		Activity first = open(launcher());
		// Advancing the looper clock runs the first screen's delayed posts, so next(first) then
		// finds the intent it started.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		Activity main = open(next(first));
		try {
			idleUntil(() -> !MainActivity.listHot.isEmpty());
		} catch (AssertionError e) {
			System.out.println("no answer from the server");
		}
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		View root = main.getWindow().getDecorView();
		System.out.println("== " + main.getClass().getSimpleName() + " ==");
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/start.png");
	}

	/**
	 * A view that is not VISIBLE ends the walk for its whole subtree, so texts inside hidden
	 * groups are never printed.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
