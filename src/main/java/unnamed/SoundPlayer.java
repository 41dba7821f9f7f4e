/*
 * Plays the app's short signalling tones in two independent ways. playSound reuses one shared
 * MediaPlayer on the voice-call stream and prepares it synchronously from a raw resource on every
 * call. The static pool API holds the same clips in two SoundPools, one on the music stream and
 * one on the voice-call stream, with a key-to-sound-id map for each. init must run before any load
 * or play call, and release empties both pools. Three ringtone slots are kept in memory, loaded
 * from preferences and written back when changed.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;

import com.pccw.ptt.R;

import java.io.IOException;
import java.util.HashMap;

public class SoundPlayer {

    /**
     * Values 1 to 8 match the SOUND_ constants below one for one; OUT_READY and OUT_READY_ALT map
     * to the same clip.
     */
    public static final int TYPE_OUT_READY = 1;
    public static final int TYPE_IN = 2;
    public static final int TYPE_OUT_READY_ALT = 3;
    public static final int TYPE_OUT_END = 4;
    public static final int TYPE_OUT_ON_PRESS = 5;
    public static final int TYPE_IN_END = 6;
    public static final int TYPE_ERROR = 7;
    public static final int TYPE_OUT_PRE_END = 8;

    private static MediaPlayer player;

    /**
     * Lazily creates the single shared MediaPlayer used by playSound.
     */
    public static synchronized MediaPlayer getPlayer() {
        if (player == null) {
            player = new MediaPlayer();
        }
        return player;
    }

    /**
     * The player is shared, so reset must come before setDataSource; prepare blocks until the clip
     * is ready, and start then returns at once while the tone plays.
     */
    public static void playSound(int soundType) {
        int resMedia = 0;
        switch (soundType) {
            case TYPE_OUT_READY:
            case TYPE_OUT_READY_ALT:
                resMedia = R.raw.message_out_ready;
                break;
            case TYPE_IN:
                resMedia = R.raw.message_in;
                break;
            case TYPE_OUT_END:
                resMedia = R.raw.message_out_end;
                break;
            case TYPE_OUT_ON_PRESS:
                resMedia = R.raw.message_out_onpress;
                break;
            case TYPE_IN_END:
                resMedia = R.raw.message_in_end;
                break;
            case TYPE_ERROR:
                resMedia = R.raw.error;
                break;
            case TYPE_OUT_PRE_END:
                resMedia = R.raw.message_out_pre_end;
                break;

        }
        AssetFileDescriptor afd = AppUtils.application.getResources().openRawResourceFd(resMedia);
        try {
            getPlayer().setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            getPlayer().reset();
            getPlayer().setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getDeclaredLength());
            getPlayer().prepare();
            getPlayer().start();
            afd.close();

        } catch (IllegalArgumentException e) {
            Logger.d("Unable to play audio queue do to exception: " + e.getMessage());
        } catch (IllegalStateException e) {
            Logger.d("Unable to play audio queue do to exception: " + e.getMessage());
        } catch (IOException e) {
            Logger.d("Unable to play audio queue do to exception: " + e.getMessage());
        }
    }

	private boolean initialized;
	private static Context context;
	private static SoundPool soundPool;
	private static HashMap<Integer, Integer> soundIds;
	private static SoundPool ringPool;
	private static HashMap<Integer, Integer> ringIds;
	private static AudioManager audioManager;
	private static RingtoneManager ringtoneManager;
	private static SoundPlayer instance;
	private static RingtoneItem defaultRingtone;
	private static RingtoneItem silentRingtone;
	
	public final static int SOUND_MESSAGE_OUT_READY = 1;
	public final static int SOUND_MESSAGE_IN = 2;
	public final static int SOUND_OUT_READY_ALT = 3;
	public final static int SOUND_MESSAGE_OUT_END = 4;
	public final static int SOUND_OUT_ON_PRESS = 5;
	public final static int SOUND_MESSAGE_IN_END = 6;
	public final static int SOUND_ERROR = 7;
	public final static int SOUND_OUT_PRE_END = 8;
	
	public static final int SLOT_FIRST = 0;
	public static final int SLOT_SECOND = 1;
	public static final int SLOT_THIRD = 2;
	private static RingtoneItem[] ringtones = new RingtoneItem[3];

	public static final String DEFAULT_RINGTONE_NAME = "TalkBox Default";
	public static final String SILENT_NAME = "No Sound";
	
	private SoundPlayer()
	{
		
	}
	
	public static synchronized SoundPlayer getInstance()
	{
		if (instance == null)
			instance = new SoundPlayer();
		
		return instance;
	}
	
	/**
	 * Creates two pools of up to 8 streams each on different audio streams. Every load and play
	 * method reads these static fields, so this must run first and again after release.
	 */
	public static void init(Context context)
	{
		SoundPlayer.context = context;
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		soundIds = new HashMap<Integer, Integer>();
		ringPool = new SoundPool(8, AudioManager.STREAM_VOICE_CALL, 0);
		ringIds = new HashMap<Integer, Integer>();
		audioManager = (AudioManager)SoundPlayer.context.getSystemService(Context.AUDIO_SERVICE);
		
		ringtoneManager = new RingtoneManager(SoundPlayer.context);
		ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
	}
	
	/**
	 * Loads the same resource into both pools under one key; each pool assigns its own sound id,
	 * which is why two maps are kept.
	 */
	public static void loadSound(int key, int resourceId)
	{
		soundIds.put(key, soundPool.load(context, resourceId, 1));
		ringIds.put(key, ringPool.load(context, resourceId, 1));
	}
	
	public static void loadSoundFile(int key, String file)
	{
		// Same as loadSound but takes a file path instead of a resource id.
		soundIds.put(key, soundPool.load(file, 1));
		ringIds.put(key, ringPool.load(file, 1));		
	}
	
	/**
	 * OUT_READY_ALT loads the same clip as OUT_READY under its own sound ids. The method ends by
	 * loading all three ringtone slots from preferences.
	 */
	public static void loadAllSounds()
	{
		soundIds.put(SOUND_MESSAGE_OUT_READY, soundPool.load(context, R.raw.message_out_ready, 1));
		soundIds.put(SOUND_MESSAGE_IN, soundPool.load(context, R.raw.message_in, 1));
		soundIds.put(SOUND_OUT_READY_ALT, soundPool.load(context, R.raw.message_out_ready, 1));
		soundIds.put(SOUND_MESSAGE_OUT_END, soundPool.load(context, R.raw.message_out_end, 1));
		soundIds.put(SOUND_OUT_ON_PRESS, soundPool.load(context, R.raw.message_out_onpress, 1));
		soundIds.put(SOUND_MESSAGE_IN_END, soundPool.load(context, R.raw.message_in_end, 1));
		soundIds.put(SOUND_ERROR, soundPool.load(context, R.raw.error, 1));
		soundIds.put(SOUND_OUT_PRE_END, soundPool.load(context, R.raw.message_out_pre_end, 1));
		
		ringIds.put(SOUND_MESSAGE_OUT_READY, ringPool.load(context, R.raw.message_out_ready, 1));
		ringIds.put(SOUND_MESSAGE_IN, ringPool.load(context, R.raw.message_in, 1));
		ringIds.put(SOUND_OUT_READY_ALT, ringPool.load(context, R.raw.message_out_ready, 1));
		ringIds.put(SOUND_MESSAGE_OUT_END, ringPool.load(context, R.raw.message_out_end, 1));
		ringIds.put(SOUND_OUT_ON_PRESS, ringPool.load(context, R.raw.message_out_onpress, 1));
		ringIds.put(SOUND_MESSAGE_IN_END, ringPool.load(context, R.raw.message_in_end, 1));
		ringIds.put(SOUND_ERROR, ringPool.load(context, R.raw.error, 1));
		ringIds.put(SOUND_OUT_PRE_END, ringPool.load(context, R.raw.message_out_pre_end, 1));
		
		for (int i=0; i<ringtones.length; i++)
			ringtones[i] = loadRingtone(i);
	}
	
	/**
	 * The key must have been loaded; for an unknown key get returns null and unboxing it throws
	 * NullPointerException.
	 */
	public static int play(int key, float volume, int priority) {
		return soundPool.play(soundIds.get(key).intValue(), volume, volume, priority, 0, 1);
	}
	
	/**
	 * On the speaker route it uses the voice-call pool when Bluetooth is connected or A2DP is on,
	 * and the music pool otherwise. Any other route uses the voice-call pool at half volume; for
	 * example 0.8 becomes 0.4 per channel.
	 */
	@SuppressWarnings("deprecation")
	public static int playForRoute(int key, float volume, AudioConfig.OutputType type, boolean hasBluetoothConnection)
	{
		// type.TYPE_SPEAKER goes through the parameter but still names the static enum constant.
		if (type == type.TYPE_SPEAKER)
		{
			if (hasBluetoothConnection || audioManager.isBluetoothA2dpOn())
				return ringPool.play(ringIds.get(key).intValue(), volume, volume, 1, 0, 1);
			else
				return soundPool.play(soundIds.get(key).intValue(), volume, volume, 1, 0, 1);
		}
		else
			return ringPool.play(ringIds.get(key).intValue(), 0.5f * volume, 0.5f * volume, 1, 0, 1);
	}
	
	public static int playLooped(int key, float volume, int priority) {
		// A loop count of -1 repeats the sound until stopSound is called with the returned stream
		// id.
		return soundPool.play(soundIds.get(key).intValue(), volume, volume, priority, -1, 1);
	}
	
	/**
	 * The id is sent to both pools, so callers do not need to know which pool played it.
	 */
	public static void stopSound(int streamId) {
		soundPool.stop(streamId);
		ringPool.stop(streamId);
	}
	
	/**
	 * Both pools are nulled, so init must run again before any load or play.
	 */
	public static void release()
	{
		soundPool.release();
		soundPool = null;
		soundIds.clear();
		
		ringPool.release();
		ringPool = null;
		ringIds.clear();
		
		audioManager.unloadSoundEffects();	
		
		instance = null;
	}
	
	/**
	 * Stores the item in memory and saves its URI string in preferences, or null when it has no
	 * URI. A slot outside 0 to 2 throws on the array store before anything is saved.
	 */
	public static void setRingtone(int slot, RingtoneItem ringtone)
	{
		ringtones[slot] = ringtone;
		
		switch (slot)
		{
			case SLOT_FIRST:
				if (ringtone.getUri() != null)
					AppPreferences.setFirstRingtone(ringtone.getUri().toString());
				else
					AppPreferences.setFirstRingtone(null);
				break;
			case SLOT_SECOND:
				if (ringtone.getUri() != null)
					AppPreferences.setSecondRingtone(ringtone.getUri().toString());
				else
					AppPreferences.setSecondRingtone(null);
				break;
			case SLOT_THIRD:
				if (ringtone.getUri() != null)
					AppPreferences.setThirdRingtone(ringtone.getUri().toString());
				else
					AppPreferences.setThirdRingtone(null);
				break;
		}
	}
	

	/**
	 * A stored null becomes the silent item and the "default" string becomes the default item. Any
	 * other URI is resolved through RingtoneManager, falling back to the default item when no
	 * ringtone is found.
	 */
	public static RingtoneItem loadRingtone(int slot)
	{
		String uriString = null;
		
		switch (slot)
		{
			case SLOT_FIRST:
				uriString = AppPreferences.getFirstRingtone();
				break;
			case SLOT_SECOND:
				uriString = AppPreferences.getSecondRingtone();
				break;
			case SLOT_THIRD:
				uriString = AppPreferences.getThirdRingtone();
				break;
		}
		
		RingtoneItem ringtone;
		
		if (uriString == null)
			ringtone = getSilentRingtone();
		else if (uriString.equals(Uri.parse("default").toString()))
			ringtone = getDefaultRingtone();
		else
		{
			Uri uri = Uri.parse(uriString);
			
			if (RingtoneManager.getRingtone(context, uri) != null)				
				ringtone = new RingtoneItem(RingtoneManager.getRingtone(context, uri).getTitle(context), uri, true);
			else
				ringtone = SoundPlayer.getDefaultRingtone();
		}
		
		return ringtone;
	}
	
	/**
	 * Lazily built item with the URI "default", matching the value loadRingtone recognises when
	 * reading preferences back.
	 */
	public static RingtoneItem getDefaultRingtone()
	{
		if (defaultRingtone == null)
			defaultRingtone = new RingtoneItem(DEFAULT_RINGTONE_NAME, Uri.parse("default"), false);
		
		return defaultRingtone;
	}
	
	public static RingtoneItem getSilentRingtone()
	{
		// Lazily built item with a null URI, so setRingtone stores null and loadRingtone maps it
		// back to this item.
		if (silentRingtone == null)
			silentRingtone = new RingtoneItem(SILENT_NAME, null, true);
		
		return silentRingtone;
	}
	
	/**
	 * Returns null for a slot until loadAllSounds or setRingtone has filled it.
	 */
	public static RingtoneItem getRingtone(int slot)
	{
		return ringtones[slot];
	}
	
}
