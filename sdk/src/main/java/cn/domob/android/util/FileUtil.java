/*
 * Writes a whole text as UTF-8 into a file under external storage, creating the folders first.
 */
package cn.domob.android.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	private static Logger logger = new Logger(FileUtil.class.getSimpleName());

	/** Writes text to dir/name under external storage; false when it cannot. */
	public static boolean writeToFile(String dir, String name, String text) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			logger.error("cannot create " + folder);
			return false;
		}
		FileOutputStream out = null;
		try {
			// Replaces any existing file of that name rather than appending.
			out = new FileOutputStream(new File(folder, name));
			out.write(text.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			logger.logException(e);
			return false;
		} finally {
			// out is null when opening failed, so there is nothing to close.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.logException(e);
				}
			}
		}
	}
}
