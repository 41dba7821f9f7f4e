/*
 * Telephony callback that stores every call state on the application object and logs it. It also
 * logs each data connection change, with a readable name for the network type. Nothing is kept
 * from data connection events; only the call state reaches shared state.
 */
package unnamed;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.torvedor.talkbox.TalkBoxApplication;

/*
 * Listens for phone state changes.
 */
public class PhoneStateMonitor extends PhoneStateListener {

    /**
     * Used only to reach the application object.
     */
    Context context;

    public PhoneStateMonitor(Context context) {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        // The application context must be a TalkBoxApplication, or this cast throws
        // ClassCastException.
        TalkBoxApplication application = (TalkBoxApplication) context.getApplicationContext();
        // Stored before the switch, so state values that have no log case are still recorded.
        application.setPhoneState(state);
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Logger.info("TalkBox", "phone:idle state");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger.info("TalkBox", "phone:calling state");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Logger.info("TalkBox", "phone:ringing state");
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {

        // Both raw values are logged first; the switch below only adds a name for the network
        // type.
        Logger.info("Network", "Network State: " + state + "/" + networkType);

        // Names cover only the listed TelephonyManager constants. Any other value, including newer
        // network types, is logged as UNKNOWN together with its number.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                Logger.info("Network", "NetworkType: 1xRTT / " + networkType);
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                Logger.info("Network", "NetworkType: CDMA / " + networkType);
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                Logger.info("Network", "NetworkType: EDGE / " + networkType);
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                Logger.info("Network", "NetworkType: EHRPD / " + networkType);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                Logger.info("Network", "NetworkType: EVDO_0 / " + networkType);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                Logger.info("Network", "NetworkType: EVDO_A / " + networkType);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                Logger.info("Network", "NetworkType: EVDO_B / " + networkType);
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                Logger.info("Network", "NetworkType: GPRS / " + networkType);
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                Logger.info("Network", "NetworkType: HSDPA / " + networkType);
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                Logger.info("Network", "NetworkType: HSPA / " + networkType);
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                Logger.info("Network", "NetworkType: HSPAP / " + networkType);
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                Logger.info("Network", "NetworkType: HSUPA / " + networkType);
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                Logger.info("Network", "NetworkType: IDEN / " + networkType);
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                Logger.info("Network", "NetworkType: LTE / " + networkType);
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                Logger.info("Network", "NetworkType: UMTS / " + networkType);
                break;
            default:
                Logger.info("Network", "NetworkType: UNKNOWN / " + networkType);
                break;
        }
    }
}
