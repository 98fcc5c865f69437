package de.lannofen.util;

import android.graphics.Color;

public class ColorUtil {
	/**
	 * Mix two colors.
	 * 
	 * @param color1 original color
	 * @param color2 color to mix
	 * @param ratio 1.0f returns color1, 0.0f returns color2.
	 * @return the mixed color
	 */
	public static final int fadeColor(int color1, int color2, float ratio) {
		// Each channel is a linear blend truncated toward zero, not rounded; red 255 and 0 at
		// ratio 0.5 gives 127. Alpha is dropped, so the result is always opaque.
		return Color.rgb((int) (Color.red(color1) * ratio + Color.red(color2) * (1.0f - ratio)),
						 (int) (Color.green(color1) * ratio + Color.green(color2) * (1.0f - ratio)),
						 (int) (Color.blue(color1) * ratio + Color.blue(color2) * (1.0f - ratio)));
	}
}
