package unnamed;

/**
 * The pack of recently used emoticons.
 */
public class RecentEmoticonPack extends EmoticonPack {

    /**
     * Adds nothing to EmoticonPack; the subclass type alone marks the recents pack.
     */
    public RecentEmoticonPack(String packId, String packageName) {
        super(packId, packageName);
    }
}
