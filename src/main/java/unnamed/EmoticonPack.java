/*
 * Collects one pack's emoticons, where each added index, name and token becomes an EmoticonItem
 * that shares the pack's id and package name.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Emoticons of one pack, in the order they were added.
 */
public class EmoticonPack implements Serializable {

    private String packId;
    private String packageName;
    private ArrayList<EmoticonItem> emoticons = new ArrayList<EmoticonItem>();

    public EmoticonPack(String packId, String packageName) {
        this.packId = packId;
        this.packageName = packageName;
    }

    public void addEmoticon(int index, String name, String token) {
        emoticons.add(new EmoticonItem(packId, packageName, index, name, token));
    }

    public int getCount() {
        return emoticons.size();
    }

    public EmoticonItem getEmoticon(int position) {
        // Positions follow the order of addEmoticon calls, and a position outside 0 to getCount()
        // - 1 throws IndexOutOfBoundsException.
        return emoticons.get(position);
    }
}
