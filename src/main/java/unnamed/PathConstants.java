package unnamed;

/**
 * Directories under the app's files directory.
 */
public class PathConstants {
    /**
     * JsonStore: filesDir + DATA_DIR + "/" + id.
     */
    public static final String DATA_DIR = "/JsonData";
    /**
     * FileObjectCache: filesDir + cacheDirPrefix + cacheVersion + cacheDirSuffix.
     */
    public static final String cacheDirPrefix = "/Cache";
    /**
     * Example: cacheVersion 2 gives the directory filesDir + "/Cache2/Objects".
     */
    public static final String cacheDirSuffix = "/Objects";
}
