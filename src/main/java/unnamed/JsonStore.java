/*
 * Stores and loads objects as JSON files through one lazily created shared JsonSerializer. A
 * single static read-write lock spans every call, so reads can overlap each other, but any write
 * excludes all other reads and writes. Paths are used as given unless a context and an id other
 * than -1 are supplied; then the file is placed in a per-id folder under the app's files
 * directory. Failures are printed and reported as null or false instead of being thrown.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class JsonStore {
    private static JsonSerializer serializer = null;
    
    /**
     * Static, so it guards every file this class touches rather than each path separately.
     */
    private static final ReadWriteLock lock = new ReentrantReadWriteLock();
    private static final Lock readLock = lock.readLock();
    private static final Lock writeLock = lock.writeLock();
    
    public static JsonSerializer getSerializer() {
        if (serializer == null) {
            serializer = new JsonSerializer();
        }
        return serializer;
    }
    
    public static <T> T read(String path, Type type) {
        return read(null, -1, path, type);
    }
    
    /**
     * An empty or null path throws inside the try and yields null, as do a missing file and a
     * parse failure. The cast to T is unchecked.
     */
    public static <T> T read(Context context, int id, String path, Type type) {
        T toReturn = null;
        InputStream fileInputStream = null;
        
        readLock.lock();
        try {
            if (TextUtils.isEmpty(path)) {
                throw new Exception();
            }
            
            if (context != null && id != -1) {
                path = resolvePath(context, id, path);
            }
            
            File input = new File(path);
            fileInputStream = new FileInputStream(input);
            Reader reader = new BufferedReader(
                    new InputStreamReader(fileInputStream, "UTF-8"));
            toReturn = (T) getSerializer().fromReader(reader, type);
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            toReturn = null;
        } finally {
            readLock.unlock();
        }
        
        return toReturn;
    }
    
    public static boolean write(Object object, String path) {
        return write(null, -1, object, path);
    }
    
    /**
     * Serialization happens before the path is checked. Any failure returns false, and an existing
     * file at the path is overwritten.
     */
    public static boolean write(Context context, int id, Object object, String path) {
        OutputStream fileOutputStream = null;
        writeLock.lock();
        
        boolean toReturn = true;
        try {
            String serializedString = getSerializer().toJson(object);
            if (TextUtils.isEmpty(path)) {
                throw new Exception();
            }
            
            if (context != null && id != -1) {
                path = resolvePath(context, id, path);
            }
            
            File output = new File(path);
            fileOutputStream = new FileOutputStream(output);
            fileOutputStream.write(serializedString.getBytes());
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            toReturn = false;
        } finally {
            writeLock.unlock();
        }
        
        return toReturn;
    }
    
    /**
     * Example: id 5 and filename "a.json" give filesDir + DATA_DIR + "/5/a.json". The folders are
     * created on demand, and a failed mkdirs only shows up when the file is opened.
     */
    private static String resolvePath(Context context, int id, String filename) {
        String resolvedPath = context.getFilesDir().getAbsolutePath()
                + PathConstants.DATA_DIR + File.separator + String.valueOf(id);
        
        File dataDirs = new File(resolvedPath);
        dataDirs.mkdirs();
        
        return resolvedPath + File.separator + filename;
    }
    
}
