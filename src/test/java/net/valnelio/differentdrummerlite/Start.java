/*
 * Has no assertions, so it passes whenever launch() returns, even if pdStatus() is still 0 after
 * awaitPd gives up.
 */
package net.valnelio.differentdrummerlite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does, and prints its log (Pd's messages with it) and pdStatus():
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Set before launching, so the startup log lines are printed too.
		ShadowLog.stream = System.out;
		DifferentDrummerLiteTest.launch();
		System.out.println("pdStatus: " + DifferentDrummerLite.pdStatus());
	}
}
