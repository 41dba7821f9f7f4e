/*
 * Process-wide holder that lazily creates and caches the heartbeat, SMS verification and alarm
 * timer services, all built from one Context. setContext must run before any getter, because each
 * getter throws IllegalStateException while the context is null. Each service is built on its
 * first request and the same object is returned afterwards.
 */
package unnamed;

import android.content.Context;

import com.torvedor.talkbox.service.AlarmTimerService;
import com.torvedor.talkbox.service.AndroidHeartBeatService;
import com.torvedor.talkbox.service.SmsVerificationService;

public class ServiceManager extends Platform {
    private static ServiceManager instance;

    private Context context;
    private AndroidHeartBeatService heartBeatService;
    private SmsVerificationService smsVerificationService;
    private AlarmTimerService alarmTimerService;

    private ServiceManager() {

    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static ServiceManager getInstance2() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /**
     * Services already created keep the context they were built with; only services requested
     * later use the new one.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Cancels only services that already exist; the SMS verification service is not touched.
     */
    public void stopServices() {
        if (heartBeatService != null) {
            heartBeatService.cancelAll();
        }
        if (alarmTimerService != null) {
            alarmTimerService.cancelAll();
        }
    }

    @Override
    public HeartBeat getHeartBeat() {
        if (context == null) {
            throw new IllegalStateException("Hasn't been initialized yet");
        }
        if (heartBeatService == null) {
            heartBeatService = new AndroidHeartBeatService(context);
        }
        return heartBeatService;
    }

    public SmsVerificationService getSmsVerificationService() {
        if (context == null) {
            throw new IllegalStateException("Hasn't been initialized yet");
        }
        if (smsVerificationService == null) {
            smsVerificationService = new SmsVerificationService(context);
        }
        return smsVerificationService;
    }

    public AlarmTimerService getAlarmTimerService() {
        if (context == null) {
            throw new IllegalStateException("Hasn't been initialized yet");
        }
        if (alarmTimerService == null) {
            alarmTimerService = new AlarmTimerService(context);
        }
        return alarmTimerService;
    }
}
