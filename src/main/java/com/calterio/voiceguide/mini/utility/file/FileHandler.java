/*
 * Static file helpers: Java serialization of one object to and from a file, raw byte and text
 * reads and writes, deleting what a folder holds, and creating a file in a writable folder. The
 * two serialization methods are synchronized on the class, so only one object read or write runs
 * at a time. The other methods take no lock.
 */
package com.calterio.voiceguide.mini.utility.file;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class FileHandler {
	final private static String SD_PATH = "/sdcard";

	public static synchronized void writeObjectToFile(File file, Object obj)
			throws Exception {
		ObjectOutputStream oos = null;
		try {
			if (file.exists() == false) {
				file.createNewFile();
			}

			oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(obj);
		} finally {
			if (oos != null)
				oos.close();
		}
	}

	public static synchronized Object readObjectFromFile(File file)
			throws Exception {
		Object obj = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
			obj = ois.readObject();
		} finally {
			// Closing the ObjectInputStream also closes fis; fis is closed on its own only when
			// the ObjectInputStream could not be built, such as on a bad stream header.
			if (ois != null)
				ois.close();
			else if (fis != null)
				fis.close();
		}
		return obj;
	}

	public static void writeRawDataToFile(File file, byte[] contents)
			throws Exception {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(contents);
		} finally {
			if (fos != null)
				fos.close();
		}
	}

	public static byte[] readRawDataFromFile(File file) throws Exception {
		BufferedInputStream bis = null;
		ByteArrayOutputStream bos = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			bos = new ByteArrayOutputStream();
			// Copies in 2 KB chunks until read returns -1, so an empty file gives an empty array.
			byte[] buffer = new byte[1024 * 2];

			int current = 0;
			while ((current = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, current);
			}

			return bos.toByteArray();
		} finally {
			if (bis != null)
				bis.close();
			if (bos != null)
				bos.close();
		}
	}

	/**
	 * Bytes are decoded with the platform's default charset.
	 */
	public static String readTextFromFile(File file) throws Exception {
		// decoded whole, so no character is split between two reads
		return new String(readRawDataFromFile(file));
	}

	/**
	 * The folder itself is kept and only what it holds is removed; a path that is neither file nor
	 * folder is left alone.
	 */
	public static void deleteFileOrFolderContent(File fileOrFolder) {
		if (fileOrFolder.isFile()) {
			fileOrFolder.delete();
		} else if (fileOrFolder.isDirectory()) {
			File[] files = fileOrFolder.listFiles();
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolderRecursive(f);
				} else {
					f.delete();
				}
			}
		}
	}

	private static void deleteFolderRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			// Children go first because File.delete removes only empty folders.
			for (File child : fileOrDirectory.listFiles())
				deleteFolderRecursive(child);

			fileOrDirectory.delete();
		}
		// For a plain file this is the only delete that runs.
		fileOrDirectory.delete();
	}

	/**
	 * sdCardSubFolder is used as a full path, not joined to /sdcard, which is only checked for
	 * existence and write access. With deleteOldFile true the result is a new empty file; with
	 * false an existing file is kept as it is.
	 */
	public static File createOrOpenFileOnSD(String sdCardSubFolder,
			String fileName, boolean deleteOldFile) throws FileNotFoundException {
		File sdcardFile = new File(SD_PATH);

		if (false == sdcardFile.exists() || sdcardFile.canWrite() == false) {
			throw new FileNotFoundException("SDCard not available");
		}

		File fileFolder = new File(sdCardSubFolder);
		fileFolder.mkdirs();

		if (false == fileFolder.exists() || fileFolder.canWrite() == false) {
			throw new FileNotFoundException("SDCard mfo path not available");
		}

		File file = new File(fileFolder.getAbsolutePath() + "/" + fileName);
		try {
			if (deleteOldFile == true) {
				file.delete();
				file.createNewFile();
			} else if (deleteOldFile == false && file.exists() == false) {
				file.createNewFile();
			}

			return file;
		} catch (IOException ex) {
			// Creation failures come out as FileNotFoundException, the one checked exception this
			// method declares.
			throw new FileNotFoundException(String.format(
					"the file '%s' cannot be created", fileName));
		}
	}
}
