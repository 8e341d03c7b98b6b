/*
 * Robolectric tests that write a signature folder whose htmsig.dat lists the CRC32 of a chosen
 * APK, register fake packages, services and processes through shadow managers, and then run an
 * HTMonScan thread. Every callback is collected into got as "CODE path", and the tests assert on
 * those strings. Lines starting with D are hits and lines starting with E are errors. One test
 * starts stubs/HtmServer.java as a child process to act as the update and log server, and @After
 * destroys that process.
 */
package nmsg.htmon;

import static nmsg.htmon.HTMonScan.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.*;
import android.content.*;
import android.content.pm.*;
import java.io.*;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.CRC32;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class HTMonScanTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Context context = RuntimeEnvironment.getApplication();
	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	/**
	 * The callback adds from the scan thread while the test thread reads, so the list is
	 * synchronized.
	 */
	List<String> got = Collections.synchronizedList(new ArrayList<>());
	File hack, clean;
	Process server;

	@Before
	public void apks() throws Exception {
		// The two files differ only in content, so a signature built from hack's CRC matches hack
		// and not clean.
		hack = file(tmp.getRoot(), "hack.apk", "hack");
		clean = file(tmp.getRoot(), "clean.apk", "game");
	}

	@After
	public void stopServer() {
		if (server != null)
			server.destroy();
	}

	File file(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		// mkdirs is needed for nested names such as "lib/libx.SO".
		f.getParentFile().mkdirs();
		return Files.write(f.toPath(), text.getBytes()).toFile();
	}

	/**
	 * dataDir(7, 1, hack) writes "version 7", "enable 1" and "sig <hack's CRC as 8 lowercase hex
	 * digits> HackTool" into a new folder and returns that folder.
	 */
	File dataDir(int version, int enable, File listed) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(listed.toPath()));
		return file(tmp.newFolder(), "htmsig.dat", String.format("version %d\nenable %d\nsig %08x HackTool\n",
				version, enable, crc.getValue())).getParentFile();
	}

	void install(String pkg, File apk, File appData) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.sourceDir = apk.getPath();
		// A null dataDir gives the package no app data folder.
		pi.applicationInfo.dataDir = appData == null ? null : appData.getPath();
		shadowOf(context.getPackageManager()).installPackage(pi);
	}

	/**
	 * Returns without waiting. The same URL serves as both update and log URL, and it is set only
	 * when it is non-null.
	 */
	HTMonScan start(int type, File dir, int repeatSec, String url) {
		HTMonScan scan = new HTMonScan(context, type, dir.getPath(), repeatSec);
		scan.setDetectionCallBack((code, path) -> got.add(String.format("%08X %s", code, path)));
		if (url != null)
			scan.setEnvInfo("G1", "user 1", url, url);
		scan.start();
		return scan;
	}

	HTMonScan run(int type, File dir, String url) throws Exception {
		HTMonScan scan = start(type, dir, 0, url);
		// Waits at most 20 seconds. The assert fails if the scan is still running, for example
		// when it repeats.
		scan.join(20000);
		assertFalse(scan.isAlive());
		return scan;
	}

	long detections() {
		// The list is copied first, because streaming over the synchronized list directly could
		// race with the scan thread adding to it.
		return new ArrayList<>(got).stream().filter(s -> s.startsWith("D")).count();
	}

	String freeUrl() throws Exception {
		// Port 0 lets the system pick a free port. The socket closes on return, so nothing listens
		// there unless a server is started on it later.
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://127.0.0.1:" + s.getLocalPort() + "/";
		}
	}

	@Test
	public void runningServiceApkAndProcessSoAreDetected() throws Exception {
		File dir = dataDir(1, 1, hack), appData = tmp.newFolder();
		install("com.hack.svc", hack, null);
		RunningServiceInfo rs = new RunningServiceInfo();
		rs.service = new ComponentName("com.hack.svc", "S");
		shadowOf(am).setServices(List.of(rs));
		shadowOf(am).setProcesses(List.of());
		run(HTM_RUNNING_APPS, dir, null);
		assertTrue(got.contains("D0000001 " + hack));

		got.clear();
		// The uppercase .SO holds hack's bytes inside a package whose APK is clean, yet the
		// expected path is the clean APK.
		file(appData, "lib/libx.SO", "hack");
		install("com.hack.proc", clean, appData);
		shadowOf(am).setServices(List.of());
		shadowOf(am).setProcesses(List.of(new RunningAppProcessInfo("com.hack.proc", 1, new String[] {"com.hack.proc"})));
		run(HTM_RUNNING_APPS, dir, null);
		assertTrue(got.contains("D0000001 " + clean));
	}

	@Test
	public void installedAppIsDetectedButNeverTheGameItself() throws Exception {
		File dir = dataDir(1, 1, hack);
		// The game's own package, even with hack's APK, must give no detection.
		install(context.getPackageName(), hack, null);
		run(HTM_INSTALLED_APPS, dir, null);
		assertEquals(0, detections());

		install("com.hack.inst", hack, null);
		run(HTM_INSTALLED_APPS, dir, null);
		assertTrue(got.contains("D0000002 " + hack));
	}

	@Test
	public void startErrorsEndTheMonitorBeforeAnyScan() throws Exception {
		install("com.hack.inst", hack, null);
		// The expected codes are E0000002 for an empty folder, E0000004 for enable 0 and E0000003
		// for a missing folder, each with no scan hits.
		run(HTM_ALL, tmp.newFolder(), null);
		assertTrue(got.contains("E0000002 null"));
		run(HTM_ALL, dataDir(1, 0, hack), null);
		assertTrue(got.contains("E0000004 null"));
		run(HTM_ALL, new File(tmp.getRoot(), "none"), null);
		assertTrue(got.contains("E0000003 null"));
		assertEquals(0, detections());
	}

	@Test
	public void repeatTimeZeroScansOnceElseUntilStopRun() throws Exception {
		File dir = dataDir(1, 1, hack);
		install("com.hack.inst", hack, null);
		run(HTM_INSTALLED_APPS, dir, null);
		assertEquals(1, detections());

		got.clear();
		HTMonScan scan = start(HTM_INSTALLED_APPS, dir, 1, null);
		// Polls for up to 10 seconds until the one-second repeat has produced a second hit.
		for (int i = 0; i < 100 && detections() < 2; i++)
			Thread.sleep(100);
		assertEquals(2, detections());
		scan.stopRun();
		scan.join(3000);
		assertFalse(scan.isAlive());
	}

	@Test
	public void directCallsAnswerFromLoadedSignatures() throws Exception {
		// Type 0 selects no scan, so the thread only loads signatures for the direct calls below.
		HTMonScan scan = run(0, dataDir(7, 1, hack), null);
		assertEquals(7, scan.getSigVersion());
		assertTrue(scan.scanFile(hack.getPath()));
		assertEquals("HackTool", scan.getFileDetectSig(hack.getPath()));
		assertFalse(scan.scanFile(clean.getPath()));
		assertNull(scan.getFileDetectSig(clean.getPath()));
	}

	@Test
	public void updateServerSignaturesAreUsedAndHitsLogged() throws Exception {
		String url = freeUrl();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HtmServer.java",
				url.split("[:/]")[4], new File(dataDir(5, 1, hack), "htmsig.dat").getPath()).start();
		BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Waits for the "listening on" line, so the server is bound before the scan connects.
		log.readLine();
		install("com.hack.inst", hack, null);
		// The local signatures match only clean, so a hit on hack, along with version 5, shows
		// that the downloaded file was used.
		HTMonScan scan = run(HTM_INSTALLED_APPS, dataDir(1, 1, clean), url);
		assertEquals(List.of("D0000002 " + hack), got);
		assertEquals(5, scan.getSigVersion());
		// The server has already printed the POSTed log record by the time run returns.
		assertTrue(log.ready());
		assertEquals("game=G1 user=user 1 sig=HackTool code=D0000002 app=android", log.readLine());
	}

	@Test
	public void serversDownAreReportedAndOldSignaturesUsed() throws Exception {
		install("com.hack.inst", hack, null);
		// Nothing listens on this port. The test expects the error codes before the hit, and the
		// local version 2 remains in use.
		HTMonScan scan = run(HTM_INSTALLED_APPS, dataDir(2, 1, hack), freeUrl());
		assertEquals(List.of("E0000001 null", "E0000005 null", "E0000005 null", "D0000002 " + hack), got);
		assertEquals(2, scan.getSigVersion());
	}
}
