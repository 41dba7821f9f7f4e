/*
 * Builds file paths for voice (.ilbc), image (.jpg) and message-history files below a per-network
 * root. That root is either the external storage directory plus ClientMode.externalRoot, or the
 * app files directory plus ClientMode.internalRoot. Methods that name new files query
 * ExternalStorage.isExternalWritable on each call, create the directory, and record the chosen
 * root on the message with setStorageType; lookup methods read that stored type back to rebuild
 * the same path. Voice and image paths follow root + networkId + /Voices or /Images + conversation
 * path + / + name + extension. Temporary names start with temp_, which getPreviewPath depends on.
 */
package unnamed;

import android.text.TextUtils;

import java.io.File;

public class StoragePaths {

    /**
     * Names the file temp_ plus the current millisecond count, so two calls for the same
     * conversation within one millisecond return the same path.
     */
    public static String getTempVoicePath(TalkBoxSession session, ChatSession conversation, ChatMessage message) {
        String path;
        if (ExternalStorage.isExternalWritable()) {
            path = ExternalStorage.getExternalStorageDirectory()
                    + ClientMode.externalRoot + session.getNetworkId() + "/Voices"
                    + conversation.getPath();
            // Creates the conversation directory and any missing parents before the file name is
            // appended, so only the directory is created, never the file itself.
            new File(path).mkdirs();
            // Recorded on the message so that getVoiceFilePath and getVoiceDirectory later pick
            // the same root.
            message.setStorageType(ChatMessage.MessageState.SDCARD);
            path += File.separator + "temp_" + System.currentTimeMillis() +".ilbc";
        } else {
            path = DeviceInfo.context.getFilesDir().getAbsolutePath()
                    + ClientMode.internalRoot + session.getNetworkId() + "/Voices"
                    + conversation.getPath();
            new File(path).mkdirs();
            message.setStorageType(ChatMessage.MessageState.INTERNAL);
            path += File.separator + "temp_"  + System.currentTimeMillis() +".ilbc";
        }
        return path;
    }

    /**
     * Same layout as getTempVoicePath, but the name comes from message.getFileName, so
     * getVoiceFilePath can later rebuild this exact path from the message alone.
     */
    public static String getVoicePath(TalkBoxSession session, ChatSession conversation, ChatMessage message) {
        String path;
        if (ExternalStorage.isExternalWritable()) {
            path = ExternalStorage.getExternalStorageDirectory()
                    + ClientMode.externalRoot + session.getNetworkId() + "/Voices"
                    + conversation.getPath();
            new File(path).mkdirs();
            message.setStorageType(ChatMessage.MessageState.SDCARD);
            path += File.separator + message.getFileName() +".ilbc";
        } else {
            path = DeviceInfo.context.getFilesDir().getAbsolutePath()
                    + ClientMode.internalRoot + session.getNetworkId() + "/Voices"
                    + conversation.getPath();
            new File(path).mkdirs();
            message.setStorageType(ChatMessage.MessageState.INTERNAL);
            path += File.separator + message.getFileName() +".ilbc";
        }
        return path;
    }

    /**
     * Names the file by the starred message's id instead of the clock, so repeated calls for one
     * message return the same path; the storage type is still recorded on that message.
     */
    public static String getTempVoicePathWithId(TalkBoxSession session, ChatSession conversation, StarredMessage message) {
        String path;
        if (ExternalStorage.isExternalWritable()) {
            path = ExternalStorage.getExternalStorageDirectory()
                    + ClientMode.externalRoot + session.getNetworkId() + "/Voices"
                    + conversation.getPath();
            new File(path).mkdirs();
            message.setStorageType(ChatMessage.MessageState.SDCARD);
            path += File.separator + "temp_" + message.getId() +".ilbc";
        } else {
            path = DeviceInfo.context.getFilesDir().getAbsolutePath()
                    + ClientMode.internalRoot + session.getNetworkId() + "/Voices"
                    + conversation.getPath();
            new File(path).mkdirs();
            message.setStorageType(ChatMessage.MessageState.INTERNAL);
            path += File.separator + "temp_" + message.getId() +".ilbc";
        }
        return path;
    }

    /**
     * Rebuilds an existing voice file's path without creating directories. For NORMAL items it
     * uses the message's stored storage type and conversation; for other items it falls back to
     * the message's local path. It returns an empty string when no case applies: an SDCARD message
     * while external storage is not writable, a null conversation, or a non-NORMAL item without a
     * local path.
     */
    public static String getVoiceFilePath(TalkBoxSession session, ChatMessage message) {
        String path = "";
        if (message.getItemState() == ChatMessage.ItemState.NORMAL) {
            ChatSession conversation = message.getContext();
            if (conversation != null) {
                // The SDCARD branch also requires external storage to be writable right now, and a
                // message whose type is neither SDCARD nor INTERNAL matches neither branch.
                if (message.getStorageType() == ChatMessage.MessageState.SDCARD && ExternalStorage.isExternalWritable()) {
                    path = ExternalStorage.getExternalStorageDirectory()
                            + ClientMode.externalRoot
                            + session.getNetworkId()
                            + "/Voices" + conversation.getPath()
                            + File.separator + message.getFileName() + ".ilbc";
                } else if (message.getStorageType() == ChatMessage.MessageState.INTERNAL) {
                    path = DeviceInfo.context.getFilesDir().getAbsolutePath()
                            + ClientMode.internalRoot
                            + session.getNetworkId()
                            + "/Voices" + conversation.getPath()
                            + File.separator + message.getFileName() + ".ilbc";
                }
            }
        } else {
            if (message.getLocalPath() != null) {
                path = message.getLocalPath();
            }
        }
        return path;
    }

    /**
     * Always returns a File and never null, even when getVoiceFilePath resolved no path.
     */
    public static File getVoiceFile(TalkBoxSession session, ChatMessage message) {
        return new File(getVoiceFilePath(session, message));
    }

    /**
     * Unlike getVoiceDirectoryForStorage, this picks the root from the message's stored type
     * alone, without checking the current external state or creating the directory. Every type
     * other than SDCARD maps to internal storage.
     */
    public static String getVoiceDirectory(TalkBoxSession session, ChatSession conversation, ChatMessage message) {
        String path;
        if (message.getStorageType() == ChatMessage.MessageState.SDCARD) {
            path = ExternalStorage.getExternalStorageDirectory()
                    + ClientMode.externalRoot + session.getNetworkId() + "/Voices"
                    + conversation.getPath();
        } else {
            path = DeviceInfo.context.getFilesDir().getAbsolutePath()
                    + ClientMode.internalRoot + session.getNetworkId() + "/Voices"
                    + conversation.getPath();
        }
        return path;
    }

    /**
     * Returns null when the type is SDCARD but external storage is not writable now, or when the
     * type is neither SDCARD nor INTERNAL, so callers must handle null.
     */
    public static String getVoiceDirectoryForStorage(TalkBoxSession session, ChatSession conversation, ChatMessage.MessageState storageType) {
        String path = null;
        if (storageType == ChatMessage.MessageState.SDCARD && ExternalStorage.isExternalWritable()) {
            path = ExternalStorage.getExternalStorageDirectory()
                    + ClientMode.externalRoot + session.getNetworkId() + "/Voices"
                    + conversation.getPath();
        } else if (storageType == ChatMessage.MessageState.INTERNAL) {
            path = DeviceInfo.context.getFilesDir().getAbsolutePath()
                    + ClientMode.internalRoot + session.getNetworkId() + "/Voices"
                    + conversation.getPath();
        }
        return path;
    }

    /**
     * Looks for an existing image rather than building a new path. For NORMAL items it tries the
     * external candidate first and then the internal one, ignoring the stored storage type; other
     * items use the local path. Returns null when no candidate file exists.
     */
    public static File getImageFile(TalkBoxSession session, ChatMessage message) {
        File imageFile;
        if (message.getItemState() == ChatMessage.ItemState.NORMAL) {
            ChatSession conversation = message.getContext();
            // Checked first, so an image present under both roots is taken from external storage.
            String path = ExternalStorage.getExternalStorageDirectory()
                    + ClientMode.externalRoot
                    + session.getNetworkId()
                    + "/Images" + conversation.getPath();
            imageFile = new File(path + File.separator + message.getFileName() + ".jpg");
            if (imageFile.exists()) {
                return imageFile;
            }
            path = DeviceInfo.context.getFilesDir().getAbsolutePath()
                    + ClientMode.internalRoot
                    + session.getNetworkId()
                    + "/Images" + conversation.getPath();
            imageFile = new File(path + File.separator + message.getFileName() + ".jpg");
            if (imageFile.exists()) {
                return imageFile;
            }
        } else {
            if (message.getLocalPath() != null) {
                imageFile = new File(message.getLocalPath());
                if (imageFile.exists()) {
                    return imageFile;
                }
            }
        }
        return null;
    }

    /**
     * Image counterpart of getVoicePath: it builds the path under /Images with a .jpg name from
     * message.getFileName, records the chosen root, and creates the directory.
     */
    public static String getImagePath(TalkBoxSession session, ChatSession conversation, ChatMessage message) {
        String path;
        if (ExternalStorage.isExternalWritable()) {
            path = ExternalStorage.getExternalStorageDirectory()
                    + ClientMode.externalRoot + session.getNetworkId() + "/Images"
                    + conversation.getPath();
            new File(path).mkdirs();
            message.setStorageType(ChatMessage.MessageState.SDCARD);
            path += File.separator + message.getFileName() +".jpg";
        } else {
            path = DeviceInfo.context.getFilesDir().getAbsolutePath()
                    + ClientMode.internalRoot + session.getNetworkId() + "/Images"
                    + conversation.getPath();
            new File(path).mkdirs();
            message.setStorageType(ChatMessage.MessageState.INTERNAL);
            path += File.separator + message.getFileName() +".jpg";
        }
        return path;
    }

    /**
     * Like getImagePath, but the file is named temp_ plus the current milliseconds, the form
     * getPreviewPath expects.
     */
    public static String getTempImagePath(TalkBoxSession session, ChatSession conversation, ChatMessage message) {
        String path;
        if (ExternalStorage.isExternalWritable()) {
            path = ExternalStorage.getExternalStorageDirectory()
                    + ClientMode.externalRoot + session.getNetworkId() + "/Images"
                    + conversation.getPath();
            new File(path).mkdirs();
            message.setStorageType(ChatMessage.MessageState.SDCARD);
            path += File.separator + "temp_" + System.currentTimeMillis() +".jpg";
        } else {
            path = DeviceInfo.context.getFilesDir().getAbsolutePath()
                    + ClientMode.internalRoot + session.getNetworkId() + "/Images"
                    + conversation.getPath();
            new File(path).mkdirs();
            message.setStorageType(ChatMessage.MessageState.INTERNAL);
            path += File.separator + "temp_" + System.currentTimeMillis() +".jpg";
        }
        return path;
    }

    /**
     * Image counterpart of getVoiceDirectoryForStorage, with the same null results for an
     * unwritable SDCARD or any other type.
     */
    public static String getImageDirectoryForStorage(TalkBoxSession session, ChatSession conversation, ChatMessage.MessageState storageType) {
        String path = null;
        if (storageType == ChatMessage.MessageState.SDCARD && ExternalStorage.isExternalWritable()) {
            path = ExternalStorage.getExternalStorageDirectory()
                    + ClientMode.externalRoot + session.getNetworkId() + "/Images"
                    + conversation.getPath();
        } else if (storageType == ChatMessage.MessageState.INTERNAL) {
            path = DeviceInfo.context.getFilesDir().getAbsolutePath()
                    + ClientMode.internalRoot + session.getNetworkId() + "/Images"
                    + conversation.getPath();
        }
        return path;
    }

    /**
     * No message is involved, so nothing records the chosen root. Each call picks external or
     * internal from the current state, so a call made after storage changes can return a different
     * directory.
     */
    public static String getMessagesHistoryDirectory(TalkBoxSession session, String directory) {
        String path;
        if (ExternalStorage.isExternalWritable()) {
            path = ExternalStorage.getExternalStorageDirectory()
                    + ClientMode.externalRoot
                    + session.getNetworkId()
                    + "/MessagesHistory" + File.separator + directory;
            new File(path).mkdirs();
        } else {
            path = DeviceInfo.context.getFilesDir().getAbsolutePath()
                    + ClientMode.internalRoot
                    + session.getNetworkId()
                    + "/MessagesHistory" + File.separator + directory;
            new File(path).mkdirs();
        }
        return path;
    }

    /**
     * imagePath is used as a bare file name with .jpg added after the history directory; for
     * example, directory a and imagePath b give .../MessagesHistory/a/b.jpg.
     */
    public static String getMessagesHistoryImagePath(TalkBoxSession session, String directory, String imagePath) {
        String path;
        if (ExternalStorage.isExternalWritable()) {
            path = ExternalStorage.getExternalStorageDirectory()
                    + ClientMode.externalRoot + session.getNetworkId() + "/MessagesHistory" + File.separator + directory;
            new File(path).mkdirs();
            path += File.separator + imagePath +".jpg";
        } else {
            path = DeviceInfo.context.getFilesDir().getAbsolutePath()
                    + ClientMode.internalRoot + session.getNetworkId() + "/MessagesHistory" + File.separator + directory;
            new File(path).mkdirs();
            path += File.separator + imagePath +".jpg";
        }
        return path;
    }

    /**
     * Like getMessagesHistoryImagePath, but with a temp_ plus millisecond name, so its result also
     * works with getPreviewPath.
     */
    public static String getTempMessagesHistoryImagePath(TalkBoxSession session, String directory) {
        String path;
        if (ExternalStorage.isExternalWritable()) {
            path = ExternalStorage.getExternalStorageDirectory()
                    + ClientMode.externalRoot + session.getNetworkId() + "/MessagesHistory" + File.separator + directory;
            new File(path).mkdirs();
            path += File.separator + "temp_" + System.currentTimeMillis() +".jpg";
        } else {
            path = DeviceInfo.context.getFilesDir().getAbsolutePath()
                    + ClientMode.internalRoot + session.getNetworkId() + "/MessagesHistory" + File.separator + directory;
            new File(path).mkdirs();
            path += File.separator + "temp_" + System.currentTimeMillis() +".jpg";
        }
        return path;
    }

    /**
     * Inserts preview_ after the single temp_ in a path; for example, /x/temp_42.jpg becomes
     * /x/temp_preview_42.jpg. Returns null for a null or empty path, a path without temp_, or a
     * path containing temp_ more than once.
     */
    public static String getPreviewPath(String path) {
        String newPath = null;
        if (!TextUtils.isEmpty(path)) {
            // split takes a regular expression, but temp_ has no special characters. Trailing
            // empty parts are dropped, so a path ending in temp_ gives one part and a null result.
            String[] pathParts = path.split("temp_");
            if (pathParts.length == 2) {
                newPath = pathParts[0] + "temp_" + "preview_" + pathParts[1];
            }
        }
        return newPath;
    }
}
