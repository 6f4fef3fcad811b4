package com.welberel.wellfit.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welberel.wellfit.GetInfoApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A bike's picture is the PNG file "bike_<id>.png" in the app's files dir. The camera writes to
 * "camera_temp.jpg" in the same dir, which the FileProvider (files-path ".") shares.
 */
public class CycleBitmapHandler {
	private static final String CAMERA_TEMP_FILE = "camera_temp.jpg";
	private static final int MAX_SIZE = 512;

	private static File getBikeFile(Context context, long bikeId) {
		return new File(context.getFilesDir(), "bike_" + bikeId + ".png");
	}

	/**
	 * Null when this bike has no stored picture.
	 */
	public static Bitmap load(Context context, long bikeId) {
		File file = getBikeFile(context, bikeId);
		if (!file.exists()) {
			return null;
		}
		return decodeSampledBitmap(context, file.getAbsolutePath());
	}

	public static boolean save(Context context, long bikeId, Bitmap bitmap) throws IOException {
		FileOutputStream out = new FileOutputStream(getBikeFile(context, bikeId));
		try {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Null while the application context is not there yet.
	 */
	public static File getCameraImageTempFile() {
		Context context = GetInfoApplication.getAppContext();
		if (context == null) {
			return null;
		}
		return new File(context.getFilesDir(), CAMERA_TEMP_FILE);
	}

	/**
	 * Decodes the file at path (the camera temp file when path is null), halved until neither side
	 * stays at least MAX_SIZE after another halving; null when it is no picture.
	 */
	public static Bitmap decodeSampledBitmap(Context context, String path) {
		if (path == null) {
			path = getCameraImageTempFile().getAbsolutePath();
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(path, options);

		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= MAX_SIZE || options.outHeight / (sampleSize * 2) >= MAX_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return decode(path, options);
	}

	private static Bitmap decode(String path, BitmapFactory.Options options) {
		try {
			FileInputStream in = new FileInputStream(path);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
