/*
 * Serves pictures saved by add as rows with ids 1, 2, and so on, putting the file path in DATA and
 * the id in every other requested column; unlike MediaStore, it ignores selection and sort order,
 * and insert, delete and update change nothing.
 */
package com.welberel.wellfit.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's gallery app and its media store: ACTION_PICK on images resolves to it,
 * and the content:// URI of a picture added here resolves to its file path (the DATA column).
 */
public class Gallery extends ContentProvider {
	private static final List<String> paths = new ArrayList<>();

	public static void install(Application app) {
		paths.clear();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "gallery.standin";
		info.activityInfo.name = "gallery.standin.Pick";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), info);
	}

	/** Stores the picture as a JPEG file; returns the URI the gallery hands back when it is picked. */
	public static Uri add(Application app, Bitmap picture) throws IOException {
		File file = new File(app.getCacheDir(), "gallery_" + (paths.size() + 1) + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		paths.add(file.getAbsolutePath());
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int index = (int) ContentUris.parseId(uri) - 1;
		MatrixCursor cursor = new MatrixCursor(projection);
		if (index >= 0 && index < paths.size()) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = MediaStore.Images.Media.DATA.equals(projection[i]) ? paths.get(index) : Long.valueOf(index + 1);
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
