package unnamed;

/**
 * Build mode of this client and the storage path fragments that go between a root directory and
 * a network or user id, e.g. filesDir + internalRoot + networkId + "/Images".
 */
public class ClientMode {

    public enum ClientType {
        PTT
    }

    /**
     * Mutable and static, so it is shared by the whole process; PTT is the only value.
     */
    public static ClientType currentType = ClientType.PTT;

    /**
     * Client (test) mode: staging/production server choice and battery level logging.
     */
    public static boolean enabled = false;
    public static boolean staging = false;
    public static boolean skipSimCheck = false;

    /**
     * Under external storage; the file log lives next to it in TalkBox/Log.
     */
    public static final String externalRoot = "/TalkBox/AccountData";
    /**
     * Under the app's files directory, as TalkBoxApplication builds the preview image path.
     */
    public static final String internalRoot = "/AccountData";
    /**
     * Aliases of the roots, so changing a root changes these as well.
     */
    public static final String EXTERNAL_DATA_PATH = externalRoot;
    public static final String INTERNAL_DATA_PATH = internalRoot;
    /**
     * The per-network cache files (connection list) sit in the network's own data directory.
     */
    public static final String CACHE_DIR = internalRoot;
    public static final String userDirPrefix = internalRoot;
    public static final String userDirSuffix = "/Data";

    public static ClientType getClientType() {
        return currentType;
    }

    /**
     * Returns the same value as getClientType.
     */
    public static ClientType getCurrentType() {
        return currentType;
    }
}
