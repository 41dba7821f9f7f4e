/*
 * Static helpers built on the inherited device queries. They check whether the SIM's subscriber id
 * starts with a listed prefix, check whether the SIM serial differs from the one saved in
 * preferences, decide whether mobile data may be used given Wi-Fi and roaming state, and end the
 * process.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.os.Process;

import com.torvedor.talkbox.TalkBoxApplication;

public class AppUtils extends DeviceInfo{

	public static TalkBoxApplication talkBoxApplication;

	/***
	 * Create Bitmap Options
	 */
	public static BitmapFactory.Options createBitmapOptions(){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true; 
		options.inInputShareable = true;

		return options;
	}

	/**
	 * Compares the first five characters of the subscriber id with each listed prefix; a null id,
	 * an id shorter than five characters, or any exception yields false.
	 */
	public static boolean hasKnownPrefix(){
		boolean hasPrefix = false;
		try{
			String imsi = DeviceInfo.getSubscriberId();
			if(imsi!=null){
				if(imsi.length() >= 5){
					String mobilePrefix = imsi.substring(0, 5);
					for(int j=0; j<CountryCodes.KNOWN_PREFIXES.length; j++){
						if(mobilePrefix.equals(CountryCodes.KNOWN_PREFIXES[j])){
							hasPrefix = true;
							break;
						}
					}
				}
			}
		}catch(Exception e){

		}

		return hasPrefix;
	}

	public static boolean isSettingChanged(){
		boolean changed = false;
		String currentSimSerial = DeviceInfo.getSimSerialNumber();
		String lastSimSerial = AppPreferences.getPhoneSimIdentifier();
		
		// Null-aware comparison: both null means unchanged, while exactly one null or two
		// differing serials means changed.
		if(currentSimSerial!=null){
			if(!currentSimSerial.equals(lastSimSerial)){
				changed = true;
			}
		}else{
			if(lastSimSerial!=null){
				changed = true;
			}
		}

		return changed;
	}

	/***
	 * Force exit application
	 * @param softExit - true will exit clearly, false will kill the process
	 */
	public static void exitApp(boolean softExit){
		if(softExit){
			System.exit(0);
		}else{
			Process.killProcess(Process.myPid());
		}
	}

	
	/**
	 * Wi-Fi or a non-roaming network always allows data; while roaming, data is allowed only if
	 * device data roaming is on and the roaming preference permits it.
	 */
	public static boolean isMobileDataAllowed(){
		boolean allow = true;

		boolean wifiConnected = DeviceInfo.isWifiConnected();

		if(!wifiConnected){
			boolean netRoaming = DeviceInfo.isNetworkRoaming();
			if(netRoaming){
				boolean roaming = DeviceInfo.isDataRoaming();
				if(roaming){
					allow = AppPreferences.isRoamingEnabled();
				}else{
					allow = false;
				}
			}
		}
		
		return allow;
	}
	
}
