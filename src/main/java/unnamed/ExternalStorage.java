/*
 * Reports whether external storage can be read or written by re-reading Environment's storage
 * state on every query, so the static flags only hold the result of the latest check. A mounted
 * volume counts as readable and writable, and a read-only mount as readable only.
 * getExternalStorageDirectory returns null unless storage is writable.
 */
package unnamed;

import android.os.Environment;

import java.io.File;

public class ExternalStorage {

    private static boolean writable = false;
    private static boolean readable = false;
    
    private static void updateState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            readable = true;
            writable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            writable = false;
            readable = true;
        } else {
            readable = false;
            writable = false;
        }
    }
    
    public static boolean isExternalWritable() {
        updateState();
        return writable;
    }
    
    public static boolean isExternalReadable() {
        updateState();
        return readable;
    }
    
    public static File getExternalStorageDirectory() {
        return isExternalWritable() ? Environment.getExternalStorageDirectory() : null;
    }
}
