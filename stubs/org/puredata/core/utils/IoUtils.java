// Stand-in for libpd's IoUtils (org.puredata.core.utils), which can't be had here.
package org.puredata.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
	/** Copies the stream to the file of that name in that folder, and returns the file. */
	public static File extractResource(InputStream in, String filename, File directory) throws IOException {
		File file = new File(directory, filename);
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
		return file;
	}
}
