package unnamed;

import android.net.Uri;

/**
 * A ringtone choice of SoundPlayer: its title and sound uri (null for no sound). system is false
 * only for the app's own default tone.
 */
public class RingtoneItem {
	private final String title;
	private final Uri uri;
	private final boolean system;

	public RingtoneItem(String title, Uri uri, boolean system)
	{
		this.title = title;
		this.uri = uri;
		this.system = system;
	}

	/**
	 * Null for the no-sound choice, so check it before playing.
	 */
	public Uri getUri()
	{
		return uri;
	}
}
