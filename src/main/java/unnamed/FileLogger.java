/*
 * Writes a plain-text diagnostic log and a crash marker under TalkBox/Log on external storage.
 * startLogging fixes the log file name and moves any existing log into the single old-log file,
 * discarding the previous old log. It then writes a device and carrier header. appendToLog adds
 * lines to that file and calls startLogging itself while the shared static file name is still
 * null. The log helpers only format messages and funnel into appendToLog, and writes are skipped
 * unless external storage is both readable and writable.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileLogger {
	private static final String LOG_DATE_FORMAT = "dd MMM yyyy h:mm a";
	private static final String FILE_DATE_FORMAT = "dd-MMM-yyyy-hh-mm";
	
	/**
	 * Stays null until initLogFileName runs; that null state is what triggers rotation and the
	 * header on the first write.
	 */
	private static String logFileName;
	private static String oldLogFileName = "TBLog_Old.txt";
	private static String crashFileName = "Crash.txt";


	public static void log(String logMsg){
		FileLogger.appendToLog(logMsg, true);
	}

	public static void log(String logMsg, boolean isAppend){
		FileLogger.appendToLog(logMsg, isAppend);
	}
	
	/**
	 * With isAppend true the message gets a timestamp prefix, and with false it is written as
	 * given; both open the file in append mode and end with a newline. If the file still does not
	 * exist after startLogging, for example because creation failed, the message is dropped.
	 */
	public static void appendToLog(String logMsg, boolean isAppend){
		if(ExternalStorage.isExternalWritable() && ExternalStorage.isExternalReadable()){
			File path = new File(Environment.getExternalStorageDirectory(), "TalkBox/Log");
			if(!path.exists()){
				path.mkdirs();
			}

			if(logFileName==null){
				FileLogger.startLogging();
			}

			File logFile = new File(path, logFileName);
			if(logFile.exists()){

				try{

					BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));

					if(isAppend){
						Date currentTime = new Date();
						logMsg = "[" + AppUtils.formatDate(currentTime, LOG_DATE_FORMAT) + "] " + logMsg;					
						buf.append(logMsg);
						buf.newLine();
					}else{
						buf.append(logMsg);
						buf.newLine();
					}					
					buf.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes "Crash!" only when no crash file exists, so repeated crashes leave one marker until
	 * deleteCrashLog removes it.
	 */
	public static void logCrash(){
		if(ExternalStorage.isExternalWritable() && ExternalStorage.isExternalReadable()){
			File path = new File(Environment.getExternalStorageDirectory(), "TalkBox/Log");
			if(!path.exists()){
				path.mkdirs();
			}
			String crashTxt = "Crash!";
			File logFile = new File(path, crashFileName);
			if(!logFile.exists()){
				try{
					logFile.createNewFile();
					BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
					buf.append(crashTxt);
					buf.newLine();
					buf.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}		
	}
	
	/**
	 * Returns true when a crash file existed before the delete call, false otherwise.
	 */
	public static boolean deleteCrashLog(){
		boolean deleted = false;
		File path = new File(Environment.getExternalStorageDirectory(), "TalkBox/Log");
		if(!path.exists()){
			path.mkdirs();
		}
		File crashFile = new File(Environment.getExternalStorageDirectory(), "TalkBox/Log/" + crashFileName);
		if(crashFile.exists()){
			crashFile.delete();
			deleted = true;
		}
		
		return deleted;
	}
	
	public static String initLogFileName(){
		logFileName = "TBLog.txt";

		return logFileName;
	}

	/**
	 * Acts only once a name has been set, and leaves logFileName set. Later appends therefore see
	 * a missing file and are dropped until startLogging creates it again.
	 */
	public static void deleteLogFile(){
		if(logFileName!=null){
			File logFile = new File(Environment.getExternalStorageDirectory(), "TalkBox/Log/" + logFileName);
			logFile.delete();
		}
	}

	public static void startLogging(){
		if(ExternalStorage.isExternalWritable() && ExternalStorage.isExternalReadable()){
			if(logFileName==null){
				FileLogger.initLogFileName();
			}

			File path = new File(Environment.getExternalStorageDirectory(), "TalkBox/Log");
			if(!path.exists()){
				path.mkdirs();
			}
			//Handle old log file first
			File oldLogFile = new File(path, oldLogFileName);
			if(oldLogFile.exists()){
				oldLogFile.delete();
			}
			
			File logFile = new File(path, logFileName);
			if(logFile.exists()){
				logFile.renameTo(oldLogFile);
			}

			try{
				logFile.createNewFile();

				if(logFile.exists()){
					try{

						BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
						buf.append("Device Model: " + AppUtils.getDeviceModel());
						buf.newLine();
						
						buf.append("Android Version: " + AppUtils.getOsVersion());
						buf.newLine();
						
						buf.append("TalkBox Version: " + AppUtils.getAppVersionName());
						buf.newLine();
						
						String country = AppUtils.getLocale();
						buf.append("Locale: " + country);
						buf.newLine();
						
						String lang = AppUtils.getLanguageCode();
						buf.append("Language: " + lang);
						buf.newLine();

						buf.append("Carrier Name (Network): " + AppUtils.getNetworkOperatorName());
						buf.newLine();
						
						buf.append("Carrier Name (Sim): " + AppUtils.getSimOperatorName());
						buf.newLine();
						
						String mcc = AppUtils.getMobileCountryCode();
						buf.append("MCC: " + mcc);
						buf.newLine();

						String mnc = AppUtils.getMobileNetworkCode();
						buf.append("MNC: " + mnc);
						buf.newLine();

						buf.close();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			// Runs after the header is written; logFileName is already set here, so this call
			// appends directly and does not re-enter startLogging.
			log("StartLogging: ");
		}
	}


	public static void logApiHost(String host, String tbId, String token){
		// Shorten the API URL down to the server name
		if(!TextUtils.isEmpty(host)){
			host = host.replace(".apihost.example/app/api/", "");
			host = host.replace("http://", "");
		}

		// The token itself is never written to the log file
		String maskedToken = TextUtils.isEmpty(token) ? token : "****";
		log("Host: " + host + "   TBID: " + tbId + "   Token: " + maskedToken);
	}
	
	public static void logUsername(String username){
		log("Username: " + username);
	}
	
	public static void logLocation(String idText){
		log("Location: " + idText);
	}

	public static void logCurrentActivity(String contextName){
		log("Current Activity: " + contextName);
	}

	/**
	 * A null response is logged as Fail, the same as an unsuccessful one.
	 */
	public static void logApiCall(String apiName, ApiResponse response){
		if(response!=null){
			if(response.isSuccess()){
				log("Api Called: " + apiName + " Response: Success");
			}else{
				log("Api Called: " + apiName + " Response: Fail");
			}
		}else{
			log("Api Called: " + apiName + " Response: Fail");
		}
	}

	public static void logConnectionState(String state){
		log("Connection State: " + state);
	}

	public static void logReachability(String host, String state){
		log("Reachability: " + host + "   Status: " + state);
	}

	/**
	 * Logged with isAppend false, so the block carries no timestamp, and its trailing "\n" plus
	 * newLine leaves a blank line after it.
	 */
	public static void logMemoryInfo(){
		String infoText = "";
		infoText += "--------- Memory Info ---------\n";
		infoText += "Total Memory: " + FileLogger.getTotalMemory() + "\n";
		infoText += "Free Memory: " + FileLogger.getFreeMemory() + "\n";
		infoText += "Used Memory: " + FileLogger.getUsedMemory() + "\n";
		infoText += "---------------------------------\n";
		FileLogger.log(infoText, false);
	}

	/**
	 * Parses the first line of /proc/meminfo by taking its first run of digits and multiplying by
	 * 1024. For example, "MemTotal: 2048000 kB" gives 2097152000 bytes before formatting.
	 */
	private static String getTotalMemory(){
		long totalMemSize = 0;
		try{
			BufferedReader memReader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
			String totalSizeText = memReader.readLine();

			Pattern MEM_TOTAL_PATTERN = Pattern.compile("[0-9]+");
			Matcher matcher = MEM_TOTAL_PATTERN.matcher(totalSizeText);

			String memText = totalSizeText;
			if (matcher.find()) {
				memText = matcher.group(0);
			}

			// meminfo reports kB
			long memSize = Integer.valueOf(memText);
			memSize = memSize * 1024;

			totalMemSize = memSize;

			memReader.close();
		}catch(IOException e){
			// total stays 0 when meminfo cannot be read
		}

		return Formatter.formatFileSize(AppUtils.application, totalMemSize);
	}

	/**
	 * Reports ActivityManager's availMem, the memory available to the system in bytes, formatted
	 * for display.
	 */
	private static String getFreeMemory(){
		ActivityManager activityManager = (ActivityManager) AppUtils.application.getSystemService(Activity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo); 

		long availableMegs = memoryInfo.availMem;

		return Formatter.formatFileSize(AppUtils.application, availableMegs);
	}

	/**
	 * The figure reported is Runtime.totalMemory, the heap size currently reserved by this
	 * process's VM; usedSize is simply set to it.
	 */
	private static String getUsedMemory(){
		long totalSize = 0;
		long usedSize = -1;

		Runtime info = Runtime.getRuntime();

		totalSize = info.totalMemory();
		usedSize = totalSize;

		return Formatter.formatFileSize(AppUtils.application, usedSize);
	}
}
