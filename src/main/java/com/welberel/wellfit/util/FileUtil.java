package com.welberel.wellfit.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {
	/** Creates dirPath and an empty dirPath/fileName when absent; null when that fails. */
	public static File createFile(String dirPath, String fileName) {
		File dir = new File(dirPath);
		File file = new File(dir, fileName);
		try {
			if (!dir.exists()) dir.mkdirs();
			if (!file.exists()) file.createNewFile();
			return file;
		} catch (IOException | SecurityException e) {
			DebugUtil.e("FileUtil", "createFile " + file + ": " + e);
			return null;
		}
	}
}
