package com.welberel.wellfit.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app ships no font files, so system faces serve: 1 labels and units, 2 big readouts,
 * 3 body text, 4 the temperature number.
 */
public class TypeFaceUtil {
	private static Typeface typeface1;
	private static Typeface typeface2;
	private static Typeface typeface3;
	private static Typeface typeface4;

	public static Typeface getTypeface1(Context context) {
		if (typeface1 == null) typeface1 = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
		return typeface1;
	}

	public static Typeface getTypeface2(Context context) {
		if (typeface2 == null) typeface2 = Typeface.create("sans-serif-condensed", Typeface.BOLD);
		return typeface2;
	}

	public static Typeface getTypeface3(Context context) {
		if (typeface3 == null) typeface3 = Typeface.create("sans-serif", Typeface.NORMAL);
		return typeface3;
	}

	public static Typeface getTypeface4(Context context) {
		if (typeface4 == null) typeface4 = Typeface.create("sans-serif-light", Typeface.NORMAL);
		return typeface4;
	}
}
