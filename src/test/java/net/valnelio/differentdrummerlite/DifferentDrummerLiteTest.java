/*
 * Drives the DifferentDrummerLite activity under Robolectric and checks what it sends to Pd, logs,
 * shows and starts. create() and started() take the activity through its lifecycle with PdService
 * bindable, and awaitPd() polls pdStatus() until audio is up. call() then invokes the activity's
 * private methods by name and argument count. listen() installs one PdBase receiver and subscribes
 * names, so each returned list collects the messages sent to those names as "name value" strings,
 * in order. Tests that get messages from other threads wait in real time with awaitEach() and
 * assertStopped(); tests that depend on work posted to the main looper call idle() first.
 */
package net.valnelio.differentdrummerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.puredata.android.service.PdService;
import org.puredata.core.PdBase;
import org.puredata.core.PdReceiver;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DifferentDrummerLiteTest {

	/** Android creates the activity, with PdService ready to be bound as Android binds it. */
	static ActivityController<DifferentDrummerLite> create() {
		Application app = RuntimeEnvironment.getApplication();
		PdService service = Robolectric.setupService(PdService.class);
		// Robolectric starts no service for bindService, so the service is built here and its
		// binder is registered for PdService's component before the activity exists; a bindService
		// to that component then hands this binder to the caller's connection.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PdService.class), service.onBind(null));
		// Only onCreate has run on the returned controller; callers go on with start(), resume()
		// and visible().
		return Robolectric.buildActivity(DifferentDrummerLite.class).create();
	}

	/** Lets the activity's 100 ms timer fire and the main looper run until audio has started. */
	static void awaitPd() throws InterruptedException {
		// Polls at most 500 times, 20 ms apart, so about 10 s in all, and stops as soon as
		// pdStatus() is not 0; it never fails by itself, so callers assert the status.
		for (int i = 0; i < 500 && DifferentDrummerLite.pdStatus() == 0; i++) {
			Thread.sleep(20);
			// The sleep lets wall-clock time pass for the timer, and idle() then runs whatever has
			// been queued on the main looper in the meantime.
			idle();
		}
	}

	static ActivityController<DifferentDrummerLite> started() throws InterruptedException {
		// Returns the controller rather than the activity so a test can later drive pause(),
		// stop() and destroy().
		ActivityController<DifferentDrummerLite> controller = create().start().resume().visible();
		awaitPd();
		return controller;
	}

	static DifferentDrummerLite launch() throws InterruptedException {
		return started().get();
	}

	static void idle() {
		// Runs every task that is due on the main looper, including the answer that
		// InterstitialAd.loadAd posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls a method of the activity as the game does through JNI, private ones included. */
	static void call(Object target, String name, Object... args) throws Exception {
		// Takes the first declared method with that name and argument count, without comparing
		// types, so two overloads of the same arity would be chosen in whatever order
		// getDeclaredMethods gives; inherited methods are not searched.
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				// Method.invoke unboxes and widens, so an Integer such as 60 fills an int or a
				// float parameter; an exception thrown by the method comes back wrapped in
				// InvocationTargetException and fails the test.
				method.invoke(target, args);
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object field(Class<?> type, Object target, String name) throws Exception {
		// The declaring class is passed in because getDeclaredField does not look in superclasses;
		// target is null for a static field.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/** What Pd's side gets on these names, as libpd hands a subscribed name's messages on. */
	static List<String> listen(String... names) {
		// Synchronized because chaos messages may be added from other threads while the test
		// reads; iterating it still needs synchronized (heard), as heardEach and the chaos tests
		// do.
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		// PdBase holds a single receiver, so this replaces the one an earlier listen() set and
		// that earlier list stops growing; names subscribed before stay subscribed, so this list
		// also gets their messages.
		PdBase.setReceiver(new PdReceiver() {
			public void print(String s) {
			}

			public void receiveBang(String source) {
				heard.add(source + " bang");
			}

			public void receiveFloat(String source, float x) {
				// A float is kept as Java prints it, so 8 sent to width becomes "width 8.0";
				// lists, messages and print output are dropped.
				heard.add(source + " " + x);
			}

			public void receiveSymbol(String source, String symbol) {
				heard.add(source + " " + symbol);
			}

			public void receiveList(String source, Object... args) {
			}

			public void receiveMessage(String source, String symbol, Object... args) {
			}
		});
		// PdBase delivers only to names subscribed at send time, so callers must listen before the
		// action under test.
		for (String name : names) {
			PdBase.subscribe(name);
		}
		return heard;
	}

	/**
	 * Opens the drum patch so the activity's dollarZero is set before a test builds $0-prefixed
	 * names from it.
	 */
	static DifferentDrummerLite launchWithPatch() throws Exception {
		DifferentDrummerLite activity = launch();
		call(activity, "startDrumsynthPatch");
		return activity;
	}

	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		// ShadowLog keeps a tag's lines from the whole test, in order, until ShadowLog.clear() is
		// called.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void launchShowsTheBannerAndStartsAudio() throws Exception {
		ActivityController<DifferentDrummerLite> controller = create();
		// onCreate alone has not started audio.
		assertEquals(0, DifferentDrummerLite.pdStatus());
		DifferentDrummerLite activity = controller.start().resume().visible().get();
		awaitPd();
		assertEquals(1, DifferentDrummerLite.pdStatus());

		ViewGroup content = activity.findViewById(android.R.id.content);
		// Two children of the content view: the activity's base content at index 0 and the banner
		// container added after it at index 1.
		assertEquals(2, content.getChildCount());
		ViewGroup banner = (ViewGroup) content.getChildAt(1);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getChildAt(0).getLayoutParams();
		// getRule gives RelativeLayout.TRUE for a rule added without an anchor, so this checks
		// that the banner is pinned to the top.
		assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_TOP));
		// A static field, read with a null target; it is true here because awaitPd's idle() ran
		// the InterstitialAd's load answer.
		assertTrue((Boolean) field(DifferentDrummerLite.class, null, "interstitialLoaded"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Audio/differentdrummer").isDirectory());

		boolean headsetReceiver = false;
		for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
			// |= keeps the result true once any registered receiver filters for
			// ACTION_HEADSET_PLUG.
			headsetReceiver |= wrapper.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG);
		}
		assertTrue(headsetReceiver);
		// PdService logs its initAudio arguments in exactly this format, so the string pins the
		// sample rate, channel counts and buffer time the activity asked for.
		assertTrue(logs("PdService").contains("initAudio: 44100 Hz, 0 in, 2 out, 100.0 ms"));
		String name = activity.getString(R.string.app_name);
		// The foreground notification is expected to carry the app's name as title, "Return to
		// <name>." as description, and R.drawable.icon.
		assertTrue(logs("PdService").contains("startAudio: notification \"" + name + "\", \"Return to " + name + ".\", icon " + R.drawable.icon));

		controller.pause().stop().destroy();
		// Destroying must unbind the very ServiceConnection kept in pdConnection; contains()
		// compares the unbound connections with that object.
		assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().contains(field(DifferentDrummerLite.class, activity, "pdConnection")));
	}

	@Test
	public void startDrumsynthPatchOpensItOnce() throws Exception {
		DifferentDrummerLite activity = launch();
		// Subscribed before the call, since starting the patch sends its default pluck shape at
		// once.
		List<String> heard = listen("width", "decay", "cutoff");
		call(activity, "startDrumsynthPatch");
		String dollarZero = activity.dollarZero;

		File cache = activity.getCacheDir();
		// sound0.wav to sound46.wav, 47 files in all, must be extracted non-empty; 46 is also the
		// highest chime value the chaos test allows.
		for (int i = 0; i < 47; i++) {
			assertTrue(new File(cache, "sound" + i + ".wav").length() > 0);
		}
		assertTrue(new File(cache, "drumsynth10.pd").length() > 0);
		// PdBase logs every float as "name value", so this shows that starting the patch sent 0 to
		// $0-mic even though no test subscribed that name.
		assertTrue(logs("PdBase").contains(dollarZero + "-mic 0.0"));
		// The default pluck shape goes out once, in this order.
		assertEquals(Arrays.asList("width 8.0", "decay 0.9", "cutoff 5850.0"), heard);

		// A second start keeps the same $0 and sends nothing, so the list stays at three messages.
		call(activity, "startDrumsynthPatch");
		assertEquals(dollarZero, activity.dollarZero);
		assertEquals(3, heard.size());
	}

	@Test
	public void drumsAndChimesReachTheirReceivers() throws Exception {
		DifferentDrummerLite activity = launchWithPatch();
		String z = activity.dollarZero;
		// Drum and chime values arrive as floats on $0-prefixed names: 7 becomes "$0-drum 7.0",
		// with the patch's actual $0 number.
		List<String> heard = listen(z + "-drum", z + "-midi47");
		call(activity, "sendDrumSignal", 0, 0, 7);
		call(activity, "sendMidi47Signal", 0, 0, 46);
		assertEquals(Arrays.asList(z + "-drum 7.0", z + "-midi47 46.0"), heard);
	}

	@Test
	public void mixEffectsReachTheirReceivers() throws Exception {
		DifferentDrummerLite activity = launchWithPatch();
		String z = activity.dollarZero;
		// Each row is a send method followed by the receiver suffixes it must reach; sendDelay and
		// sendDoubler each feed two receivers.
		String[][] effects = {
				{"sendDelay", "-delay", "-delay1"}, {"sendDoubler", "-doubler", "-doubler1"}, {"sendEcho", "-echo"},
				{"sendEchoAmp", "-echoamp"}, {"sendFlanger", "-flanger"}, {"sendPan", "-pan"}, {"sendReverb", "-reverb"},
				{"sendReverbRoomsize", "-roomsize"}, {"sendReverbDamping", "-damping"}, {"sendReverbWidth", "-width"},
				{"sendDrumAmp", "-drumamp"}};
		for (int i = 0; i < effects.length; i++) {
			String[] names = new String[effects[i].length - 1];
			List<String> expected = new ArrayList<String>();
			for (int j = 0; j < names.length; j++) {
				names[j] = z + effects[i][j + 1];
				// Row i sends i + 1, so every row's value is distinct: row 0 expects "$0-delay
				// 1.0" and "$0-delay1 1.0", and row 10 expects "$0-drumamp 11.0".
				expected.add(names[j] + " " + (float) (i + 1));
			}
			// A fresh listen() per row means this list gets only messages sent from here on, to
			// this row's names or to names earlier rows subscribed.
			List<String> heard = listen(names);
			call(activity, effects[i][0], 0, 0, i + 1);
			// The method name labels a failing row.
			assertEquals(effects[i][0], expected, heard);
		}
	}

	@Test
	public void chimeEffectsReachTheChimesReceivers() throws Exception {
		DifferentDrummerLite activity = launchWithPatch();
		String z = activity.dollarZero;
		// Each chime effect goes to a receiver named by its suffix plus the index passed as third
		// argument: row 0 calls sendMidi47Pan(0, 0, 40, 1) and expects "$0-pan_midi47_40 1.0".
		String[][] effects = {
				{"sendMidi47Pan", "-pan_midi47_"}, {"sendMidi47Delay", "-delay_midi47_"}, {"sendMidi47Doubler", "-doubler_midi47_"},
				{"sendMidi47Echo", "-echo_midi47_"}, {"sendMidi47Flanger", "-flanger_midi47_"}, {"sendMidi47Reverb", "-reverb_midi47_"},
				{"sendMidi47ReverbRoomsize", "-roomsize_midi47_"}, {"sendMidi47ReverbDamping", "-damping_midi47_"}};
		for (int i = 0; i < effects.length; i++) {
			String name = z + effects[i][1] + (40 + i);
			List<String> heard = listen(name);
			call(activity, effects[i][0], 0, 0, 40 + i, i + 1);
			assertEquals(effects[i][0], Arrays.asList(name + " " + (float) (i + 1)), heard);
		}
	}

	@Test
	public void pluckVoiceGetsItsShape() throws Exception {
		DifferentDrummerLite activity = launchWithPatch();
		// The pluck receivers carry no $0 prefix.
		List<String> heard = listen("freq", "width", "decay", "cutoff");
		call(activity, "sendPluckFreq", 0, 0, 60);
		call(activity, "sendPluckWidth", 0, 0, 12);
		call(activity, "sendPluckDecay", 0, 0, 0.95f);
		call(activity, "sendPluckCutoff", 0, 0, 3000);
		// sendPluckParams is expected to send all four values in the same order as the single
		// senders.
		call(activity, "sendPluckParams", 0, 0, 72, 20, 0.99f, 4000);
		assertEquals(Arrays.asList("freq 60.0", "width 12.0", "decay 0.95", "cutoff 3000.0",
				"freq 72.0", "width 20.0", "decay 0.99", "cutoff 4000.0"), heard);
	}

	@Test
	public void micFollowsTheWiredHeadset() throws Exception {
		DifferentDrummerLite activity = launchWithPatch();
		String z = activity.dollarZero;
		// Each sendMic call is expected to send the headphone state before the mic level.
		List<String> heard = listen(z + "-headphones", z + "-mic");
		call(activity, "sendMic", 0, 0, 0.5f);
		// The audio manager's wired-headset flag is what turns the headphones value from 0.0 to
		// 1.0 for the second call.
		activity.audioManager.setWiredHeadsetOn(true);
		call(activity, "sendMic", 0, 0, 0.75f);
		assertEquals(Arrays.asList(z + "-headphones 0.0", z + "-mic 0.5", z + "-headphones 1.0", z + "-mic 0.75"), heard);
	}

	@Test
	public void headsetPlugBroadcastSetsHeadphones() throws Exception {
		DifferentDrummerLite activity = launchWithPatch();
		String z = activity.dollarZero;
		List<String> heard = listen(z + "-headphones");
		// state 1 and state 0 must send 1.0 and 0.0; the third intent has no state extra and must
		// send nothing.
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
		// Broadcasts are delivered through the main looper, so idle() runs them before the check.
		idle();
		assertEquals(Arrays.asList(z + "-headphones 1.0", z + "-headphones 0.0"), heard);
	}

	/** Waits, for a bounded time, until Pd has heard each name at least twice. */
	static void awaitEach(List<String> heard, String... names) throws InterruptedException {
		// No idle() here: the messages come from another thread, so only real time is given, up to
		// 500 × 20 ms, about 10 s.
		for (int i = 0; i < 500 && !heardEach(heard, names); i++) {
			Thread.sleep(20);
		}
		// On failure the assertion message is everything heard so far.
		assertTrue(heard.toString(), heardEach(heard, names));
	}

	static boolean heardEach(List<String> heard, String... names) {
		// Streaming a synchronized list is not guarded by the list itself, so the lock is taken by
		// hand.
		synchronized (heard) {
			for (String name : names) {
				// The trailing space keeps a name from counting a longer name it prefixes, so
				// "$0-drum" does not count "$0-drumamp 3.0"; two hits are needed, so one stray
				// message is not enough.
				if (heard.stream().filter(message -> message.startsWith(name + " ")).count() < 2) {
					return false;
				}
			}
		}
		return true;
	}

	/** Checks that no more messages come once they have been stopped. */
	static void assertStopped(List<String> heard) throws InterruptedException {
		// The first 200 ms lets messages already under way arrive; after that the count must not
		// change over another 400 ms.
		Thread.sleep(200);
		int stopped = heard.size();
		Thread.sleep(400);
		assertEquals(stopped, heard.size());
	}

	static float value(String message) {
		// Everything after the first space: "$0-drum 7.0" gives 7.0. None of the receiver names
		// used here contain a space.
		return Float.parseFloat(message.substring(message.indexOf(' ') + 1));
	}

	@Test
	public void drumChaosPlaysUntilUnmade() throws Exception {
		ActivityController<DifferentDrummerLite> controller = started();
		DifferentDrummerLite activity = controller.get();
		call(activity, "startDrumsynthPatch");
		call(activity, "unmakeChaos");	// before any makeChaos: harmless
		String z = activity.dollarZero;
		List<String> heard = listen(z + "-drum", z + "-midi47");
		// Two makeChaos calls, then a single unmakeChaos that must silence everything, so the test
		// fails if the second call leaves a second player running.
		call(activity, "makeChaos", 5, 5, 5);
		call(activity, "makeChaos", 5, 5, 5);
		awaitEach(heard, z + "-drum", z + "-midi47");
		call(activity, "unmakeChaos");
		assertStopped(heard);
		// Chaos is restarted and the activity destroyed without unmakeChaos, so destroying alone
		// must stop it.
		call(activity, "makeChaos", 5, 5, 5);
		controller.pause().stop().destroy();
		assertStopped(heard);
		synchronized (heard) {
			for (String message : heard) {
				float v = value(message);
				// Every value must be whole: drums run from 0 to 10 and chimes from 0 to 46, the
				// 47 extracted samples.
				assertEquals(message, Math.round(v), v, 0);
				assertTrue(message, v >= 0 && v <= (message.startsWith(z + "-drum ") ? 10 : 46));
			}
		}
	}

	@Test
	public void pluckChaosPlaysUntilUnmade() throws Exception {
		DifferentDrummerLite activity = launchWithPatch();
		String z = activity.dollarZero;
		List<String> heard = listen(z + "-freq", "freq", "width", "decay", "cutoff");
		activity.setPluckBaseInterval(5);
		activity.setPluckRandIntervalBase(5);
		activity.setPluckRandIntervalRand(5);
		// Called twice and then stopped by one unmakeChaos2, as in the drum chaos test.
		call(activity, "makeChaos2", 5, 5, 5);
		call(activity, "makeChaos2", 5, 5, 5);
		awaitEach(heard, "freq", "width", "decay", "cutoff");
		call(activity, "unmakeChaos2");
		assertStopped(heard);
		// Each pair bounds, inclusively, the value sent to the name at the same index in names.
		float[][] ranges = {{21, 108}, {0, 40}, {0.9f, 0.999f}, {100, 8000}};
		String[] names = {"freq", "width", "decay", "cutoff"};
		boolean dollarZeroFreq = false;
		synchronized (heard) {
			for (String message : heard) {
				// "freq " matches only the bare name, so this separate flag checks that the
				// $0-prefixed freq was sent at least once.
				dollarZeroFreq |= message.startsWith(z + "-freq ");
				for (int i = 0; i < names.length; i++) {
					if (message.startsWith(names[i] + " ")) {
						assertTrue(message, value(message) >= ranges[i][0] && value(message) <= ranges[i][1]);
					}
				}
			}
		}
		assertTrue(dollarZeroFreq);
	}

	@Test
	public void recordingNamesTheFileAndStopsInItsFormat() throws Exception {
		DifferentDrummerLite activity = launchWithPatch();
		String z = activity.dollarZero;
		// The format index passed to the activity is the array position: 0 for wav, 1 for mp3.
		String[] formats = {"wav", "mp3"};
		for (int format = 0; format < formats.length; format++) {
			String f = formats[format];
			List<String> heard = listen(z + "-" + f + "filename", z + "-" + f + "start", z + "-" + f + "stop");
			// Truncated to the whole second because the file name has one-second resolution: at
			// 12:00:05.700 before is 12:00:05.000, which a name stamped 12:00:05 still meets.
			long before = System.currentTimeMillis() / 1000 * 1000;
			call(activity, "startRecording", format);
			call(activity, "stopRecording", format);
			// Exactly three messages: the file name as a symbol, then the start bang and the stop
			// bang.
			assertEquals(3, heard.size());
			// Pattern.quote makes the $0 name and storage path literal; only the yyyyMMdd_HHmmss
			// stamp and the extension are matched as a pattern.
			Matcher path = Pattern.compile(Pattern.quote(z + "-" + f + "filename " + Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Audio/differentdrummer/") + "(\\d{8}_\\d{6})\\." + f).matcher(heard.get(0));
			assertTrue(heard.get(0), path.matches());
			// SimpleDateFormat parses in the default time zone, and the result must fall between
			// the two clock readings taken around the calls.
			long named = new SimpleDateFormat("yyyyMMdd_HHmmss").parse(path.group(1)).getTime();
			assertTrue(named >= before && named <= System.currentTimeMillis());
			assertEquals(Arrays.asList(z + "-" + f + "start bang", z + "-" + f + "stop bang"), heard.subList(1, 3));
		}
	}

	@Test
	public void stopDrumsynthPatchFreesTheSlot() throws Exception {
		DifferentDrummerLite activity = launchWithPatch();
		String first = activity.dollarZero;
		call(activity, "stopDrumsynthPatch");
		// Slot (0, 0) of patchInstances is expected back at -1 once the patch is closed.
		assertEquals(-1, DifferentDrummerLite.patchInstances.getPatchInstanceValue(0, 0));
		assertFalse(new File(activity.getCacheDir(), "drumsynth10.pd").exists());
		// closePatch is logged with the $0 that the patch was opened with.
		assertTrue(logs("PdBase").contains("closePatch " + first));
		call(activity, "startDrumsynthPatch");
		// PdBase's counter only goes up, so reopening must give a new $0.
		assertNotEquals(first, activity.dollarZero);
	}

	@Test
	public void pdMessagesToAndroidBecomeToasts() throws Exception {
		DifferentDrummerLite activity = launch();
		// The activity's receiver handles messages to "android", and each kind is expected to give
		// a toast in this exact wording.
		PdBase.sendBang("android");
		assertToast("bang");
		PdBase.sendFloat("android", 2);
		assertToast("float: 2.0");
		PdBase.sendSymbol("android", "hi");
		assertToast("symbol: hi");
		// PdBase here has no list or message senders, so the receiver kept in the activity's
		// receiver field is called directly.
		PdReceiver receiver = (PdReceiver) field(DifferentDrummerLite.class, activity, "receiver");
		receiver.receiveList("android", 1.0f, "a");
		assertToast("list: [1.0, a]");
		receiver.receiveMessage("android", "set", 3.0f);
		assertToast("message: [3.0]");
	}

	static void assertToast(String said) {
		// Runs queued main-looper work first, so the latest toast is the one just caused.
		idle();
		assertEquals("DifferentDrummer: Pure Data says, \"" + said + "\"", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void interstitialIsShownOnlyOnceLoaded() throws Exception {
		Field loaded = DifferentDrummerLite.class.getDeclaredField("interstitialLoaded");
		loaded.setAccessible(true);
		loaded.set(null, false);	// as in a new process, before the ad service has answered
		// The InterstitialAd here answers a load only when the main looper runs, and no idle() has
		// run yet, so the first back press finds no ad.
		ActivityController<DifferentDrummerLite> controller = create();
		DifferentDrummerLite activity = controller.get();
		// Drops the log lines from creation, so only the back press's lines are compared.
		ShadowLog.clear();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("not loaded"), logs("interstitial"));
		assertEquals(Collections.emptyList(), logs("InterstitialAd"));
		// Delivers the load answer, which every later call relies on.
		idle();
		ShadowLog.clear();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// showInterstitial is static and is called here from a thread other than the main one;
		// idle() after join runs whatever that call queued on the main looper.
		Thread other = new Thread(DifferentDrummerLite::showInterstitial);
		other.start();
		other.join();
		idle();
		controller.start().resume().pause().stop().destroy();
		// Three shows: the second back press, the call from the other thread, and one during the
		// lifecycle run after them.
		assertEquals(Arrays.asList("loaded", "loaded", "loaded"), logs("interstitial"));
		assertEquals(Collections.nCopies(3, "show"), logs("InterstitialAd"));
	}

	@Test
	public void buyingOpensTheStoreAndFinishes() throws Exception {
		DifferentDrummerLite activity = launch();
		// The activity is expected to finish and open the store's market: URI.
		call(activity, "connectToGooglePlay");
		assertTrue(activity.isFinishing());
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=net.valnelio.differentdrummer"), store.getData());
	}

	@Test
	public void buyingWithoutAStoreAppOpensTheWebPage() throws Exception {
		DifferentDrummerLite activity = launch();
		Uri web = Uri.parse("https://play.google.com/store/apps/details?id=net.valnelio.differentdrummer");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		// With checkActivities(true), Robolectric's startActivity throws ActivityNotFoundException
		// for an intent that no activity resolves; only the web URL has a resolver here, so the
		// market intent fails and the web page is expected instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		call(activity, "connectToGooglePlay");
		assertTrue(activity.isFinishing());
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
	}
}
