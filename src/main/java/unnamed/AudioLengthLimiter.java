/*
 * Times a voice recording against the limit set in the session's app config. startLimit reads the
 * limit type on each call. A hard limit starts a countdown that reports the remaining seconds once
 * a second and signals when time runs out. Every type except UNLIMIT also starts a once-a-second
 * elapsed counter. stopLimit cancels both timers. Listeners sit in a copy-on-write list, so timer
 * threads can notify them while other threads add or remove listeners.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioLengthLimiter
{
    private static final String PREFS_NAME = "TBAudioLengthData";
    private static final String LENGTH_KEY = "CUSTOM_AUDIO_LENGTH";

    /**
     * Static, so all instances share it; each full-argument constructor overwrites it with 0 when
     * unlimited, or with that instance's hardLimit otherwise.
     */
    public static int currentLimit = 0;
    protected CopyOnWriteArrayList<LimitListener> listeners;
    private TalkBoxSession session;
    private CountdownTimer countDownTimer;
    private CountingTimer tickTimer;
    private boolean unlimited = true;

    private int defaultHardLimit = 15;
    private int defaultSoftLimit = 15;
    private int defaultWarnLimit = 4;

    private int hardLimit = defaultHardLimit;
    private int softLimit = defaultSoftLimit;
    private int warnLimit = defaultWarnLimit;

    public interface LimitListener
    {
        void onRemaining(int seconds);
        void onElapsed(int seconds);
        void onLimitReached();
    }

    /**
     * The elapsed count lives on the Timer itself, so each new CountingTimer made by startTicking
     * starts again from zero.
     */
    class CountingTimer extends Timer
    {
        private int elapsedSeconds = 0;
        
        public CountingTimer()
        {
            super();
        }

        public void tick()
        {
            elapsedSeconds++;
        }

        public int getElapsedSeconds()
        {
            return elapsedSeconds;
        }
    };

    /**
     * applyLimits runs before resetCurrentLimit so that currentLimit picks up the new hard limit
     * rather than the default.
     */
    public AudioLengthLimiter(TalkBoxSession session, 
        boolean unlimited, int hardLimit, int softLimit, int warnLimit)
    {
        this.session = session;
        this.applyLimits(hardLimit, softLimit, warnLimit);
        this.setUnlimited(unlimited);
        this.resetCurrentLimit();
        this.listeners = new CopyOnWriteArrayList<LimitListener>();
    }

    /**
     * Keeps the default limits and leaves the shared currentLimit unchanged.
     */
    public AudioLengthLimiter(TalkBoxSession session)
    {
        this.session = session;
        this.listeners = new CopyOnWriteArrayList<LimitListener>();
    }

    /**
     * Only positive values replace the current ones; for example, applyLimits(0, 30, -1) leaves
     * hard 15, soft 30 and warn 4.
     */
    private void applyLimits(int hardLimit, int softLimit, int warnLimit)
    {
        if (hardLimit > 0)
        {
            this.hardLimit = hardLimit;
        }

        if (softLimit > 0)
        {
            this.softLimit = softLimit;
        }

        if (warnLimit > 0)
        {
            this.warnLimit = warnLimit;
        }
    }

    private void setUnlimited(boolean unlimited)
    {
        this.unlimited = unlimited;
    }

    private void resetCurrentLimit()
    {
        if (this.unlimited)
        {
            AudioLengthLimiter.currentLimit = 0;
        }
        else
        {
            AudioLengthLimiter.currentLimit = hardLimit;
        }
    }

    public synchronized void addListener(LimitListener listener)
    {
        // Null and duplicate listeners are ignored.
        if (listener != null && !this.listeners.contains(listener))
        {
            this.listeners.add(listener);
        }
    }

    public synchronized void removeListener(LimitListener listener)
    {
        this.listeners.remove(listener);
    }

    private void notifyElapsed(int elapsedTime)
    {
        for (LimitListener listener : this.listeners)
        {
            listener.onElapsed(elapsedTime);
        }
    }

    private void notifyRemaining(int remainTime)
    {
        for (LimitListener listener : this.listeners)
        {
            listener.onRemaining(remainTime);
        }
    }

    private void notifyLimitReached()
    {
        for (LimitListener listener : this.listeners)
        {
            listener.onLimitReached();
        }
    }

    public void startLimit()
    {
        // SOFT_LIMIT gets the elapsed counter only; HARD_LIMIT gets both the countdown and the
        // counter.
        if (this.getLimitType() != AppConfig.VoiceLimit.UNLIMIT)
        {
            if (this.getLimitType() == AppConfig.VoiceLimit.HARD_LIMIT) 
            {
                this.startHardCountdown();
            }
            else if (this.getLimitType() == AppConfig.VoiceLimit.SOFT_LIMIT)
            {

            }

            this.startTicking();
        }
    }

    public void stopLimit()
    {
        this.stopTicking();
        this.cancelCountdown();
    }

    private synchronized void startHardCountdown()
    {
        // Cancelling first means a second start does not leave two countdowns notifying at once.
        this.cancelCountdown();
        // A limit of 60 seconds gives 60000 ms, with one tick every 1000 ms.
        this.countDownTimer = 
                new CountdownTimer(this.getLimitSeconds() * 1000,
                1000L)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // Rounds to the nearest second; for example, 14600 ms becomes 14.6, which rounds
                // to 15.
                AudioLengthLimiter.this.notifyRemaining(Math.round(millisUntilFinished / 
                    1000.0f));
            }

            @Override
            public void onFinish()
            {
                AudioLengthLimiter.this.notifyLimitReached();
            }
        }.start();
    }

    private synchronized void cancelCountdown()
    {
        if (this.countDownTimer != null)
        {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
    }

    private synchronized void startTicking()
    {
        this.stopTicking();
        this.tickTimer = new CountingTimer();
        // The first run comes after 1 s and the runs repeat every 1 s, so the first onElapsed
        // reports 1.
        this.tickTimer.schedule(
            new TimerTask()
            {
                @Override
                public void run()
                {
                    // Skips the tick once stopTicking has cleared the field.
                    if (AudioLengthLimiter.this.tickTimer != null)
                    {
                        AudioLengthLimiter.this.tickTimer.tick();
                        notifyElapsed(
                            AudioLengthLimiter.this.tickTimer.getElapsedSeconds()
                        );
                    }
                }

            },
            1000L,
            1000L);
    }

    private synchronized void stopTicking()
    {
        if (this.tickTimer != null)
        {
            // Timer.cancel discards the tasks still scheduled on this timer.
            this.tickTimer.cancel();
            this.tickTimer = null;
        }
    }

    public AppConfig.VoiceLimit getLimitType()
    {
        return session.getNetworkInfo().getAppConfig().getVoiceLimit();
    }

    public int getLimitSeconds()
    {
        return session.getNetworkInfo().getAppConfig().getVoiceMaxSeconds();
    }
}
