/*
 * Extracts every entry of a zip archive into a destination folder, telling an optional
 * ZipFileListener when it starts and when it has finished. Entries are read in order from a single
 * ZipInputStream. Folders are created, and files are copied in 2 KB chunks. Any failure is thrown
 * to the caller with no onFinished call.
 */
package com.calterio.voiceguide.mini.utility.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipFileHandler {
	private ZipFileListener listener;

	public void setZipFileListener(ZipFileListener listener) {
		this.listener = listener;
	}

	public void unzipFile(String src, String desPath)
			throws FileNotFoundException, IOException {
		if (this.listener != null) {
			this.listener.onStart(ZipType.Unzip, src);
		}

		FileInputStream fInputStream = null;
		ZipInputStream zInputStream = null;
		boolean isZipInputStreamOpened = false;

		try {
			fInputStream = new FileInputStream(src);
			zInputStream = new ZipInputStream(fInputStream);
			isZipInputStreamOpened = true;
		} catch (FileNotFoundException fex) {
			if (fInputStream != null)
				fInputStream.close();

			if (isZipInputStreamOpened)
				zInputStream.close();

			throw fex;
		}

		byte[] osBuffer = new byte[1024 * 2];

		while (true) {
			ZipEntry zipEntry = null;
			try {
				zipEntry = zInputStream.getNextEntry();
			} catch (IOException ex) {
				zInputStream.close();
				throw ex;
			}

			if (zipEntry == null) {
				break;
			}

			// The check below appends the separator to keep sibling folders out: with desPath
			// "/d", entry "../d2/x" resolves to "/d2/x", which starts with "/d" but not "/d/", and
			// is refused.
			File zfile = new File(desPath + "/" + zipEntry.getName());
			// entries must not escape the destination folder
			if (!zfile.getCanonicalPath().startsWith(
					new File(desPath).getCanonicalPath() + File.separator)) {
				zInputStream.close();
				throw new IOException("invalid zip entry: " + zipEntry.getName());
			}
			File fpath = new File(zfile.getParentFile().getPath());

			if (zipEntry.isDirectory()) {
				if (!zfile.exists()) {
					zfile.mkdirs();
				}
				zInputStream.closeEntry();
			} else {
				// Parent folders are made here too, since a file entry may come before its folder
				// entry, or have none.
				if (!fpath.exists()) {
					fpath.mkdirs();
				}

				FileOutputStream fout = new FileOutputStream(zfile);
				try {
					while (true) {
						int readLen = zInputStream.read(osBuffer);
						if (readLen == -1) {
							break;
						}
						fout.write(osBuffer, 0, readLen);
					}
				} finally {
					// closeEntry moves the stream past this entry even when a write fails; the
					// output file is closed after it.
					zInputStream.closeEntry();
					fout.close();
				}
			}
		}

		if (zInputStream != null) {
			zInputStream.close();
		}

		// Reached only after every entry has been extracted.
		if (this.listener != null) {
			this.listener.onFinished(ZipType.Unzip, desPath);
		}
	}

	public enum ZipType {
		Zip, Unzip
	}

	public interface ZipFileListener {
		public void onStart(ZipType zipType, String fileorpath);

		public void onFinished(ZipType zipType, String fileorpath);
	}
}
