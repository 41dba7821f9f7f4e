package unnamed;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * One emoticon: its index in the pack, name and message token. The image is the drawable named
 * pack id + index in the pack's package.
 */
public class EmoticonItem implements Serializable {

    private String packId;
    private String packageName;
    private int code;
    private String name;
    private String token;

    public EmoticonItem(String packId, String packageName, int code, String name, String token) {
        this.packId = packId;
        this.packageName = packageName;
        this.code = code;
        this.name = name;
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    /**
     * Null when the package or the drawable is not there.
     */
    public Drawable getDrawable() {
        try {
            // The resources belong to the pack's own package, so that app must be installed. If it
            // is not, the lookup throws NameNotFoundException and null is returned.
            Resources resources = DeviceInfo.context.getPackageManager().getResourcesForApplication(packageName);
            // Pack id "abc" with code 7 looks up the drawable "abc7".
            int id = resources.getIdentifier(packId + code, "drawable", packageName);
            return id != 0 ? resources.getDrawable(id) : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
