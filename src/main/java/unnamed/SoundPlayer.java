package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.pccw.ptt.R;

import java.io.IOException;

public class SoundPlayer {

    public static final int TYPE_OUT_READY = 1;
    public static final int TYPE_IN = 2;
    public static final int TYPE_OUT_READY_ALT = 3;
    public static final int TYPE_OUT_END = 4;
    public static final int TYPE_OUT_ON_PRESS = 5;
    public static final int TYPE_IN_END = 6;
    public static final int TYPE_ERROR = 7;
    public static final int TYPE_OUT_PRE_END = 8;

    private static MediaPlayer player;

    private SoundPlayer() {
    }

    public static synchronized MediaPlayer getPlayer() {
        if (player == null) {
            player = new MediaPlayer();
        }
        return player;
    }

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

    public static void release() {
        getPlayer().release();
    }

}
