/*
 * Stand-in for Processing's PImage (part of the engine and renderer, which no registry here serves):
 * an image that PApplet.loadImage decodes from the assets, held as an Android Bitmap.
 */
package processing.core;

import android.graphics.Bitmap;

/**
 * Unlike Processing's PImage, this stub has no width, height or pixels fields.
 */
public class PImage {
	public final Bitmap bitmap;

	public PImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
