/*
 * Runs on a background thread that checks other packages on the device against signature data held
 * by a native library, reporting hits through a callback and a native log call. run() first checks
 * that the data directory is readable, then updates and loads the signature data and asks the
 * native side whether scanning is enabled. After that it repeats passes chosen by the mode bits,
 * scanning running services and processes, installed packages, or both. Each package goes through
 * scanApp, and the first hit ends that pass. The log calls read the game code and user ID set by
 * setEnvInfo, so it must be called before start() for them to be filled. stopRun clears a volatile
 * flag that the scan and wait loops check.
 */
package nmsg.htmon;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.util.List;

public class HTMonScan extends Thread {

	static{
		// Loads the native library when the class initializes, before any native method below can
		// be called.
		System.loadLibrary("NmsgHtmEng");
	}
	
	private Context		m_context;
	/**
	 * Volatile so that a stop requested from another thread through stopRun is seen by the
	 * scanning thread.
	 */
	private volatile boolean	m_bRun = true;
	/**
	 * Bit mask of HTM_RUNNING_APPS and HTM_INSTALLED_APPS; for example, HTM_ALL (3) runs both
	 * scans in every pass.
	 */
	private int			m_monType = 0;
	/**
	 * Seconds to wait between passes. With 0, run does one pass and ends; a negative value skips
	 * the wait, so passes run back to back.
	 */
	private int			m_repeatTimeSec = 60;
	private int			CRC_BLOCK_SIZE = 4096;
	private String		m_gameCode;
	private String		m_userID;
	private String		m_dataDir;
	
	public static final int HTM_RUNNING_APPS = 0x00000001;	// 동작중인 모든앱 검사(백그라운드까지)
	public static final int HTM_INSTALLED_APPS = 0x00000002;		// 설치된 APK 모두 검사
	public static final int HTM_ALL = (HTM_RUNNING_APPS | HTM_INSTALLED_APPS);		// 모두 검사
	
	public static final int HTM_DETECT_RUNNING_HTAPP = 0xD0000001;	
	public static final int HTM_DETECT_INSTALLED_HTAPP = 0xD0000002;	
	public static final int HTM_DETECT_CUR_VER = 0xD0000003;	
	public static final int HTM_ERROR_UPDATE = 0xE0000001;
	public static final int HTM_ERROR_LOADSIG = 0xE0000002;
	public static final int HTM_ERROR_ACCESS_DATADIR = 0xE0000003;
	public static final int HTM_ERROR_DISABLE = 0xE0000004;
	public static final int HTM_ERROR_SENDLOG = 0xE0000005;
	
	
	/**
	 * Called on the scan thread. strPkgName carries the APK path (sourceDir) for detections and
	 * null for error codes.
	 */
	public interface onDetectCallBack {
		public void	onDetectNotify(int nCode, String strPkgName);
	}
	
	private onDetectCallBack m_detectCallBack = null;
	
	public native boolean scanFile(String apkPath);
	private native boolean setDataDir(String filePath);				// 시그내팯데이터 위치
	private native boolean updateSigData();									// 시그내팯데이터 업데이트
	private native boolean loadSigData();											// 시그내팯데이터 메모리 버퍼에 로딩
	private native boolean sendLog(String strGameCode, String strGameUserID, String strHackToolDetectSig, int wDetectCode, String strAppCode);		// 로그보내기
	private native boolean isEnable();													// 검사 동작 가능 여부
	private native boolean setServerURL(String strUpdateURL, String strLogPostURL);	// 업데이트서버 URL, 로그전송서버 URL 설정
	public native int getSigVersion();
	public native String getFileDetectSig(String apkPath);
	
	
	public HTMonScan(Context context, int nMonType, String dataDir, int repeatTimeSec) {
		m_context = context;
		m_monType = nMonType;
		m_repeatTimeSec = repeatTimeSec;
		m_dataDir = dataDir;
		// Points the native side at the data directory before run updates and loads signature data
		// there.
		setDataDir(dataDir);
		setPriority(MIN_PRIORITY);
	}
	
	public void setDetectionCallBack(onDetectCallBack cb) {
		m_detectCallBack = cb;
	}
	
	public void setEnvInfo(String strGameCode, String strUserID, String strUpdateUrl, String strLogUrl) {
		m_gameCode = strGameCode;
		m_userID = strUserID;
		setServerURL(strUpdateUrl, strLogUrl);
	}
	
	public void	stopRun() {
		m_bRun = false;
	}
	
	private void notifyDetect(int nCode, String strPkgName) {
		if (m_detectCallBack != null) {
			m_detectCallBack.onDetectNotify(nCode, strPkgName);
		}
	}
	
	private void sendLogWp(String strGameCode, String strGameUserID, String strHackToolDetectSig, int wDetectCode) {
		// A failed send is reported only through the callback with HTM_ERROR_SENDLOG; the app code
		// is always "android".
		if (!sendLog(strGameCode, strGameUserID, strHackToolDetectSig, wDetectCode, "android"))
			notifyDetect(HTM_ERROR_SENDLOG, null);
	}
	
	private void scanProcess() {
		if (m_context == null)
			return;
		
		PackageManager pm = m_context.getPackageManager();
		
		// 실행중인 서비스 검사
		ActivityManager serviceAm = (ActivityManager)m_context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> rs = serviceAm.getRunningServices(100000);
		for (int i = 0; i < rs.size() && m_bRun; i++) {
			ActivityManager.RunningServiceInfo rsi = rs.get(i);
			String strPkgName = rsi.service.getPackageName();
			try {
				PackageInfo packageInfo = pm.getPackageInfo(strPkgName, 0);
				String strPkgPath = packageInfo.applicationInfo.sourceDir;
				String strDataDir = packageInfo.applicationInfo.dataDir;
				if (scanApp(HTM_DETECT_RUNNING_HTAPP, strPkgPath, strDataDir)) {
					notifyDetect(HTM_DETECT_RUNNING_HTAPP, strPkgPath);
					// A hit ends scanProcess at once, so the process scan below is skipped.
					return;
				}					
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}				
		}
		
		// 실행중인 프로세스 검사
		ActivityManager processAm = (ActivityManager)m_context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appList = processAm.getRunningAppProcesses();
		for (int i = 0; i < appList.size() && m_bRun; i++) {
			ActivityManager.RunningAppProcessInfo rapi = appList.get(i);
			// The process name is used as a package name. A name that is not a package raises
			// NameNotFoundException, which skips this process, its pkgList included.
			String strPkgName = rapi.processName;
			try {
				PackageInfo packageInfo = pm.getPackageInfo(strPkgName, 0);
				String strPkgPath = packageInfo.applicationInfo.sourceDir;
				String strDataDir = packageInfo.applicationInfo.dataDir;
				if (scanApp(HTM_DETECT_RUNNING_HTAPP, strPkgPath, strDataDir)) {
					notifyDetect(HTM_DETECT_RUNNING_HTAPP, strPkgPath);
					return;
				}
				String [] pkgList = rapi.pkgList;
				int length = pkgList.length;
				// pkgList holds the packages loaded in this process; the main package was already
				// scanned above, so it is skipped.
				for (int k = 0; k < length; k++) {
					if (strPkgName.equals(pkgList[k]))
						continue;
					// A lookup failure here abandons the rest of this process's list, because the
					// catch below sits outside the inner loop.
					packageInfo = pm.getPackageInfo(pkgList[k], 0);
					strPkgPath = packageInfo.applicationInfo.sourceDir;
					strDataDir = packageInfo.applicationInfo.dataDir;
					if (scanApp(HTM_DETECT_RUNNING_HTAPP, strPkgPath, strDataDir)) {
						notifyDetect(HTM_DETECT_RUNNING_HTAPP, strPkgPath);
						return;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}
	
	private void scanInstalledApps() {
		String apkNameThis = m_context.getPackageName();
	    List<PackageInfo> packs = m_context.getPackageManager().getInstalledPackages(0);
		
	    for (int i = 0; i < packs.size() && m_bRun; i++) {
	    	PackageInfo pkg = packs.get(i);
	    	// The host app's own package is never scanned.
	    	if (!apkNameThis.equals(pkg.packageName)) {
				if (scanApp(HTM_DETECT_INSTALLED_HTAPP, pkg.applicationInfo.sourceDir, pkg.applicationInfo.dataDir)) {
					notifyDetect(HTM_DETECT_INSTALLED_HTAPP, pkg.applicationInfo.sourceDir);
					break;		
				}
	    	}
	    }
	}
	
	private boolean scanSoFiles(int nDetectCode, String dataDir) {
		if (dataDir == null)
			return false;
		
		// Native libraries are looked for in the app's data directory under "lib".
		File libDir = new File(dataDir + "/lib");
		if (libDir.isDirectory()) {
			if (libDir.canRead()) {
				for (File temp : libDir.listFiles()) {
					if (temp.isFile()) {	// scan only file
						String path = temp.getAbsoluteFile().toString();
						// The suffix check ignores case, so "libx.SO" matches. Because of the
						// short-circuit, scanFile runs only on .so files.
						if (path.toLowerCase().endsWith(".so") && scanFile(path)) {
							String strHackSig = getFileDetectSig(path);
							sendLogWp(m_gameCode, m_userID, strHackSig, nDetectCode);
							return true;
						}
					}
				}
			} else {
				// An unreadable lib directory is only logged and counts as no hit.
				String strLog = libDir.getAbsoluteFile() + " : Permission denied"; 
				Log.d("HTMon", strLog);
			}
		}
		return false;
	}
	
	/**
	 * The APK is checked before its native libraries; either hit sends one log with detection code
	 * nDetectCode.
	 */
	private boolean scanApp(int nDetectCode, String pkgPath, String dataDir) {
		// A null APK path returns false without checking the lib directory either.
		if (pkgPath == null)
			return false;
		
		if (scanFile(pkgPath)) {
			String strHackSig = getFileDetectSig(pkgPath);
			sendLogWp(m_gameCode, m_userID, strHackSig, nDetectCode);
			return true;
		} else if (scanSoFiles(nDetectCode, dataDir))
			return true;
		
		return false;
	}
	
	@Override
	public synchronized void run() {
		if (m_context == null)
			return;
		
		// 데이터디렉토리 접근 가능하지 확인
		File fdataDir = new File(m_dataDir);
		// Without a readable data directory, signatures cannot be stored or loaded, so the thread
		// reports the problem, logs it and stops.
		if (!fdataDir.canRead()) {
			notifyDetect(HTM_ERROR_ACCESS_DATADIR, null);	
			sendLogWp(m_gameCode, m_userID, "", HTM_ERROR_ACCESS_DATADIR);
			return;
		}
		
		// An update failure is not fatal. Control falls through to loadSigData, so the run ends
		// only if loading also fails.
		if (!updateSigData()) {
			notifyDetect(HTM_ERROR_UPDATE, null);
			sendLogWp(m_gameCode, m_userID, "", HTM_ERROR_UPDATE);
		}
		
		if (!loadSigData()) {
			notifyDetect(HTM_ERROR_LOADSIG, null);
			sendLogWp(m_gameCode, m_userID, "", HTM_ERROR_LOADSIG);
			return;
		}
		
		// When disabled, the callback is told, but no log is sent.
		if (!isEnable()) {
			notifyDetect(HTM_ERROR_DISABLE, null);
			return;
		}
		
		while (m_bRun) {
			Log.d("NMSG HTMon", "scan");
			// Hacktool Detect
			try {
				if ((m_monType & HTM_RUNNING_APPS) == HTM_RUNNING_APPS) {
					scanProcess();
				}
				
				if ((m_monType & HTM_INSTALLED_APPS) == HTM_INSTALLED_APPS) {
					scanInstalledApps();
				}

				if (m_repeatTimeSec == 0)
					break;
				
				// 1초 단위로 대기하며 중지 요청 확인
				for (int nSleepSec = 0; m_bRun && ++nSleepSec <= m_repeatTimeSec;) {
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
