package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Stores JSON-serialized objects as files in a directory named after the cache version. The
 * read/write lock lets reads overlap while a write runs alone, but only among callers of this
 * instance.
 */
public class FileObjectCache {
	/**
	 * Cache version
	 * See PathConstants.java
	 */
	private int cacheVersion;
	
	private Context context;
    private JsonSerializer serializer;
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();
    
    /**
     * constructor
     * @param version cache version
     * @param context app context
     */
    public FileObjectCache(int version, Context context) {
    	this.cacheVersion = version;
    	this.context = context;
    	this.serializer = new JsonSerializer();
    }
    
    /**
     * Read cached data
     * @param name file name
     * @param type cached data type
     * @return Deserialized object
     */
    public Object readObject(
    		String name, Class<Object> type) {
    	
    	Object ret = null;
    	long start = System.currentTimeMillis();
    	// A missing file or an I/O error returns null. Timing is logged in every case, including
    	// failures.
    	readLock.lock();
    	try {
			File file = new File(getFilePath(name));
			FileInputStream fis = new FileInputStream(file);
			String s0 = FileObjectCache.readStream(fis);
			ret = serializer.deserialize(s0, type);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} // end try
    	finally {
    		readLock.unlock();
    		long end = System.currentTimeMillis();
    		Logger.log("TalkBox", "Read BenchMark: " + (end-start) + "ms");
    	}
    	return ret;
    }
    
    /**
     * Read file stream
     */
	public static String readStream(InputStream is) throws IOException {
		if (is == null) {
			throw new IllegalArgumentException("InputStream is null!");
		}
		
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		int i;
		// The bytes are collected and decoded with the platform default charset, the same one
		// used when writing. A null stream throws IllegalArgumentException.
		while ((i = is.read()) >= 0) {
			sb.write(i);
		}
		return new String(sb.toByteArray());
	}
    
    /**
     * Write data into disk
     * @param object data to be written into disk
     * @param name file name
     * @return true if the data is serialized + written successfully into disk
     * 		   false otherwise
     */
    public boolean writeObject(Object object, String name) {
		long start = System.currentTimeMillis();
    	writeLock.lock();
		// Serialization also runs under the write lock, so readers wait for it. FileOutputStream
		// truncates an existing file, so the file is rewritten in place.
		try {
			String s0 = serializer.serialize(object);
			File file = new File(getFilePath(name));
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(s0.getBytes());
			fos.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
    		writeLock.unlock();
    		long end = System.currentTimeMillis();
    		Logger.log("TalkBox", "Write BenchMark: " + (end-start) + "ms");
    	}
		return false;
    }
    
	/**
	 * Get file path
	 * @param key output file's name
	 * @return absolute path of the file
	 */
    protected String getFilePath(String key) {
        // the directory name includes the cache version
	    String path = context.getFilesDir().getAbsolutePath() + PathConstants.cacheDirPrefix + cacheVersion + PathConstants.cacheDirSuffix;
		// ensure the dir path exists
	    File baseDir = new File(path);
	    // A different cache version gives a different directory, so files written under another
	    // version are not found. mkdirs runs on every call.
	    baseDir.mkdirs();
	    return path + File.separator + key;
    }

    /**
     * Get absolute path of temporary cached file
     * @param key original file name
     * @return path of the file with a "temp_" prefix on its name
	 */
    protected String getTempFilePath(String key) {
        // the directory name includes the cache version
	    String path = context.getFilesDir().getAbsolutePath() + PathConstants.cacheDirPrefix + cacheVersion + PathConstants.cacheDirSuffix;
        // ensure the dir path exists
        File baseDir = new File(path);
        baseDir.mkdirs();
        // Same directory as getFilePath; key "contacts" gives .../temp_contacts.
        return path + File.separator + "temp_" + key;
    }
}
