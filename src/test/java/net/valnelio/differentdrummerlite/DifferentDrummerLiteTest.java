package net.valnelio.differentdrummerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.puredata.android.service.PdService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DifferentDrummerLiteTest {

	/** Android creates the activity, with PdService bound as Android binds it, and lets its 100 ms timer fire. */
	static DifferentDrummerLite launch() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		PdService service = Robolectric.setupService(PdService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PdService.class), service.onBind(null));
		DifferentDrummerLite activity = Robolectric.buildActivity(DifferentDrummerLite.class).setup().get();
		for (int i = 0; i < 250 && DifferentDrummerLite.pdStatus() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void launchBindsPdAndStartsAudio() throws Exception {
		DifferentDrummerLite activity = launch();
		assertEquals(1, DifferentDrummerLite.pdStatus());
	}
}
