package com.valnovio.mm.utils;

import java.io.File;
import java.io.IOException;

/**
 * Files on the storage card.
 */
public class FileUtil {

	/**
	 * Creates the file name in directory dir, making the directory first when it is missing.
	 */
	public static File createSDFile(String dir, String name) throws IOException {
		File folder = new File(dir);
		if (!folder.exists() && !folder.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		File file = new File(folder, name);
		file.createNewFile();
		return file;
	}

	/**
	 * Whether path exists as a directory (isDirectory true) or as a file.
	 */
	public static boolean isExist(String path, boolean isDirectory) {
		File file = new File(path);
		return isDirectory ? file.isDirectory() : file.isFile();
	}
}
