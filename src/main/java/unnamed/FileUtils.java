package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

	// region Directory listing

	public static File[] listFiles(File dir) {
		return listFiles(dir, "");
	}

	/**
	 * @return array of files (not directories) in the directory and all its
	 *         subdirectories whose name ends with the specified
	 *         <code>extension</code> string (without separator). If the
	 *         <code>extension</code> is an empty string, all files in
	 *         the directory are returned. If <code>dir</code> is not an
	 *         existing directory, an empty array is returned
	 */
	public static File[] listFiles(File dir, String extension) {
		// An empty extension passes a null filter, which lets File.listFiles return every entry.
		return extension.equals("") ? listFilesRecursive(dir, (FileFilter) null)
				: listFilesRecursive(dir, extensionFilter(extension));
	}

	private static File[] listFilesRecursive(File dir, FileFilter filter) {
		if (!isExistingDirectory(dir)) {
			return new File[] {};
		}

		File[] filesAndDirs = dir.listFiles(filter);
		// File.listFiles returns null on an I/O error or when the path cannot be read, so this
		// gives an empty result instead.
		if (filesAndDirs == null) {
			return new File[] {};
		}

		List<File> filesList = new ArrayList<File>();
		for (File file : filesAndDirs) {
			// Directories are expanded in place and never appear in the result themselves, so the
			// array holds only non-directory entries.
			if (isExistingDirectory(file)) { // must be directory
				// Recursive method call
				List<File> deeperList = Arrays.asList(listFilesRecursive(file, filter));
				filesList.addAll(deeperList); // add the collection of files to
												// our
												// list
			}
			else {
				filesList.add(file);
			}
		}
		File[] files = new File[filesList.size()];
		filesList.toArray(files);

		return files;
	}

	private static FileFilter extensionFilter(final String extension) {
		return new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Directories are always accepted so the recursive listing can descend into them;
				// only plain files are checked against the extension.
				return pathname.getName().endsWith("." + extension) ? true : pathname.isDirectory();
			}
		};
	}

	// endregion

	// region Existence, delete

	public static boolean isExistingDirectory(File directory) {
		return directory != null && directory.exists() && directory.isDirectory();
	}

	public static boolean isExistingFile(File file) {
		return file != null && file.exists() && !file.isDirectory();
	}

	public static boolean deleteFile(File file) {
		boolean isDeleted = false;
		if (isExistingFile(file)) {
			// The result of File.delete is ignored, so true means only that an existing file was
			// found, not that it was removed.
			file.delete();
			isDeleted = true;
		}
		return isDeleted;
	}

	public static boolean deleteRecursively(File file) {
		boolean isDeleted = false;
		if (file != null && file.exists()) {
			// For a plain file listFiles returns null, so only the file itself is deleted.
			File[] fileList = file.listFiles();
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					if (fileList[i].isDirectory()) {
						deleteRecursively(fileList[i]);
					}
					else {
						fileList[i].delete();
					}
				}
			}
			// A directory is deleted only once it is empty, so a failure to delete any child makes
			// this return false.
			isDeleted = file.delete();
		}
		return isDeleted;
	}

	// endregion

	// region Read, write

	public static boolean writeBytes(byte[] data, String filePath) {
		return writeBytes(data, new File(filePath));
	}

	public static boolean writeBytes(byte[] data, File file) {
		boolean isSuccess = false;
		try {
			// The stream is not closed when write or flush throws, and a null data array throws
			// NullPointerException out of this method.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			bos.write(data, 0, data.length);
			bos.flush();
			bos.close();
			isSuccess = true;
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so both branches behave the same way.
			if (e.getMessage() != null) {
				Logger.d(e.getMessage());
			}
		} catch (IOException e) {
			if (e.getMessage() != null) {
				Logger.d(e.getMessage());
			}
		}
		return isSuccess;
	}

	public static void copyFile(File src, File dest) throws IOException {
		InputStream input = new FileInputStream(src);
		try {
			OutputStream output = new FileOutputStream(dest);
			// Both streams are closed here, as the caller has no handle to close them.
			try {
				copyStream(input, output);
			} finally {
				output.close();
			}
		} finally {
			input.close();
		}
	}

	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buf = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buf)) != -1) {
			output.write(buf, 0, bytesRead);
		}
	}

	/**
	 * Read a serialized object from a file.
	 *
	 * @param file
	 *            File to read from.
	 * @return The deserialized object, or null if the file doesn't exist or
	 *         can't be read.
	 */
	public static Object readObject(File file) {
		Object result = null;
		// A missing file or a directory gives null without opening any stream, and a failed read
		// also gives null.
		if (isExistingFile(file)) {
			ObjectInputStream is = null;
			try {
				is = new ObjectInputStream(new FileInputStream(file));
				result = is.readObject();
			} catch (StreamCorruptedException e) {
				Logger.d(e.getMessage());
			} catch (FileNotFoundException e) {
				Logger.d(e.getMessage());
			} catch (IOException e) {
				Logger.d(e.getMessage());
			} catch (ClassNotFoundException e) {
				Logger.d(e.getMessage());
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						Logger.d(e.getMessage());
					}
			}
		}
		return result;
	}

	/**
	 * Persist any object to a file.
	 *
	 * @param object
	 *            Object to store. Must be Serializable.
	 * @param file
	 *            File to write to. An existing file will be overwritten.
	 */
	public static void writeObject(Object object, File file) {
		ObjectOutputStream os = null;
		try {
			// An existing file is truncated before writing, so a failed write can leave it empty
			// or partial.
			os = new ObjectOutputStream(new FileOutputStream(file));
			os.writeObject(object);
		} catch (IOException e) {
			Logger.d(e.getMessage());
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
					Logger.d("Error in saving image_store file");
				}
		}

	}

	/**
	 * Reads until end of stream and holds the whole content in memory; the passed stream is not
	 * closed.
	 */
	public static byte[] toByteArray(InputStream in) throws IOException {
		BufferedInputStream bufferedInput = new BufferedInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = bufferedInput.read(buffer, 0, buffer.length)) != -1) {
			out.write(buffer, 0, read);
		}
		out.flush();
		return out.toByteArray();
	}

	public static byte[] readFileBytes(File file) {
		byte[] b = null;
		InputStream is = null;

		try {
			is = new FileInputStream(file);
			b = toByteArray(is);
		} catch (IOException ex) {
			// On failure null is returned, so callers must check for null rather than expect an
			// empty array.
			ex.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
			}
		}
		return b;
	}

	// endregion

	// region File size

	public static long getDirectorySize(File directory) {
		long result = 0;
		if (directory != null && directory.isDirectory()) {
			// listFiles can return null for an unreadable directory, which is treated as empty.
			File[] children = directory.listFiles();
			for (File file : children != null ? children : new File[] {}) {
				if (file.isFile()) {
					result += file.length();
				} else if (file.isDirectory()) {
					// The directory entry's own length is counted along with its contents.
					result += file.length();
					result += getDirectorySize(file);
				}
			}
		}
		return result;
	}

	public static String[] formatFileSize(long sizeBytes, int decimalPlaces) {
		String[] units = new String[] { "bytes", "KB", "MB", "GB", "TB", "PB" };
		String formated = "";
		int unitNumber = 0;
		float quotient = sizeBytes;
		// Each division moves up one unit; for example 1536 gives 1.5 and "KB". No bound is
		// checked, so a value at or above 1024 PB would index past the units array.
		while (quotient >= 1024) {
			quotient /= 1024;
			unitNumber++;
		}

		// For example decimalPlaces 2 gives "###0.##", which drops trailing zeros, so 1.50 prints
		// as "1.5".
		String pattern = "###0";
		if (decimalPlaces != 0) {
			pattern += ".";
		}
		for (int i = 0; i < decimalPlaces; i++) {
			pattern += "#";
		}
		DecimalFormat format = new DecimalFormat(pattern);
		formated = format.format(quotient);
		return new String[] { formated, units[unitNumber] };
	}

	public static String getFileExtension(String filePath) {
		// Without a dot lastIndexOf returns -1, so the whole path is returned.
		return filePath.substring(filePath.lastIndexOf(".") + 1);
	}

	// endregion
}
