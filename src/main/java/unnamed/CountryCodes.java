package unnamed;

import android.content.res.Resources;

/**
 * SIM and screen constants.
 */
public class CountryCodes {
    /**
     * IMSI prefixes (MCC + MNC) of the operator's SIMs: Hong Kong (454), PCCW Mobile networks.
     */
    public static final String[] KNOWN_PREFIXES = {"45416", "45419", "45420", "45429"};

    /**
     * Screen width in pixels; wider images are scaled down to it.
     */
    public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
}
