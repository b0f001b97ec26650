/*
 * Stand-in for Processing's PFont (part of the engine and renderer, which no registry here serves):
 * a font that PApplet.createFont makes from the assets, held as an Android Typeface and a size.
 */
package processing.core;

import android.graphics.Typeface;

/**
 * Unlike Processing's PFont, this stub keeps no glyph data, only typeface and size.
 */
public class PFont {
	public final Typeface typeface;
	public final float size;

	public PFont(Typeface typeface, float size) {
		this.typeface = typeface;
		this.size = size;
	}
}
