package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Holds the application's stores: the account data under the app's files and the voice data on
 * external storage. TalkBoxApplication prepares both on a background thread before it restores a
 * session.
 */
public class ServiceHolder {
	private AccountStore dataStore;
	private VoiceStore audioStore;

	public ServiceHolder(Context context) {
		dataStore = new AccountStore(new File(context.getFilesDir(), ClientMode.internalRoot));
		audioStore = new VoiceStore();
	}

	public AccountStore getDataStore() {
		return dataStore;
	}

	public VoiceStore getAudioStore() {
		return audioStore;
	}

	public static class AccountStore {
		private File root;

		AccountStore(File root) {
			this.root = root;
		}

		/**
		 * Creates the root of the per-account data; false if it cannot be made.
		 */
		public boolean open() {
			// mkdirs returns false for a directory that already exists, so isDirectory comes
			// first. A plain file at root also gives false.
			return root.isDirectory() || root.mkdirs();
		}
	}

	public static class VoiceStore {
		/**
		 * Creates the root of the voice files on external storage when it is writable; voices go
		 * to the app's files otherwise (see StoragePaths).
		 */
		public boolean initialize() {
			// False when external storage cannot be written; nothing is created then.
			if (!ExternalStorage.isExternalWritable()) return false;
			File root = new File(ExternalStorage.getExternalStorageDirectory(), ClientMode.externalRoot);
			return root.isDirectory() || root.mkdirs();
		}
	}
}
