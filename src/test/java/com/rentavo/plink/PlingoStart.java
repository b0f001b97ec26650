/*
 * Drives the launched app from the taps system property and saves a PNG of the window after launch
 * plus 60 frames, then after each step, printing each path. A step with two comma parts is a tap,
 * followed by the store answer and 120 frames. Any other step is read as a number of seconds, at
 * 60 frames each.
 */
package com.rentavo.plink;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, run by the README's start command: launches the app under Robolectric, then takes the property
 * taps step by step ("x,y" a touch at that screen pixel, a plain number that many seconds of frames) and
 * writes the screen after each step to target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlingoStart {
	@Test
	public void start() throws Exception {
		Plingo p = Host.launch();
		Host.frames(60);
		screen(p, 0);
		String taps = System.getProperty("taps", "").trim();
		int n = 1;
		// An empty property gives no steps rather than one empty step; e.g. "270,900 2" is a tap,
		// then two seconds of frames.
		for (String step : taps.isEmpty() ? new String[0] : taps.split("\\s+")) {
			String[] xy = step.split(",");
			if (xy.length == 2) {
				Host.tap(p, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				Host.answerStore(p);
				Host.frames(120);
			} else {
				Host.frames(60 * Integer.parseInt(step));
			}
			screen(p, n++);
		}
	}

	static void screen(Plingo p, int n) throws Exception {
		View v = p.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		String path = "target/screen-" + n + ".png";
		try (FileOutputStream out = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(path);
	}
}
