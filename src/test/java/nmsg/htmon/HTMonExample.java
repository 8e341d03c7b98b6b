/*
 * Registers each APK named in the apks property as a made-up installed package on Robolectric's
 * package manager, then runs one full HTMonScan pass with the given update and log URLs. It prints
 * every callback code and path, and then the signature version that was loaded.
 */
package nmsg.htmon;

import android.content.Context;
import android.content.pm.*;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

// A game using HTMonScan, on a phone that Robolectric plays:
// mvn test -Dtest=HTMonExample -Dapks=A.apk,B.apk -Dupdate=URL -Dlog=URL
@RunWith(RobolectricTestRunner.class)
public class HTMonExample {
	@Test
	public void game() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Without -Dapks, getProperty returns null and split throws NullPointerException.
		String[] apks = System.getProperty("apks").split(",");
		for (int i = 0; i < apks.length; i++) {
			PackageInfo pi = new PackageInfo();
			pi.packageName = "example.app" + i;
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.packageName = pi.packageName;
			// The path is made absolute so that the sourceDir given to the scan does not depend on
			// Maven's working directory.
			pi.applicationInfo.sourceDir = new File(apks[i]).getAbsolutePath();
			Shadows.shadowOf(context.getPackageManager()).installPackage(pi);
		}

		// A repeat time of 0 gives a single pass (HTMonScanTest checks this), so join below
		// returns.
		HTMonScan scan = new HTMonScan(context, HTMonScan.HTM_ALL, context.getFilesDir().getPath(), 0);
		// %08X prints the code as eight uppercase hex digits, such as D0000002.
		scan.setDetectionCallBack((code, path) -> System.out.printf("%08X %s%n", code, path));
		scan.setEnvInfo("GAME01", "user01", System.getProperty("update"), System.getProperty("log"));
		scan.start();
		scan.join();
		System.out.println("signature version " + scan.getSigVersion());
	}
}
