package com.welberel.wellfit.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A line logger to a file in the external storage root; until init succeeds, log does nothing. */
public class Logger {
	private Writer writer;
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	/** append false starts the file afresh. */
	public synchronized void init(String fileName, boolean append) {
		close();
		try {
			writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), fileName), append);
		} catch (IOException | SecurityException e) {
			writer = null;
		}
	}

	public synchronized void log(String line) {
		if (writer == null) return;
		try {
			writer.write(format.format(new Date()) + " " + line + "\n");
			writer.flush();
		} catch (IOException e) {
			close();
		}
	}

	public synchronized void close() {
		if (writer == null) return;
		try {
			writer.close();
		} catch (IOException e) {
			// nothing more to write to
		}
		writer = null;
	}
}
