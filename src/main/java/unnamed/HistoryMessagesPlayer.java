/*
 * Plays the recorded voice messages of one chat by key. When no decoded WAV file is on disk, it
 * downloads the message on a background pool and converts the length-prefixed Opus packet stream
 * into a 16 kHz mono 16-bit WAV file. It then drives the inherited MediaPlayer through a state
 * machine mirrored in the state field. play() records requestedKey and either plays at once or
 * queues a MessageDownloadTask, which starts playback only if its key is still the requested one
 * when it ends. Preparation is asynchronous: playFile sets the source and calls prepareAsync, and
 * onPrepared starts the player, which notifies the listener and runs a position timer.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.torvedor.talkbox.audio.OggEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryMessagesPlayer extends MediaPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    private final static String TAG = "HistoryMessagesPlayer";

    /**
     * Upper bound for the position tick, used whenever the clip duration falls outside 10 to 499
     * ms.
     */
    private final static int MAX_PROGRESS_INTERVAL_MS = 50;

    private int streamType;
    /**
     * Mirror of the MediaPlayer lifecycle, which MediaPlayer does not expose; every start, pause,
     * stop and prepare path checks and updates it, and the callbacks act only when it holds the
     * state they expect.
     */
    private PlayerState state;

    private HistoryMessagesPlayer.PlayerListener listener;

    private Timer progressTimer;

    private Context context;

    private TalkBoxSession session;
    private String chatId;

    /**
     * Key the caller last asked for; every listener event is tagged with it, and a finished
     * download plays only when its key still equals it.
     */
    private String requestedKey;
    /**
     * Key whose file was last accepted as the data source; playMessage compares against it to
     * decide between reusing and reloading the player.
     */
    private String preparedKey;

    private ExecutorService executor;
    /**
     * Keys with a download queued or running; an entry is put before the task is submitted and
     * removed as the task's last step, so play() never queues the same key twice.
     */
    private ConcurrentHashMap<String, MessageDownloadTask> downloadTasks;

    /**
     * Format of the cached playback file; every filePath call for playback, caching and deletion
     * passes this value.
     */
    private AudioFormat format = AudioFormat.WAVE;

    /**
     * Registers this object as every MediaPlayer callback, so all lifecycle events flow back into
     * the state field, and starts on STREAM_MUSIC with a cached thread pool for downloads.
     */
    public HistoryMessagesPlayer(Context context, TalkBoxSession session, String chatId) {
        super();

        this.context = context;
        this.session = session;
        this.chatId = chatId;

        state = PlayerState.IDLE;
        streamType = AudioManager.STREAM_MUSIC;
        setOnErrorListener(this);
        setOnPreparedListener(this);
        setOnBufferingUpdateListener(this);
        setOnSeekCompleteListener(this);
        setOnCompletionListener(this);
        setAudioStreamType(streamType);

        this.executor = Executors.newCachedThreadPool();
        this.downloadTasks = new ConcurrentHashMap<String, HistoryMessagesPlayer.MessageDownloadTask>();
    }

    public void setPlayerListener(HistoryMessagesPlayer.PlayerListener playerListener) {
        this.listener = playerListener;
    }

    /**
     * The converter writes the WAV file while its task is still listed, so a file counts as cached
     * only once no task for the key remains; otherwise a half-written file could be played.
     */
    private boolean isCached(String messageId) {
        File file = new File(filePath(messageId, format));
        return file.exists() && !downloadTasks.containsKey(messageId);
    }

    /**
     * Runs on the executor. It reuses a leftover temp file if one exists, else downloads, then
     * converts to WAV. On failure it stops playback if the key is still requested and deletes both
     * files, so the next play starts from scratch.
     */
    class MessageDownloadTask implements Runnable {
        private String messageKey;

        public String getMessageKey() {
            return messageKey;
        }

        public MessageDownloadTask(String messageKey) {
            this.messageKey = messageKey;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onDownloadStarted(messageKey);
            }

            String path = tempFilePath(messageKey);
            File tmpFile = new File(path);
            if (!tmpFile.exists()) {
                // downloadMessage returns null on any HTTP or I/O failure, and that null is what
                // gets handed to the converter.
                tmpFile = downloadMessage(messageKey);
            }

            File wavFile = convertToWave(messageKey, tmpFile);

            if (wavFile != null && wavFile.exists()) {
                if (listener != null) {
                    listener.onDownloadFinished(messageKey, true);
                }

                // requestedKey may have changed while the download ran; the WAV then just stays
                // cached and nothing plays.
                if (messageKey.equals(requestedKey)) {
                    playMessage(messageKey);
                }
            }
            else {
                if (listener != null) {
                    listener.onDownloadFinished(messageKey, false);
                }

                if (messageKey.equals(requestedKey)) {
                    stopPlayback();
                }

                deleteMessageFiles(messageKey);
            }

            // Removed last, so isCached stays false until the WAV file is complete or deleted.
            downloadTasks.remove(messageKey);
        }
    };

    /**
     * Locks this so that the key switch, the cache check and the task registration happen as one
     * step against the synchronized player methods, which take the same lock.
     */
    public void play(String mKey, int streamType) {
        Logger.log(TAG, "Request to Play: " + mKey);

        synchronized (this) {
            if (streamType != this.streamType) {
                setAudioStreamType(streamType);
                this.streamType = streamType;
            }

            // Only a different key stops the current playback; asking again for the same key falls
            // through to playMessage, which resumes or restarts it.
            if (!TextUtils.isEmpty(requestedKey) && !requestedKey.equals(mKey)) {
                stopPlayback();
            }

            requestedKey = mKey;
            if (isCached(mKey)) {
                playMessage(mKey);
            } else if (!downloadTasks.containsKey(mKey)) {
                MessageDownloadTask downloadTask = new MessageDownloadTask(mKey);
                downloadTasks.put(mKey, downloadTask);
                executor.execute(downloadTask);
            }
        }
    }

    /**
     * Picks between loading the file anew and reusing the prepared source. Example: preparedKey
     * "a" in PAUSED, play("a") reaches startPlayer and resumes, while play("b") goes to playFile,
     * which resets and prepares "b". With no prepared key it loads only from IDLE.
     */
    private void playMessage(String messageId) {
        Logger.log(TAG, "Play Message: " + messageId);

        // Check if no source previously
        if (TextUtils.isEmpty(preparedKey)) {
            // Play from idle
            if ( (state == PlayerState.IDLE)) {
                playFile(messageId);
            }
        } else if (preparedKey.equals(messageId)) {
            // In PREPARING or INITIALIZED nothing is done here; onPrepared starts playback once
            // preparation ends.
            if (state == PlayerState.IDLE) {
                // Play from idle
                playFile(messageId);
            } else if (state == PlayerState.PREPARING) {
                // Continue on prepared
            } else if (state == PlayerState.INITIALIZED) {
                // Continue on prepared
            }

            if (state == PlayerState.PREPARED || state == PlayerState.STARTED ||
                state == PlayerState.PAUSED   || state == PlayerState.STOPPED ||
                state == PlayerState.PLAYBACK_COMPLETED) {
                startPlayer();
            }
        } else {
            // Set source and wait until prepared
            playFile(messageId);
        }
    }

    public void pausePlayback() {
        pausePlayer();
    }

    public void stopPlayback() {
        stopPlayer();
    }


    /**
     * Timer.cancel ends the timer thread; the field is nulled so later calls see no running timer.
     */
    private synchronized void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }
    /**
     * The tick is a tenth of the duration for short clips and otherwise the cap. Example: 300 ms
     * gives 30 ms ticks, 5000 ms gives 50 ms, and 5 ms also gives 50 ms because it falls below the
     * lower bound.
     */
    private synchronized void startProgressTimer(int duration) {
        cancelProgressTimer();

        int progressIntervalMs;
        if (duration >= 10 && duration < 500) {
            progressIntervalMs = duration / 10;
        } else {
            progressIntervalMs = MAX_PROGRESS_INTERVAL_MS;
        }

        progressTimer = new Timer();
        TimerTask progressTimerTask = new TimerTask() {

            @Override
            public void run() {
                if (listener != null) {
                    // Runs on the Timer thread, so listeners get position updates off the caller's
                    // thread.
                    listener.onPositionChanged(requestedKey, getCurrentPosition());
                }
            }
        };
        progressTimer.scheduleAtFixedRate(progressTimerTask, progressIntervalMs, progressIntervalMs);
    }

    /**
     * From STOPPED the player must be prepared again, so it only calls prepareInternal and
     * onPrepared starts it later. A true result therefore means either started or preparing.
     */
    private synchronized boolean startPlayer()
    {
        if (state == PlayerState.PREPARED || state == PlayerState.STARTED ||
            state == PlayerState.PAUSED   || state == PlayerState.STOPPED ||
            state == PlayerState.PLAYBACK_COMPLETED) {
            // Success
            if (state == PlayerState.STOPPED) {
                prepareInternal();
            }
            else
            {
                start();
                state = PlayerState.STARTED;

                if (listener != null) {
                    // getDuration is in milliseconds, matching the durationMilliseconds parameter
                    // of the listener.
                    listener.onPlayStarted(requestedKey, getDuration());
                }

                startProgressTimer(getDuration());
            }

            Logger.log(TAG, "Play Ex");
            return true;
        }
        Logger.log(TAG, "Play Ex Fail");
        return false;
    }

    private synchronized boolean pausePlayer()
    {
        // Pausing an already PAUSED player is accepted and notifies the listener again.
        if (state == PlayerState.PAUSED || state == PlayerState.STARTED) {
            pause();
            state = PlayerState.PAUSED;

            if (listener != null) {
                listener.onPaused(requestedKey);
            }

            cancelProgressTimer();
            Logger.log(TAG, "Pause Ex");

            return true;
        }
        Logger.log(TAG, "Pasue Ex Fail");

        return false;
    }

    private synchronized boolean stopPlayer()
    {
        // Any state after a successful start can stop, including STOPPED itself; IDLE,
        // INITIALIZED, PREPARING and PREPARED are refused and return false.
        if (state == PlayerState.STARTED || state == PlayerState.STOPPED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETED) {
            stop();
            state = PlayerState.STOPPED;

            if (listener != null) {
                listener.onStopped(requestedKey);
            }

            cancelProgressTimer();
            Logger.log(TAG, "Stop Ex");

            return true;
        }

        Logger.log(TAG, "Stop Ex Fail");

        return false;
    }

    /**
     * Returns the player to IDLE and drops the timer.
     */
    private synchronized void resetPlayer()
    {
        reset();
        state = PlayerState.IDLE;
        cancelProgressTimer();

        Logger.log(TAG, "Reset Ex");
    }

    /**
     * Always issues prepareAsync and moves to PREPARING; the state check only decides which log
     * line is written.
     */
    private synchronized boolean prepareInternal()
    {
        if (state == PlayerState.INITIALIZED || state == PlayerState.STOPPED) {
            // Success
        } else {
            Logger.log(TAG, "Prepare Async Ex Fail");
        }

        prepareAsync();
        state = PlayerState.PREPARING;

        Logger.log(TAG, "Prepare Async Ex");
        return true;
    }



    /**
     * reset first puts MediaPlayer back into its Idle state, which setDataSource requires even
     * when a source was set before. If setDataSource throws, false is returned and the state field
     * is left unchanged.
     */
    private synchronized boolean setSource(String messageId, File file) {
        reset();

        try
        {
            setDataSource(context, Uri.fromFile(new File(file.getAbsolutePath())));
        }
        catch(Exception ex)
        {
            Logger.log(TAG, "Reset DataSouce Ex Fail");
            return false;
        }
        state = PlayerState.INITIALIZED;

        Logger.log(TAG, "Reset DataSouce Ex");
        return true;
    }

    /**
     * preparedKey is set as soon as the source is accepted, before preparation ends, so a repeated
     * play of the same key waits in PREPARING instead of reloading.
     */
    private synchronized boolean playFile(String messageId) {
        boolean result = false;

        if (setSource(messageId, new File(filePath(messageId, format)))) {
            preparedKey = messageId;
            if (state == PlayerState.INITIALIZED) {
                prepareAsync();
                state = PlayerState.PREPARING;

                result = true;

                Logger.log(TAG, "Play File Ex");
            }
            else
            {
                Logger.log(TAG, "Play File Ex Fail");
            }
        }
        else
        {
            Logger.log(TAG, "Play File Ex Fail");
        }

        return result;
    }

    /**
     * Acts only when a prepare started by this class is pending. It rewinds to the start and then
     * starts, so playback always begins at 0.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.log(TAG, "MediaPlayer OnPrepared");

        if (state == PlayerState.PREPARING) {
            Logger.log(TAG, "State PREPARING -> PREPARED");

            state = PlayerState.PREPARED;
            seekTo(0);
            startPlayer();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Ignore
        Logger.log(TAG, "MediaPlayer OnBuffered");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Ignore
        Logger.log(TAG, "MediaPlayer OnSeekComplete");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.log(TAG, "MediaPlayer OnCompleted");

        // A completion outside STARTED, such as after an error reset to IDLE, is ignored.
        if (state == PlayerState.STARTED) {
            Logger.log(TAG, "State STARTED -> PLAYBACK_COMPLETED");

            if(listener != null) {
                listener.onCompleted(requestedKey);
            }

            state = PlayerState.PLAYBACK_COMPLETED;
            cancelProgressTimer();
        }
    }

    /**
     * releasePlayer also cancels downloads and clears both keys. Returning false makes MediaPlayer
     * call onCompletion as well, which does nothing here because the state is then IDLE.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.log(TAG, "MediaPlayer OnError");

        releasePlayer();

        return false;
    }

    public PlayerState getState() {
        return this.state;
    }

    /**
     * Clears the bookkeeping and swaps in a fresh thread pool, so the object can keep playing
     * afterwards; shutdownNow interrupts running downloads, and the MediaPlayer itself is not
     * released.
     */
    public synchronized void releasePlayer() {
        this.stopPlayback();

        this.cancelProgressTimer();

        this.state = PlayerState.IDLE;
        this.streamType = AudioManager.STREAM_MUSIC;
        this.requestedKey = null;
        this.preparedKey = null;

        this.executor.shutdownNow();
        this.executor = null;
        this.executor = Executors.newCachedThreadPool();
        this.downloadTasks.clear();
    }

    /**
     * Final teardown on a new thread: stops playback, halts downloads, deletes the chat's decoded
     * WAV files while keeping temp downloads, and releases the MediaPlayer. The executor is not
     * replaced, so the instance cannot play again.
     */
    public void releaseAsync() {
        new Thread() {
            @Override
            public void run() {
                synchronized (HistoryMessagesPlayer.this) {
                    HistoryMessagesPlayer.this.stopPlayback();

                    HistoryMessagesPlayer.this.cancelProgressTimer();

                    HistoryMessagesPlayer.this.executor.shutdownNow();
                    HistoryMessagesPlayer.this.downloadTasks.clear();

                    File chatDir = new File(chatDir());
                    deleteWavFiles(chatDir);

                    HistoryMessagesPlayer.this.release();
                }
            }
        }.start();
    }

    private void deleteWavFiles(File dir) {
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Matches any file name that contains ".wav", not only names that end with it.
                    if (file.getName().contains(".wav")) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Removes the whole message history tree of the given session id, across all chats.
     */
    public static boolean deleteHistory(int sessionId) {
        File session = new File(historyDir(sessionId));
        return FileUtils.deleteRecursively(session);
    }

    /**
     * formatFileSize returns a value and a unit, which are joined with one space.
     */
    public static String getHistorySize(int sessionId) {
        File session = new File(historyDir(sessionId));
        long bytes = FileUtils.getDirectorySize(session);
        String[] result = FileUtils.formatFileSize(bytes, 2);
        return result[0] + " " + result[1];
    }

    /**
     * Uses external storage when it is writable, and otherwise the app's private files directory.
     * The instance path helpers below build the same root from session.getNetworkId().
     */
    private static String historyDir(int sessionId) {
        if (ExternalStorage.isExternalWritable()) {
            return ExternalStorage.getExternalStorageDirectory() +
                    ClientMode.EXTERNAL_DATA_PATH + sessionId + "/" + MESSAGES_HISTORY;
        } else {
            return DeviceInfo.context.getFilesDir().getAbsolutePath() + ClientMode.INTERNAL_DATA_PATH + sessionId + "/" + MESSAGES_HISTORY;
        }
    }

    private String historyDirForSession() {
        if (ExternalStorage.isExternalWritable()) {
            return ExternalStorage.getExternalStorageDirectory() +
                    ClientMode.EXTERNAL_DATA_PATH + session.getNetworkId() + "/" + MESSAGES_HISTORY;
        } else {
            return DeviceInfo.context.getFilesDir().getAbsolutePath() + ClientMode.INTERNAL_DATA_PATH +
                    session.getNetworkId() + "/" + MESSAGES_HISTORY;
        }
    }

    private String chatDir() {
        if (ExternalStorage.isExternalWritable()) {
            return ExternalStorage.getExternalStorageDirectory() +
                    ClientMode.EXTERNAL_DATA_PATH + session.getNetworkId() + "/" + MESSAGES_HISTORY + File.separator + chatId;
        } else {
            return DeviceInfo.context.getFilesDir().getAbsolutePath() + ClientMode.INTERNAL_DATA_PATH +
                    session.getNetworkId() + "/" + MESSAGES_HISTORY + File.separator + chatId;
        }
    }

    /**
     * Slashes are replaced with "|" so a key with a "/" stays one file name in the chat directory.
     * The directory is created as a side effect.
     */
    private String tempFilePath(String messageId) {
        String name = messageId.replaceAll("/", "|");

        String result;
        if (ExternalStorage.isExternalWritable()) {
            String dir = ExternalStorage.getExternalStorageDirectory() +
                    ClientMode.EXTERNAL_DATA_PATH + session.getNetworkId() + "/" + MESSAGES_HISTORY + File.separator + chatId;

            new File(dir).mkdirs();
            result = dir+ File.separator + name + "_temp";
        } else {
            String dir = DeviceInfo.context.getFilesDir().getAbsolutePath() + ClientMode.INTERNAL_DATA_PATH +
                    session.getNetworkId() + "/" + MESSAGES_HISTORY + File.separator + chatId;

            new File(dir).mkdirs();
            result = dir + File.separator + name + "_temp";
        }

        return result;
    }

    /**
     * Same naming as tempFilePath with a format extension; it returns null for any format other
     * than WAVE and OGG.
     */
    private String filePath(String messageId, AudioFormat format) {
        String name = messageId.replaceAll("/", "|");

        String ext;
        if (format == AudioFormat.WAVE) {
            ext = ".wav";
        } else if (format == AudioFormat.OGG) {
            ext = ".ogg";
        } else {
            return null;
        }

        String result;
        if (ExternalStorage.isExternalWritable()) {
            String dir = ExternalStorage.getExternalStorageDirectory() +
                    ClientMode.EXTERNAL_DATA_PATH + session.getNetworkId() + "/" + MESSAGES_HISTORY + File.separator + chatId;

            new File(dir).mkdirs();
            result = dir+ File.separator + name + ext;
        } else {
            String dir = DeviceInfo.context.getFilesDir().getAbsolutePath() + ClientMode.INTERNAL_DATA_PATH +
                    session.getNetworkId() + "/" + MESSAGES_HISTORY + File.separator + chatId;

            new File(dir).mkdirs();
            result = dir + File.separator + name + ext;
        }

        return result;
    }

    private void deleteMessageFiles(String messageId) {
        File tmpFile = new File(tempFilePath(messageId));
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        File wavFile = new File(filePath(messageId, format));
        if (wavFile.exists()) {
            wavFile.delete();
        }
    }

    /**
     * Builds a GET query, URL-encoding each value and joining pairs with "&", then streams the
     * response body into the temp file. A non-200 status or any exception yields null. The HashMap
     * sets the order of the parameters.
     */
    private File downloadMessage(String messageId) {
        File result = null;

        String url = ApiConfig.apiBaseUrl + "ptt/message/retrieve?";
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", session.getSessionId());
        params.put("appKey", AppPreferences.getAppKey());
        params.put("clientType", "1");
        // The id parameter is added only for a non-empty key.
        if (!TextUtils.isEmpty(messageId)) {
            params.put("id", messageId);
        }
        params.put("preferredContentType", "opus-raw");

        Set<String> keys = params.keySet();

        for (String key : keys) {
            try {
                url += key + "=" + URLEncoder.encode(params.get(key), "utf-8") + "&";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // At least four parameters are always present, so the string ends with one "&", which is
        // dropped here.
        url = url.substring(0, url.length() - 1);

        try {
            URL u = new URL(url);
            HttpURLConnection c = (HttpURLConnection)u.openConnection();

            c.setConnectTimeout(15000);
            // "identity" asks the server not to compress the body, so the raw packet stream is
            // what reaches the file.
            c.setRequestProperty("Accept-Encoding", "identity");
            c.setDoInput(true);
            c.connect();
            if (c.getResponseCode() == 200) {
                c.getContentLength();

                InputStream in = new BufferedInputStream(c.getInputStream());

                String path = tempFilePath(messageId);
                File tmpFile = new File(path);
                OutputStream out = new FileOutputStream(tmpFile);

                byte buf[] = new byte[1024];
                int len;
                long total = 0;
                while ((len = in.read(buf)) != -1) {
                    total += len;

                    out.write(buf, 0, len);
                }
                out.flush();
                out.close();
                in.close();

                result = tmpFile;
            } else {
                Logger.log(TAG, "Download Message File Fail - HTTP NOT 200");
                result = null;
            }
        } catch (Exception e) {
            e.printStackTrace();

            Logger.log(TAG, "Download Message File Fail - Exception");
            result = null;
        }

        if (result != null) {
            Logger.log(TAG, "Download Message File Success");
        }

        return result;
    }

    /**
     * Packs each sample little-endian, low byte first. Example: 0x1234 becomes bytes 0x34, 0x12.
     */
    byte[] shortsToBytes(short[] output) {
        int outIndex = 0;
        int outputLength = output.length;

        ByteBuffer byteBuffer = ByteBuffer.allocate(output.length * 2);
        while (outIndex != outputLength) {
            byteBuffer.put((byte)(output[outIndex] & 0xFF));
            byteBuffer.put((byte)((output[outIndex] >> 8) & 0xFF));
            outIndex++;
        }
        byte[] bufferPCM = byteBuffer.array();

        return bufferPCM;
    }

    /**
     * Same little-endian layout as shortsToBytes, but it also zeroes the source samples as it
     * goes.
     */
    private byte[] bytesFromShorts(short[] raw) {
        int len = raw.length;
        byte[] result = new byte[len * 2];

        for (int i = 0; i < len; i++) {
            result[(i * 2)] = (byte)(raw[i] & 0xFF);
            result[(i * 2 + 1)] = (byte)(raw[i] >> 8);
            raw[i] = 0;
        }

        return result;
    }

    /**
     * Decodes each packet to PCM and puts the PCM back as the packet payload. It then feeds the
     * queue to OggEncoder through the read callback at 16000 Hz, one channel and 32000 bit/s. The
     * encoder's result is only logged, so the file is returned unless an exception is thrown.
     */
    private synchronized File convertToOgg(final String messageId, File file) {
        File oggFile = null;

        try {
            String path = filePath(messageId, AudioFormat.OGG);
            oggFile = new File(path);

            byte[] rawData = FileUtils.readFileBytes(file);
            int offset = 0;

            final ArrayList<UdpPacket> packets = new ArrayList<UdpPacket>();

            // Stream layout: a 2-byte length, then that many packet bytes, repeated until the data
            // ends. Example: a length field of 40 moves offset from 0 to 2 and then to 42 for the
            // next packet.
            while (offset < rawData.length) {
                byte[] dataLen = new byte[2];
                System.arraycopy(rawData, offset, dataLen, 0, dataLen.length);
                short packetLen = ByteEncoder.bytesToShort(dataLen);
                offset = offset + dataLen.length;

                byte[] packetData = new byte[packetLen];
                System.arraycopy(rawData, offset, packetData, 0, packetLen);
                UdpPacket opusPacket = UdpPacket.parse(packetData);

                // The sample buffer holds twice the packet duration, and decodeFrame is given half
                // its length as the frame size.
                short[] encoded = new short[(int)(opusPacket.getDuration() * 2)];
                byte[] payload = opusPacket.getPayload();
                int sampleCount = AudioConfig.opusCodec.decodeFrame(encoded, encoded.length / 2,
                        payload, payload.length, false);

                Logger.log("TalkBox", "Opus Decode finish - Decoded: " + sampleCount + "/" + encoded.length + "/" + payload.length);

                byte[] bufferPCM = bytesFromShorts(encoded);
                opusPacket.setPayload(bufferPCM);
                packets.add(opusPacket);

                offset = offset + packetLen;
            }

            OutputStream fos = new BufferedOutputStream(new FileOutputStream(oggFile));
            int result = OggEncoder.startEncodingWithBitrate(16000L, 1L, 32000L, new AudioEncoder() {

                // Fills the buffer from the head of the queue, splitting a payload that does not
                // fit and leaving the rest at the head. Example: size 100 with payloads of 60 and
                // 80 copies 60 whole, splits the second at 40, leaves 40 queued and returns 100.
                // Once the queue is empty it returns 0.
                @Override
                public long read(byte[] buffer, int size) {
                    Logger.log(TAG, "Ogg Read: " + buffer.length + "/" + size);
                    int totalRead = 0;
                    while (packets.size() > 0) {
                        UdpPacket packet = packets.get(0);
                        byte[] payload = packet.getPayload();

                        int left = size - totalRead;
                        Logger.log(TAG, "Ogg Read left " + left + "/" + payload.length);
                        if (payload.length <= left) {
                            System.arraycopy(payload, 0, buffer, totalRead, payload.length);
                            totalRead += payload.length;
                            packets.remove(0);
                        }
                        else {
                            System.arraycopy(payload, 0, buffer, totalRead, left);
                            byte[] newData = new byte[payload.length - left];
                            System.arraycopy(payload, left, newData, 0, newData.length);
                            packets.get(0).setPayload(newData);
                            totalRead += left;
                        }

                        if (totalRead >= size) {
                            Logger.log(TAG, "Ogg Read Full break");
                            break;
                        }
                    }

                    long result;
                    if (packets.size() > 0) {
                        Logger.log(TAG, "Ogg Read finish: " + totalRead);
                        result = totalRead;
                    }
                    else {
                        // EOS
                        Logger.log(TAG, "Ogg Read finish: 0");
                        result = 0;
                    }

                    return result;
                }

                @Override
                public int write(byte[] buffer, int size) {
                    if (buffer != null) {
                        Logger.log(TAG, "Ogg Write Data: " + buffer.length + "/" + size);
                    }
                    if (buffer != null && size > 0) {
                        if (fos != null) {
                            try {
                                fos.write(buffer, 0, size);
                                return size;
                            } catch (IOException e) {
                                Logger.log(TAG, "Ogg Write Fail");
                                onStop();
                            }
                        }
                    }

                    return 0;
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onStop() {
                    Logger.log(TAG, "Ogg Convert Stop");
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            Log.i("HistoryMessagesPlayer", "Ogg IO Exception");
                        }
                    }
                }
            });

            Logger.log(TAG, "Convert to Ogg Rsult: " + result);
        } catch (Exception e) {
            e.printStackTrace();

            Logger.log(TAG, "Convert to OggFile Fail");
            oggFile = null;
        }

        return oggFile;
    }

    /**
     * Uses the same length-prefixed parsing as convertToOgg but writes decoded samples into a 16
     * kHz mono 16-bit WAV. A truncated packet throws inside the loop and makes the result null;
     * the caller then deletes the partial file.
     */
    private synchronized File convertToWave(String messageId, File file) {
        File waveFile = null;

        try {
            byte[] rawData = FileUtils.readFileBytes(file);
            int offset = 0;

            ArrayList<UdpPacket> packets = new ArrayList<UdpPacket>();
            String path = filePath(messageId, AudioFormat.WAVE);
            waveFile = new File(path);

            WaveWriter waveWriter = new WaveWriter(waveFile, 16000, 1, 16);
            waveWriter.start();

            while (offset < rawData.length) {
                byte[] dataLen = new byte[2];
                System.arraycopy(rawData, offset, dataLen, 0, dataLen.length);
                short packetLen = ByteEncoder.bytesToShort(dataLen);
                offset = offset + dataLen.length;
                Logger.log("TalkBox", "Decompose - Get packet length success = " + packetLen);

                byte[] packetData = new byte[packetLen];
                System.arraycopy(rawData, offset, packetData, 0, packetLen);
                UdpPacket opusPacket = UdpPacket.parse(packetData);

                Logger.log("TalkBox", "Decompose - Get packet: \n"
                        + opusPacket.getUserId() + "\n"
                        + opusPacket.getSequence() + "\n"
                        + opusPacket.getDuration() + "\n"
                        + opusPacket.getTimestamp());

                packets.add(opusPacket);

                short[] encoded = new short[(int)(opusPacket.getDuration() * 2)];
                byte[] payload = null;

                // Payloads are decrypted only when SSL is on and a UDP key is set; otherwise they
                // go to the decoder as stored.
                if (AppPreferences.isSslEnabled() && !TextUtils.isEmpty(AppPreferences.getSslUdpEncryptionKey())) {
                    payload = PacketCipher.decrypt(opusPacket.getPayload(), AppPreferences.getSslUdpEncryptionKey().getBytes(), "123456".getBytes());
                } else {
                    payload = opusPacket.getPayload();
                }

                int sampleCount = AudioConfig.opusCodec.decodeFrame(encoded, encoded.length / 2,
                        payload, payload.length, false);

                Logger.log("TalkBox", "Opus Decode finish - Decoded: " + sampleCount + "/" + encoded.length + "/" + payload.length);

                // Only the samples the codec actually produced are written, not the whole buffer.
                waveWriter.write(encoded, 0, sampleCount);

                offset = offset + packetLen;

                Logger.log("TalkBox", "Decompose and Write Success - ReadIndex = " + offset);
            }

            waveWriter.finish();
        } catch (Exception e) {
            e.printStackTrace();

            Logger.log(TAG, "Convert to WaveFile Fail");
            waveFile = null;
        }

        return waveFile;
    }

    /**
     * Names for the MediaPlayer lifecycle that the state field tracks.
     */
    public enum PlayerState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        END,
        ERROR;
    }

    public enum AudioFormat {
        WAVE,
        OGG;
    }

    private static final String MESSAGES_HISTORY = "MessagesHistory";

    /**
     * Callbacks arrive on several threads: download events on the executor, position ticks on the
     * Timer thread, and the rest on the caller's thread or the MediaPlayer callback thread.
     */
    public interface PlayerListener {

        public void onDownloadStarted(String messageId);

        public void onDownloadFinished(String messageId, boolean success);

        public void onPlayStarted(String messageId, int durationMilliseconds);

        public void onProgressUpdate(String messageId, int progressMilliseconds, int durationMilliseconds);

        public void onPositionChanged(String messageId, int progressMilliseconds);

        public void onPaused(String messageId);

        public void onStopped(String messageId);

        public void onCompleted(String messageId); //播放完成事件
    }
}
