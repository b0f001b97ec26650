/*
 * Stand-in for Processing's Android core (the sketch's engine and renderer, which no registry here serves),
 * holding only what the sketch calls: an Activity that runs setup() and draw() on the main thread, takes the
 * touches on its view and draws on an offscreen Android Canvas that the view shows.
 */
package processing.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * LEFT, CENTER, RIGHT and CLOSE hold other values than Processing's, which are 37, 3, 39 and 2.
 * Code that passes the names behaves alike, but literal numbers do not.
 */
public class PApplet extends Activity {
	// Horizontal ones are the ordinals of Paint.Align
	public static final int LEFT = 0, CENTER = 1, RIGHT = 2, CLOSE = 1,
			PORTRAIT = 1;

	public int width, height, mouseX, mouseY, pmouseX;
	public boolean mousePressed;

	Bitmap frame;
	Canvas g;
	View view;
	final Handler handler = new Handler(Looper.getMainLooper());
	long frameDelay = 16;
	boolean setupDone;

	final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	boolean doFill = true, doStroke = true, textCenterY;
	int imageMode;
	Path shape;

	final Random random = new Random();
	final float[] lattice = new float[4096];

	public void setup() {
	}

	public void draw() {
	}

	public void mousePressed() {
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		g = new Canvas(frame);
		fillPaint.setColor(0xffffffff);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0xff000000);
		for (int i = 0; i < lattice.length; i++)
			lattice[i] = random.nextFloat();
		view = new View(this) {
			protected void onDraw(Canvas c) {
				c.drawBitmap(frame, 0, 0, null);
			}

			public boolean onTouchEvent(MotionEvent e) {
				touch(e);
				return true;
			}
		};
		setContentView(view);
	}

	final Runnable loop = new Runnable() {
		public void run() {
			if (!setupDone) {
				setupDone = true;
				setup();
			}
			// Every frame starts from the identity transform
			g.setMatrix(null);
			draw();
			pmouseX = mouseX;
			view.invalidate();
			handler.postDelayed(this, frameDelay);
		}
	};

	protected void onResume() {
		super.onResume();
		handler.post(loop);
	}

	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(loop);
	}

	void touch(MotionEvent e) {
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			mouseX = (int) e.getX();
			mouseY = (int) e.getY();
		}
		if (action == MotionEvent.ACTION_DOWN) {
			// A touch starts without motion
			pmouseX = mouseX;
			mousePressed = true;
			mousePressed();
		} else if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			mousePressed = false;
		}
	}

	public void frameRate(float fps) {
		frameDelay = (long) (1000 / fps);
	}

	public void orientation(int which) {
		setRequestedOrientation(which);
	}

	// COLOURS: an int with alpha bits is ARGB, else a grey level
	static int clamp(float v) {
		return Math.max(0, Math.min(255, (int) v));
	}

	static int argb(float a, float r, float g, float b) {
		return (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
	}

	static int rgb(int c) {
		return (c & 0xff000000) != 0 ? c : argb(255, c, c, c);
	}

	public int color(int gray) {
		return argb(255, gray, gray, gray);
	}

	public int color(int r, int g, int b) {
		return argb(255, r, g, b);
	}

	public void background(int gray) {
		g.drawColor(rgb(gray));
	}

	public void fill(int c) {
		fillPaint.setColor(rgb(c));
		doFill = true;
	}

	public void fill(float gray, float alpha) {
		fill(argb(alpha, gray, gray, gray));
	}

	public void fill(float r, float g, float b) {
		fill(argb(255, r, g, b));
	}

	public void noFill() {
		doFill = false;
	}

	public void stroke(int c) {
		strokePaint.setColor(rgb(c));
		doStroke = true;
	}

	public void stroke(float gray, float alpha) {
		stroke(argb(alpha, gray, gray, gray));
	}

	public void stroke(float r, float g, float b) {
		stroke(argb(255, r, g, b));
	}

	public void noStroke() {
		doStroke = false;
	}

	public void strokeWeight(float w) {
		strokePaint.setStrokeWidth(w);
	}

	public void noSmooth() {
		fillPaint.setAntiAlias(false);
		strokePaint.setAntiAlias(false);
	}

	// SHAPES: filled, then stroked
	void drawShape(Path p) {
		if (doFill)
			g.drawPath(p, fillPaint);
		if (doStroke)
			g.drawPath(p, strokePaint);
	}

	public void rect(float x, float y, float w, float h) {
		Path p = new Path();
		p.addRect(x, y, x + w, y + h, Path.Direction.CW);
		drawShape(p);
	}

	public void ellipse(float x, float y, float w, float h) {
		Path p = new Path();
		p.addOval(new RectF(x - w / 2, y - h / 2, x + w / 2, y + h / 2),
				Path.Direction.CW);
		drawShape(p);
	}

	public void triangle(float x1, float y1, float x2, float y2, float x3,
			float y3) {
		beginShape();
		vertex(x1, y1);
		vertex(x2, y2);
		vertex(x3, y3);
		endShape(CLOSE);
	}

	public void line(float x1, float y1, float x2, float y2) {
		if (doStroke)
			g.drawLine(x1, y1, x2, y2, strokePaint);
	}

	public void beginShape() {
		shape = new Path();
	}

	public void vertex(float x, float y) {
		if (shape.isEmpty())
			shape.moveTo(x, y);
		else
			shape.lineTo(x, y);
	}

	public void endShape(int mode) {
		if (mode == CLOSE)
			shape.close();
		drawShape(shape);
	}

	// TEXT, in the fill colour
	public void textFont(PFont font) {
		fillPaint.setTypeface(font.typeface);
		textSize(font.size);
	}

	public void textSize(float size) {
		fillPaint.setTextSize(size);
	}

	public void textAlign(int h) {
		textAlign(h, -1);
	}

	public void textAlign(int h, int v) {
		fillPaint.setTextAlign(Paint.Align.values()[h]);
		textCenterY = v == CENTER;
	}

	public float textWidth(String s) {
		return fillPaint.measureText(s);
	}

	public void text(String s, float x, float y) {
		if (textCenterY) {
			Paint.FontMetrics fm = fillPaint.getFontMetrics();
			y -= (fm.ascent + fm.descent) / 2;
		}
		g.drawText(s, x, y, fillPaint);
	}

	public void text(int i, float x, float y) {
		text("" + i, x, y);
	}

	// TRANSFORMS
	public void pushMatrix() {
		g.save();
	}

	public void popMatrix() {
		g.restore();
	}

	public void translate(float x, float y) {
		g.translate(x, y);
	}

	public void rotate(float angle) {
		g.rotate((float) Math.toDegrees(angle));
	}

	public void scale(float s) {
		g.scale(s, s);
	}

	// IMAGES
	public void imageMode(int mode) {
		imageMode = mode;
	}

	public void image(PImage img, float x, float y, float w, float h) {
		if (imageMode == CENTER) {
			x -= w / 2;
			y -= h / 2;
		}
		g.drawBitmap(img.bitmap, null, new RectF(x, y, x + w, y + h), null);
	}

	public PImage loadImage(String name) {
		try (InputStream in = getAssets().open(name)) {
			return new PImage(BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			return null;
		}
	}

	public PFont createFont(String name, float size) {
		return new PFont(Typeface.createFromAsset(getAssets(), name), size);
	}

	// FILES: an asset, else a file in the app's files folder
	File file(String name) {
		File f = new File(name);
		return f.isAbsolute() ? f : new File(getFilesDir(), name);
	}

	public String[] loadStrings(String name) {
		InputStream in;
		try {
			in = getAssets().open(name);
		} catch (IOException e) {
			try {
				in = new FileInputStream(file(name));
			} catch (IOException e2) {
				return null;
			}
		}
		ArrayList<String> lines = new ArrayList<String>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
			for (String l = r.readLine(); l != null; l = r.readLine())
				lines.add(l);
		} catch (IOException e) {
			return null;
		}
		return lines.toArray(new String[0]);
	}

	public PrintWriter createWriter(String name) {
		File f = file(name);
		f.getParentFile().mkdirs();
		try {
			return new PrintWriter(new FileWriter(f));
		} catch (IOException e) {
			return null;
		}
	}

	// MATHS
	public float random(float high) {
		return random.nextFloat() * high;
	}

	// Value noise in [0, 1): four octaves, each twice the frequency and half
	// the weight of the one before
	public float noise(float x, float y, float z) {
		float sum = 0, weight = 0.5f;
		for (int octave = 0; octave < 4; octave++) {
			sum += weight * smoothNoise(x, y, z);
			x *= 2;
			y *= 2;
			z *= 2;
			weight /= 2;
		}
		return sum;
	}

	float smoothNoise(float x, float y, float z) {
		int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math
				.floor(z);
		float fx = smooth(x - ix), fy = smooth(y - iy), fz = smooth(z - iz);
		float[] c = new float[8];
		for (int i = 0; i < 8; i++)
			c[i] = latticeAt(ix + (i & 1), iy + ((i >> 1) & 1), iz + (i >> 2));
		float y0 = lerp(lerp(c[0], c[1], fx), lerp(c[2], c[3], fx), fy);
		float y1 = lerp(lerp(c[4], c[5], fx), lerp(c[6], c[7], fx), fy);
		return lerp(y0, y1, fz);
	}

	float latticeAt(int x, int y, int z) {
		int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
		return lattice[(h ^ (h >>> 13)) & (lattice.length - 1)];
	}

	static float smooth(float t) {
		return t * t * (3 - 2 * t);
	}

	static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	public static float abs(float v) {
		return Math.abs(v);
	}

	public static float dist(float x1, float y1, float x2, float y2) {
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}

	public static float atan2(float y, float x) {
		return (float) Math.atan2(y, x);
	}

	public static float cos(float a) {
		return (float) Math.cos(a);
	}

	public static float sin(float a) {
		return (float) Math.sin(a);
	}

	public static float radians(float degrees) {
		return (float) Math.toRadians(degrees);
	}

	// PARSING
	public static String[] split(String s, String delim) {
		return s.split(Pattern.quote(delim), -1);
	}

	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int parseInt(float f) {
		return (int) f;
	}

	public static float parseFloat(String s) {
		// A string that is not a number throws NumberFormatException here, unlike Processing,
		// whose parseFloat gives NaN.
		return Float.parseFloat(s.trim());
	}

	public static float parseFloat(int i) {
		return i;
	}

	public static boolean parseBoolean(String s) {
		return Boolean.parseBoolean(s.trim());
	}
}
