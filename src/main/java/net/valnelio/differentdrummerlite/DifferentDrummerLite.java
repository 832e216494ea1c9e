/*
 * Hosts the native game library in a Cocos2d-x activity and drives a Pure Data patch from it. It
 * also shows a banner and an interstitial ad and follows headset plug changes. onCreate sets up
 * the ads, the PatchInstance registry and the headset receiver, then starts a 100 ms one-shot
 * timer that binds PdService. When the service connects, initPd starts audio and marks Pd as
 * ready. Once the patch is opened, every send method looks up the patch's $0 in registry slot
 * [0][0] and addresses Pd receivers named "$0-<param>". Two self-rescheduling timers play random
 * notes and random pluck settings until they are cancelled.
 */
package net.valnelio.differentdrummerlite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rastergrid.AdMobHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.puredata.android.service.PdService;
import org.puredata.core.PdBase;
import org.puredata.core.PdReceiver;
import org.puredata.core.utils.IoUtils;

public class DifferentDrummerLite extends Cocos2dxActivity{
	private static final String TAG = "DifferentDrummer";
	
	/**
	 * The banner and the activity reference are static, so static helpers such as showInterstitial
	 * can reach this activity from the native side.
	 */
	static AdView adView; 
	static Activity thisActivity;
	protected AdMobHelper mAdMobHelper;
	private static InterstitialAd interstitial;
	
	/**
	 * Set only by the interstitial's onAdLoaded callback. It gates every show() call, so showing
	 * is skipped until an ad has arrived.
	 */
	private static boolean interstitialLoaded = false;
	
	/**
	 * Root of external storage. onCreate creates the Audio/differentdrummer folder under it, and
	 * beginRecording writes its files there.
	 */
	File sdCard = Environment.getExternalStorageDirectory();
	String[] touchEventNames = {"bell", "congoh", "congol", "clap", "cowbell", "crash", "cymbals", "hihat", "handdrum", "kick", "snare", "delay", "doubler", "echo", "flanger", "pan", "reverb"};
	/**
	 * Lists the names in the same order as the constants of PercCategory, so a constant's position
	 * gives its name.
	 */
	String[] percNames = {"kick", "snare", "congoh", "congol", "clap", "cymbals", "bell", "hihat", "crash", "handdrum1", "handdrum2", "cowbell1", "cowbell2" };
	private enum PercCategory {
		PERC_KICK, PERC_SNARE, PERC_CONGOH, PERC_CONGOL, PERC_CLAP, PERC_CYMBALS, PERC_BELL, PERC_HIHAT, PERC_CRASH, PERC_HANDDRUM1, PERC_HANDDRUM2, PERC_COWBELL1, PERC_COWBELL2 
	}
	private enum TouchEventCategory {
		PERC_BELL, PERC_CONGOH, PERC_CONGOL, PERC_CLAP, PERC_COWBELL, PERC_CRASH, PERC_CYMBALS, PERC_HANDDRUM, PERC_HIHAT, PERC_KICK, PERC_SNARE, FX_DELAY, FX_DOUBLER, FX_ECHO, FX_FLANGER, FX_PAN, FX_REVERB 
	}

	// Load the native game library so that C++ and Java can interface (via JNI)
	static {
		System.loadLibrary("game");
	}
	
	/**
	 * Static, so pdStatus() can answer without an instance. It is replaced on each onCreate and
	 * keeps a reference to the activity that created it.
	 */
	public static PatchInstance patchInstances;
	public HeadSetStateReceiver headsetStateReceiver;
	/**
	 * 0 until initPd has finished, then 1. pdStatus() reports this value so callers can wait for
	 * the audio engine.
	 */
	private static int pdInitialized;
	AudioManager audioManager;
	private PdService pdService = null;
	private Toast toast = null;
	
	// start PD shortly after the app starts
    TimerTask task;
	/**
	 * Created on the main thread, so runnables posted from the timer thread run on the UI thread.
	 */
	final Handler handler = new Handler();
	Timer timer = new Timer();
	
	// chaos timers
	ChaosTimer chaosTimer;
	TimerTask chaosTask;
	TimerTask chaosTask2;
	final Handler chaosHandler = new Handler();
	final Handler chaosHandler2 = new Handler();
	ChaosTimer2 chaosTimer2;
    /**
     * Copies of the pluck intervals are stored here by the public setters. The drum intervals live
     * only in PatchInstance.
     */
    public int baseInterval;
    public int randIntervalBase;
    public int randIntervalRand;
    public int pluckBaseInterval;
    public int pluckRandIntervalBase;
    public int pluckRandIntervalRand;

    // filesystem stuff
	public File cacheDir = null;
	/**
	 * Holds the last file extracted by openDrumsynthPatch, which ends up being the .pd patch file.
	 * closeDrumsynthPatch deletes whichever file it points to.
	 */
	public File drumsynthFile = null;
	
	// Touch handling stuff
	long lastTouchEvent;
	long currTouchEvent;
	long lastDrumSignal;
	long currDrumSignal;
	
	// patch instance stuff
	int thisPatchInstanceValue = 0;
	/**
	 * Text form of the open patch's $0. Every receiver name is built by prefixing it, for example
	 * "1002" + "-drum" gives "1002-drum".
	 */
	String dollarZero = new String();
	String dollarZero2 = new String();
	
	// recording stuff
	Time time = new Time();
	private String currentTime = new String();
	/**
	 * Stays empty until a recording call is given format 0 or 1. Other format values keep whatever
	 * value the previous call left here.
	 */
	private String recordingFormat = new String();

	/**
	 * Marshals to the UI thread and reuses one Toast. A message arriving while another is on
	 * screen replaces its text instead of queuing a second toast.
	 */
	private void toast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (toast == null) {
					toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
				}	
				toast.setText("DifferentDrummer: " + msg);
				toast.show();
			}
		});
	}

	private void post(final String s) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		      }
		  });
	  }

	/**
	 * Subscribed to the "android" symbol in initPd. Anything Pd sends there is shown as a toast,
	 * while print output is dropped.
	 */
	private PdReceiver receiver = new PdReceiver() {
		private void pdPost(String msg) {
			toast("Pure Data says, \"" + msg + "\"");
			}

		@Override
		public void print(String s) {
			}

		@Override
		public void receiveBang(String source) {
			pdPost("bang");
			}

		@Override
		public void receiveFloat(String source, float x) {
			pdPost("float: " + x);
			}

		@Override
		public void receiveList(String source, Object... args) {
			pdPost("list: " + Arrays.toString(args));
			}

		@Override
		public void receiveMessage(String source, String symbol, Object... args) {
			pdPost("message: " + Arrays.toString(args));
			}

		@Override
		public void receiveSymbol(String source, String symbol) {
			pdPost("symbol: " + symbol);
			}
	};

	/**
	 * Binding is asynchronous, so Pd setup waits until onServiceConnected hands over the service
	 * instance through its binder.
	 */
	private final ServiceConnection pdConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
	
			pdService = ((PdService.PdBinder)service).getService();
	
			initPd();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			}
	};

	// Here is our main onCreate
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The interstitial is created and requested at startup. Because loading takes time, later
		// show calls check interstitialLoaded instead of assuming an ad is ready.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
		
			
		// advertising stuff
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
		adView.setAdSize(AdSize.SMART_BANNER);
		RelativeLayout adLayout = new RelativeLayout(this);
		// Full width with wrap-content height, pinned to the top of a RelativeLayout that is laid
		// over the game view with addContentView.
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    adLayout.addView(adView, adParams);
		
		// Initiate a generic request to load it with an ad
	    AdRequest adRequest = new AdRequest.Builder().build();
	    
	    adLayout.bringToFront();
	    adView.loadAd(adRequest);
	    adView.setVisibility(View.VISIBLE);

	    // The same AdRequest is used for the banner and the interstitial. The listener is attached
	    // after loadAd, and it only flips the loaded flag.
	    interstitial.loadAd(adRequest);
	    
	    interstitial.setAdListener(new AdListener() {
	      public void onAdLoaded() {
	        interstitialLoaded = true;
	      }
	   });
		
		// Add the advertising in
		thisActivity = this;
		
		thisActivity.addContentView(adLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Failures are only logged. Recording will then fail later, when Pd tries to write into
		// the missing folder.
		try {	// create the recordings dir if we can
			File file = new File(sdCard.getAbsolutePath() + "/Audio/" +"differentdrummer/");
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Instantiate the patchInstances and the patch instance value array (for keeping track of open patches)
		patchInstances = new PatchInstance();
		
		// These are the defaults for the drum chaos timer: a 100 ms base plus a random spread
		// whose width is itself 500 plus up to 500 more.
		patchInstances.setBaseInterval(100);
		patchInstances.setRandIntervalBase(500);
		patchInstances.setRandIntervalRand(500);
		
		pdInitialized = 0;
		
		// starting audio manager so that we can work properly with headphones plugged and unplugged
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	    IntentFilter receiverFilter = new IntentFilter(
	                Intent.ACTION_HEADSET_PLUG);
	    headsetStateReceiver = new HeadSetStateReceiver();
	    registerReceiver(headsetStateReceiver, receiverFilter);
	    
	    // This starts the PD service after a 100ms delay, then stops the one-shot timer.
	    task = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						startPd();
						timer.cancel();
						timer.purge();
				    	}
				    });
				}
			};
		timer.schedule(task, 100);
		}
	
	/**
	 * Runs on the calling thread with no hand-off. Its callers here, onKeyDown and onDestroy, are
	 * already on the UI thread.
	 */
	public static void displayInterstitial() {
		  if (interstitialLoaded) {
			  Log.i("interstitial", "loaded");
			  interstitial.show();
		  }
		  else {
			  Log.i("interstitial", "not loaded");
		  }
	}
	
	/**
	 * Callable from any thread, including native code. The loaded check and show() are posted to
	 * the main looper, and an exception thrown by show() is logged instead of propagated.
	 */
	public static void showInterstitial() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
		    @Override
		    public void run() {
				Log.d("showInterstitial handler", "instead of runOnUiThread");
				if (interstitialLoaded) {
					Log.i("interstitial", "loaded");
					try {
						interstitial.show();
					}
					catch (Exception e) {
						Log.e("showInterstitial", "exception caught");
						e.printStackTrace();
					}
				}
				else {
					Log.i("interstitial", "not loaded");
				}
		    }
		});
	
	}


	// PD init'ing (most of which is done in PatchInstance)
	private void initPd() {
		// Registers the receiver and the "android" subscription before audio starts, so early Pd
		// messages are not lost. pdInitialized is set last, so pdStatus reports 1 only after
		// startAudio has returned.
		cacheDir = this.getApplicationContext().getCacheDir();
		getResources();
		PdBase.setReceiver(receiver);
		PdBase.subscribe("android");
		startAudio();
		pdInitialized = 1;
		}

	private void startAudio() {
		String name = getResources().getString(R.string.app_name);
		try {
			// 44100 Hz sample rate, 0 input channels, 2 output channels and a 100 ms buffer. An
			// IOException here is shown as a toast, and Pd is still marked initialized afterwards.
			pdService.initAudio(44100, 0, 2, 100.0f);	// sample rate hard-coded to 44100
			// Starts audio in the foreground. The intent brings the user back to this activity
			// from the service's notification, which uses the app name and icon.
			pdService.startAudio(new Intent(this, DifferentDrummerLite.class), R.drawable.icon, name, "Return to " + name + ".");
		
		}
		catch (IOException e) {
			toast(e.toString());
			}
		}

	/**
	 * unbindService throws IllegalArgumentException if the connection is not bound, for example
	 * when onDestroy runs before the 100 ms timer has fired.
	 */
	private void cleanup() {
		try {
			unbindService(pdConnection);
			}
		catch (IllegalArgumentException e) {
			// already unbound
			pdService = null;
			}
		}

	public void startPd() {
		bindService(new Intent(this, PdService.class), pdConnection, BIND_AUTO_CREATE);
		}

	private void connectToGooglePlay() {
		patchInstances.buyItNow();
	}
	
	/**
	 * Opens the patch only when slot [0][0] holds -1, so repeated calls reuse the open instance.
	 * Either way, dollarZero ends up holding the $0 that the sends and the chaos tasks use.
	 */
	private void startDrumsynthPatch() {
		thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);		// check to see if the drumsynth patch is open
		if (thisPatchInstanceValue == -1) {					// if not, open it
			thisPatchInstanceValue = patchInstances.openDrumsynthPatch();
		}
		dollarZero = Integer.toString(thisPatchInstanceValue);
	}
	
	/**
	 * Captures the current $0 before closing, because closeDrumsynthPatch resets slot [0][0] to
	 * -1. The stored value then becomes close's return code, 1 or 0, rather than a $0.
	 */
	private void stopDrumsynthPatch() { 
		thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);	// always hard code this to be patch 0, patchInstance 0
		dollarZero = Integer.toString(thisPatchInstanceValue);
		
		thisPatchInstanceValue = patchInstances.closeDrumsynthPatch();
	
		
	}
	
	/**
	 * The send* wrappers below pass straight to PatchInstance. Each target addresses the patch
	 * recorded in slot [0][0].
	 */
	private void sendDrumSignal(int patch, int instance, int value) {
		patchInstances.outputDrumSignal(patch, instance, value);
			
		
	}
	
	private void sendMidi47Signal(int patch, int instance, int value) {
		patchInstances.outputMidi47Signal(patch, instance, value);
	}
	
	private void sendDelay(int patch, int instance, float value) {
		patchInstances.outputDelay(patch, instance, value);
	}
	
	private void sendDoubler(int patch, int instance, float value) {
		patchInstances.outputDoubler(patch, instance, value);
	}
	
	private void sendEcho(int patch, int instance, float value) {
		patchInstances.outputEcho(patch, instance, value);
	}
	
	private void sendEchoAmp(int patch, int instance, float value) {
		patchInstances.outputEchoAmp(patch, instance, value);
	}
	
	private void sendFlanger(int patch, int instance, float value) {
		patchInstances.outputFlanger(patch, instance, value);
	}
	
	private void sendPan(int patch, int instance, float value) {
		patchInstances.outputPan(patch, instance, value);
	}
	
	private void sendReverb(int patch, int instance, int value) {
		patchInstances.outputReverb(patch, instance, value);
	}
	
	private void sendReverbRoomsize(int patch, int instance, float value) {
		patchInstances.outputReverbRoomsize(patch, instance, value);
	}
	
	private void sendReverbDamping(int patch, int instance, float value) {
		patchInstances.outputReverbDamping(patch, instance, value);
	}
	
	private void sendReverbWidth(int patch, int instance, float value) {
		patchInstances.outputReverbWidth(patch, instance, value);
	}
	
	private void sendDrumAmp(int patch, int instance, float value) {
		patchInstances.outputDrumAmp(patch, instance, value);
	}
	
	private void sendPluckFreq(int patch, int instance, float value) {
		patchInstances.outputPluckFreq(patch, instance, value);
	}
	
	private void sendPluckWidth(int patch, int instance, float value) {
		patchInstances.outputPluckWidth(patch, instance, value);
	}
	
	private void sendPluckDecay(int patch, int instance, float value) {
		patchInstances.outputPluckDecay(patch, instance, value);
	}
	
	private void sendPluckCutoff(int patch, int instance, float value) {
		patchInstances.outputPluckCutoff(patch, instance, value);
	}
	
	private void sendPluckParams(int patch, int instance, float freq, float width, float decay, float cutoff) {
		patchInstances.outputPluckParams(patch, instance, freq, width, decay, cutoff);
		}
	
	private void sendMic(int patch, int instance, float value) {
		patchInstances.outputMic(patch, instance, value);
	}
	
	/**
	 * The intervals must be stored before createChaos, because ChaosTimer reads them in its field
	 * initializers. Later changes take effect only at the next createChaos.
	 */
	private void makeChaos(int bInterval, int rbInterval, int rrInterval) {
		patchInstances.setBaseInterval(bInterval);
		patchInstances.setRandIntervalBase(rbInterval);
		patchInstances.setRandIntervalRand(rrInterval);
		patchInstances.createChaos();
	}
	
	private void unmakeChaos() {
		patchInstances.endChaos();
		
	}
	
	/**
	 * Updates PatchInstance and the mirror field. Like the drum intervals, a new value only
	 * reaches ChaosTimer2 when the next timer is constructed.
	 */
	public void setPluckBaseInterval(int value) {
		patchInstances.setPluckBaseInterval(value);
		pluckBaseInterval=value;
	}
	
	public void setPluckRandIntervalBase(int value) {
		patchInstances.setPluckRandIntervalBase(value);
		pluckRandIntervalBase=value;
	}
	
	public void setPluckRandIntervalRand(int value) {
		patchInstances.setPluckRandIntervalRand(value);
		pluckRandIntervalRand=value;
	}
	
	/**
	 * Pluck counterpart of makeChaos. The pluck intervals are set first and then a fresh
	 * ChaosTimer2 is started, which replaces any running one.
	 */
	private void makeChaos2(int bInterval, int rbInterval, int rrInterval) {
		patchInstances.setPluckBaseInterval(bInterval);
		patchInstances.setPluckRandIntervalBase(rbInterval);
		patchInstances.setPluckRandIntervalRand(rrInterval);
		patchInstances.createChaos2();
	}
	
	private void unmakeChaos2() {	
		patchInstances.endChaos2();
	}
	
	private void sendMidi47Pan(int patch, int instance, int midi47, float value) {
		patchInstances.outputMidi47Pan(patch, instance, midi47, value);
	}
	
	private void sendMidi47Delay(int patch, int instance, int midi47, float value) {
		patchInstances.outputMidi47Delay(patch, instance, midi47, value);
	}
	
	private void sendMidi47Doubler(int patch, int instance, int midi47, float value) {
		patchInstances.outputMidi47Doubler(patch, instance, midi47, value);
	}
	
	private void sendMidi47Echo(int patch, int instance, int midi47, float value) {
		patchInstances.outputMidi47Echo(patch, instance, midi47, value);
	}
	
	private void sendMidi47Flanger(int patch, int instance, int midi47, float value) {
		patchInstances.outputMidi47Flanger(patch, instance, midi47, value);
	}
	
	private void sendMidi47Reverb(int patch, int instance, int midi47, float value) {
		patchInstances.outputMidi47Reverb(patch, instance, midi47, value);
	}
	
	private void sendMidi47ReverbRoomsize(int patch, int instance, int midi47, float value) {
		patchInstances.outputMidi47ReverbRoomsize(patch, instance, midi47, value);
	}
	
	private void sendMidi47ReverbDamping(int patch, int instance, int midi47, float value) {
		patchInstances.outputMidi47ReverbDamping(patch, instance, midi47, value);
	}
	
	private void startRecording(int format) {
		patchInstances.beginRecording(format);
	}
	
	private void stopRecording(int format) {
		patchInstances.ceaseRecording(format);
	}

	// the following two methods are empty hooks for touch events coming from the C++/Cocos2d-x side
	private void sendTouchEvent(float x, float y, int id) {
	}

	private void sendTouchEventCategory(float x, float y, int id, int category) {
	}
	
	/**
	 * Returns 0 while Pd is still starting and 1 after initPd. It throws NullPointerException if
	 * called before onCreate has created patchInstances.
	 */
	public static int pdStatus() {
		return patchInstances.sendPdStatus();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key shows the interstitial if one is loaded and then still passes the event to
	    // the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Log.d(getClass().getName(), "back button pressed");
	    	Log.d("onDestroy", "displayInterstitial called");
	    	displayInterstitial();
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
    @Override
    protected void onDestroy() {
    	// Teardown order: show the interstitial if loaded, unbind Pd, unregister the headset
    	// receiver, then stop both chaos timers so no task keeps sending to Pd.
    	super.onDestroy();
        Log.i("onDestroy", "displayInterstitial called");
        displayInterstitial();
        cleanup();
        unregisterReceiver(headsetStateReceiver);
        if (chaosTimer != null) chaosTimer.cancel();
        if (chaosTimer2 != null) chaosTimer2.cancel();
    }
	
	
	/**
	 * Each instance owns its own java.util.Timer. The interval settings are copied from
	 * patchInstances when it is constructed, so they stay fixed for this timer's life.
	 */
	public class ChaosTimer {
		
		Timer timer;
		int iterations = 0;
		SecureRandom random = new SecureRandom();
		int baseInterval = patchInstances.getBaseInterval();
		int randIntervalBase = patchInstances.getRandIntervalBase();
		int randIntervalRand = patchInstances.getRandIntervalRand();
		/**
		 * Drawn once per timer. With the defaults 500 and 500 it lies in 500..1000, and it becomes
		 * the upper bound of the per-tick spread.
		 */
		int randInterval = randIntervalBase + random.nextInt(randIntervalRand+1);
		
		public ChaosTimer() { // constructor
			timer = new Timer();
		}
		
		public void cancel() {
			timer.cancel();
		}
		
		public void purge() {
			timer.purge();
		}
		
		/**
		 * Each run schedules the next run before sending its note, which keeps a chain going on
		 * the timer thread. Once the timer is cancelled, schedule throws IllegalStateException,
		 * the catch logs it, and the chain ends.
		 */
		public class ChaosTask extends TimerTask {
			public void run() {
				SecureRandom randomChaos = new SecureRandom();
				// For example, with baseInterval 100 and randInterval 700, the next tick lands
				// 100..800 ms later.
				int chaosDelay = baseInterval + randomChaos.nextInt(randInterval+1);
				SecureRandom randomChaosValue = new SecureRandom();
				// Picks 0..57. Values 0..46 go to the 47-value midi47 receiver. Values 47..57 are
				// shifted down to drum indices 0..10, so 50 plays drum 3.
				int chaosValue = randomChaosValue.nextInt(58);
				try {
					timer.schedule(new ChaosTask(), chaosDelay);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (chaosValue <= 46) { // send a midi note
						PdBase.sendFloat(dollarZero + "-midi47", chaosValue);
				} else { // send a drum note
						PdBase.sendFloat(dollarZero + "-drum", chaosValue-47);
				}
				
				chaosValue = randomChaosValue.nextInt(47); // occasionally, send out two extra chimes
				// The modulo is 0..46 and is compared to a fresh 0..46 draw, so about one tick in
				// 47 adds two random chimes on top of the regular note.
				if (iterations % 47 == chaosValue) {
					chaosValue = randomChaosValue.nextInt(47); // 47 possible chime values
					PdBase.sendFloat(dollarZero + "-midi47", chaosValue);
					chaosValue = randomChaosValue.nextInt(47); // 47 possible chime values
					PdBase.sendFloat(dollarZero + "-midi47", chaosValue);
				}

				iterations++;
				
				return;
			}
			
		}			
	}
	
	
	public class ChaosTimer2 {
		
		Timer timer;
		int iterations = 0;
		SecureRandom random = new SecureRandom();
		int pluckBaseInterval = patchInstances.getPluckBaseInterval();
		int pluckRandIntervalBase = patchInstances.getPluckRandIntervalBase();
		int pluckRandIntervalRand = patchInstances.getPluckRandIntervalRand();
		/**
		 * Same scheme as ChaosTimer: with the defaults, randInterval is fixed in 500..1000 for
		 * this timer's life.
		 */
		int randInterval = pluckRandIntervalBase + random.nextInt(pluckRandIntervalRand+1);
		
		public ChaosTimer2() { // constructor
			timer = new Timer();
		}
		
		public void cancel() {
			timer.cancel();
		}
		
		public void purge() {
			timer.purge();
		}
		
		// picks random pluck parameters and reschedules itself
		public class ChaosTask2 extends TimerTask {
			public void run() {
				
				SecureRandom randomChaos = new SecureRandom();
				// Each tick draws new pluck settings within fixed ranges: frequency 21..108, width
				// in [0,40), decay in [0.9,0.999) and cutoff in [100,8000).
				int chaosDelay = pluckBaseInterval + randomChaos.nextInt(randInterval+1);
				int chaosFreq = new SecureRandom().nextInt(88) + 21;
				float chaosWidth = 0 + (40 - 0) * new SecureRandom().nextFloat();
				float chaosDecay = (float) (0.9 + (0.999 - 0.9) * new SecureRandom().nextFloat());
				float chaosCutoff = 100 + (8000 - 100) * new SecureRandom().nextFloat();

				
				try {
					timer.schedule(new ChaosTask2(), chaosDelay);
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				// These go to the global receivers "freq", "width", "decay" and "cutoff", without
				// the $0 prefix used for the drum controls.
				PdBase.sendFloat("freq", chaosFreq);
				PdBase.sendFloat("width", chaosWidth);
				PdBase.sendFloat("decay", chaosDecay);
				PdBase.sendFloat("cutoff", chaosCutoff);
				
				iterations++;
				
				return;
			}
			
		}			
	}
	

	// the PatchInstance class stores the patchInstance array (up to 10 patches and 20 instances of each patch)
	// and provides the methods for interfacing with PD
	public class PatchInstance {
		public File	sdcard;
		private boolean isChaos;
		
		private Resources resources;
		
		private static final int MAX_PATCHES = 10;
		private static final int MAX_PATCH_INSTANCES = 20;
		/**
		 * Registry of Pd $0 values, with -1 marking an empty slot. Slot [0][0] holds the drum
		 * synth patch, and closeDrumsynthPatch checks row 5 before deleting the cached file.
		 */
		private int[][] patchInstance;	// patchInstance[patch][instance]

		private int baseInterval = 100;
		private int randIntervalBase = 500;
		private int randIntervalRand = 500;
		private int pluckBaseInterval = 100;
		private int pluckRandIntervalBase = 500;
		private int pluckRandIntervalRand = 500;
		

		public PatchInstance() {
			sdcard = Environment.getExternalStorageDirectory();
			// Calls the activity's getResources, which works because this is an inner class. It
			// must therefore be constructed after the activity's context is attached, as onCreate
			// does.
			resources = getResources();

			patchInstance = new int[MAX_PATCHES][MAX_PATCH_INSTANCES];

			// Fills every slot with -1 so that get calls on unopened slots return the "not open"
			// marker. Indexes outside 10 by 20 throw ArrayIndexOutOfBoundsException.
			for (int i=0; i<MAX_PATCHES; i++) {
				for (int j=0; j<MAX_PATCH_INSTANCES; j++) {
					patchInstance[i][j] = -1;
				}
			}
			
			isChaos = false;

		}
		
		public void setPatchInstanceValue(int patch, int instance, int value) {
			patchInstance[patch][instance] = value;
		}
		
		public int getPatchInstanceValue(int patch, int instance) {
			return patchInstance[patch][instance];
		}
		
		public void setPluckBaseInterval(int value) {
			pluckBaseInterval = value;
		}
		
		public int getPluckBaseInterval() {
			return pluckBaseInterval;
		}
		
		public void setPluckRandIntervalBase(int value) {
			pluckRandIntervalBase = value;
		}
		
		public int getPluckRandIntervalBase() {
			return pluckRandIntervalBase;
		}
		
		public void setPluckRandIntervalRand(int value) {
			pluckRandIntervalRand = value;
		}
		
		public int getPluckRandIntervalRand() {
			return pluckRandIntervalRand;
		}
	
		public void setBaseInterval(int value) {
			baseInterval = value;
		}
		
		public int getBaseInterval() {
			return baseInterval;
		}
		
		public void setRandIntervalBase(int value) {
			randIntervalBase = value;
		}
		
		public int getRandIntervalBase() {
			return randIntervalBase;
		}


		public void setRandIntervalRand(int value) {
			randIntervalRand = value;
		}

		
		public int getRandIntervalRand() {
			return randIntervalRand;
		}
		
		/**
		 * Copies the raw resources sound0..sound46 into the cache directory as .wav files so the
		 * patch can load them from disk. It then extracts and opens drumsynth10.pd. Extraction
		 * errors are logged and the loop continues with the next sample.
		 */
		public int openDrumsynthPatch() {
			InputStream in;
			
			// extract the 47 sound samples into the cache dir
			for(int i=0;i<47;i++){
				// getIdentifier returns 0 when a name has no resource. openRawResource then throws
				// Resources.NotFoundException, which this catch does not handle.
				int resourceId = getResources().getIdentifier("sound" + Integer.toString(i), "raw", getPackageName());
				in = resources.openRawResource(resourceId);
				try {
					drumsynthFile = IoUtils.extractResource(in, "sound" + Integer.toString(i) + ".wav", getCacheDir());
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			int tempDollarZero = -1;
			
			InputStream inz = resources.openRawResource(R.raw.drumsynth10);
		    
			try {
				drumsynthFile = IoUtils.extractResource(inz, "drumsynth10.pd", getCacheDir());		// open the patch
				// openPatch returns the patch's $0. The mic is then muted and initial pluck width,
				// decay and cutoff are sent before any user input arrives.
				tempDollarZero = PdBase.openPatch(drumsynthFile);
				PdBase.sendFloat(tempDollarZero + "-mic", 0.0f);
				PdBase.sendFloat("width", 8.0f);
				PdBase.sendFloat("decay", 0.9f);
				PdBase.sendFloat("cutoff", 5850f);
			}
			catch (IOException e) {
					e.printStackTrace();
			}		
			// If extraction or opening failed, -1 is stored here, so the next startDrumsynthPatch
			// tries again.
			patchInstances.setPatchInstanceValue(0, 0, tempDollarZero);	

			return tempDollarZero;
		}
		
		public int sendPdStatus() {
			return pdInitialized;
		}
		
		/**
		 * Returns 1 when every slot of patch 5 is -1, and in that case the extracted file is
		 * deleted. Otherwise it returns 0 and keeps the file.
		 */
		public int closeDrumsynthPatch() {
			int result = 1;
			
			// The open patch is closed in Pd and slot [0][0] is freed first. Patch 5's slots then
			// decide whether the cached file is removed.
			if (patchInstance[0][0] != -1) PdBase.closePatch(patchInstance[0][0]);
			patchInstances.setPatchInstanceValue(0, 0, -1);
			
			for (int i=0; i<MAX_PATCH_INSTANCES; i++) {
				if (patchInstance[5][i] != -1) {
					result=0;
				}
			}

			// if no instances of patch 5 are open, remove the extracted file from the cache
			if (result == 1) {
				if (drumsynthFile != null) {
					drumsynthFile.delete();
				}
			}
			
			return result;
		}
		
		/**
		 * Finishes this activity and opens the full app's store page through the market scheme. If
		 * no app handles that scheme, ActivityNotFoundException is caught and the web store page
		 * is opened instead.
		 */
		private void buyItNow() {
		    try {
		    	finish();
		    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.valnelio.differentdrummer")));
		    	finish();
		    } catch (ActivityNotFoundException anfe) {
		    	finish();
		    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.valnelio.differentdrummer")));
		    }
		}
		
		private void outputDrumSignal(int patch, int instance, int value) {
			// Every output method reads slot [0][0] and refreshes the shared dollarZero and
			// thisPatchInstanceValue, so a chaos task started later uses the same $0. If no patch
			// is open, the prefix is "-1".
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
			
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-drum", value);
		}
		
		private void outputMidi47Signal(int patch, int instance, int value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
			dollarZero = Integer.toString(thisPatchInstanceValue);
										
			PdBase.sendFloat(dollarZero + "-midi47", value);
		}
		
		// Feedback delay output signal handling
		private void outputDelay(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			// Both receivers get the same value, for example "1002-delay" and "1002-delay1". The
			// doubler below follows the same pairing.
			PdBase.sendFloat(dollarZero + "-delay", value);
			PdBase.sendFloat(dollarZero + "-delay1", value);
		}
		
		// Feedback delay with doubler output signal handling
		private void outputDoubler(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-doubler", value);
			PdBase.sendFloat(dollarZero + "-doubler1", value);
		}
		
		// Echo output signal handling (does not output headphones signal)
		private void outputEcho(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-echo", value);
		}
		
		private void outputEchoAmp(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-echoamp", value);
		}
		
		// Flanger output signal handling
		private void outputFlanger(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-flanger", value);
		}
		
		// Pan output signal handling
		private void outputPan(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-pan", value);
		}
		
		// Reverb output signal handling
		private void outputReverb(int patch, int instance, int value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
			
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-reverb", value);
		}
		
		private void outputReverbRoomsize(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-roomsize", value);
		}
		
		private void outputReverbDamping(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-damping", value);
		}
		
		private void outputReverbWidth(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-width", value);
		}
		
		private void outputDrumAmp(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-drumamp", value);
		}
		
		private void outputPluckFreq(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			// The pluck controls use the unprefixed global receivers, matching the names
			// ChaosTask2 and openDrumsynthPatch send to.
			PdBase.sendFloat("freq", value);
			
		}
		
		private void outputPluckWidth(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat("width", value);
		}
		
		private void outputPluckDecay(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat("decay", value);
		}
		
		private void outputPluckCutoff(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat("cutoff", value);
		}
		
		private void outputPluckParams(int patch, int instance, float freq, float width, float decay, float cutoff) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat("freq", freq);
			PdBase.sendFloat("width", width);
			PdBase.sendFloat("decay", decay);
			PdBase.sendFloat("cutoff", cutoff);
		}
		
		private void outputMic(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
												
			// The headphones flag follows the current wired-headset state, 0 without and 1 with a
			// headset. It is sent before the mic level in both cases.
			if (audioManager.isWiredHeadsetOn() == false) {
				PdBase.sendFloat(dollarZero + "-headphones", 0.0f);
				PdBase.sendFloat(dollarZero + "-mic", value);
			}
			else {
				PdBase.sendFloat(dollarZero + "-headphones", 1.0f);
				PdBase.sendFloat(dollarZero + "-mic", value);
			}
		}
				
		/**
		 * Called by HeadSetStateReceiver with 0 or 1 and sends that value to "$0-headphones". The
		 * headset check makes no difference to what is sent.
		 */
		private void outputHeadphones(int patch, int instance, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
												
			if (audioManager.isWiredHeadsetOn() == false) {
				PdBase.sendFloat(dollarZero + "-headphones", value);
			}
			else {
				PdBase.sendFloat(dollarZero + "-headphones", value);
			}
		}
		
		// MIDI-47 output signal handling
		private void outputMidi47Delay(int patch, int instance, int midi47, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			// The note index is appended to the name, so midi47 value 5 with a $0 of 1002 targets
			// "1002-delay_midi47_5". The methods below build their names the same way.
			PdBase.sendFloat(dollarZero + "-delay_midi47_" + Integer.toString(midi47), value);
		}
		
		private void outputMidi47Doubler(int patch, int instance, int midi47, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-doubler_midi47_" + Integer.toString(midi47), value);
		}
		
		private void outputMidi47Echo(int patch, int instance, int midi47, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-echo_midi47_" + Integer.toString(midi47), value);
		}
		
		private void outputMidi47Flanger(int patch, int instance, int midi47, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-flanger_midi47_" + Integer.toString(midi47), value);
		}
		
		private void outputMidi47Pan(int patch, int instance, int midi47, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-pan_midi47_" + Integer.toString(midi47), value);
		}
		
		private void outputMidi47Reverb(int patch, int instance, int midi47, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-reverb_midi47_" + Integer.toString(midi47), value);
		}
		
		private void outputMidi47ReverbRoomsize(int patch, int instance, int midi47, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-roomsize_midi47_" + Integer.toString(midi47), value);
		}
		
		private void outputMidi47ReverbDamping(int patch, int instance, int midi47, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-damping_midi47_" + Integer.toString(midi47), value);
		}
		
		private void outputMidi47ReverbWidth(int patch, int instance, int midi47, float value) {
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
		
			dollarZero = Integer.toString(thisPatchInstanceValue);
									
			PdBase.sendFloat(dollarZero + "-width_midi47_" + Integer.toString(midi47), value);
		}
		
		// recording
		private void beginRecording(int format) {
			// Maps 0 to wav and 1 to mp3. The file name comes from the local time as
			// yyyyMMdd_HHmmss, and it is sent before the start bang so the recorder knows where to
			// write.
			switch(format) {
				case 0:			// format = 0 => wav; format = 1 => mp3
					recordingFormat = "wav";
					break;
				case 1:
					recordingFormat = "mp3";
					break;
			}
			
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String currentTimeStamp = sdf.format(date);
			
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);		// always hard code this to be patch 0, patchInstance 0
			
			dollarZero = Integer.toString(thisPatchInstanceValue);
			
			PdBase.sendSymbol(dollarZero + "-" + recordingFormat + "filename", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + 
					"Audio/differentdrummer/" + currentTimeStamp + "." + recordingFormat);

			PdBase.sendBang(dollarZero + "-" + recordingFormat + "start");
		}
	
		private void ceaseRecording(int format) {
			// Must be given the same format as beginRecording, because the stop bang goes to
			// "$0-wavstop" or "$0-mp3stop" depending on that format.
			switch(format) {
				case 0:			// format = 0 => wav; format = 1 => mp3
					recordingFormat = "wav";
					break;
				case 1:
					recordingFormat = "mp3";
					break;
			}
		
			thisPatchInstanceValue = patchInstances.getPatchInstanceValue(0, 0);
			
			dollarZero = Integer.toString(thisPatchInstanceValue);		
				
			PdBase.sendBang(dollarZero + "-" + recordingFormat + "stop");
		}
		
		// chaos (random droning)
		private boolean getChaos() {
			return isChaos;
		}
		
		
		private void startChaos() {
			isChaos = true;
		}
		
		/**
		 * Cancels the drum chaos timer and clears isChaos. If chaos was never started, chaosTimer
		 * is null and the resulting NullPointerException is caught and logged.
		 */
		private void endChaos() {
			isChaos = false;
			try {
				chaosTimer.cancel();
				chaosTimer.purge();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Cancels any previous timer so only one chain of notes runs. The first task runs right
		 * away on the calling thread and schedules the following ones on the new timer. A random
		 * chime 0..46 is then added using the current dollarZero.
		 */
		private void createChaos() {
			if (chaosTimer != null) chaosTimer.cancel();
			chaosTimer = new ChaosTimer();
			TimerTask chaosTask = chaosTimer.new ChaosTask();
			int chaosValue = new SecureRandom().nextInt(47);
			chaosTask.run();
			PdBase.sendFloat(dollarZero + "-midi47", chaosValue);
			
		}
		
		private void endChaos2() {
			try {
				chaosTimer2.cancel();
				chaosTimer2.purge();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Pluck version of createChaos: it replaces any running ChaosTimer2, runs the first task
		 * on the calling thread, and then sends a random 21..108 value to "$0-freq".
		 */
		private void createChaos2() {
			if (chaosTimer2 != null) chaosTimer2.cancel();
			chaosTimer2 = new ChaosTimer2();
			TimerTask chaosTask2 = chaosTimer2.new ChaosTask2();
			int chaosValue = new SecureRandom().nextInt(88) + 21;
			chaosTask2.run();
			PdBase.sendFloat(dollarZero + "-freq", chaosValue);
			
		}
	}
		

	// For checking with the OS to see if the headphone state has changed (at which point, switch headphones/speakers)
	private class HeadSetStateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// The headset plug broadcast reports 0 for unplugged and 1 for plugged. A missing
				// extra reads as -1 and, like any other value, is ignored.
				int state = intent.getIntExtra("state", -1);
				switch (state) {
					case 0:
						patchInstances.outputHeadphones(0,0,0.0f);
						break;
					case 1:
						patchInstances.outputHeadphones(0,0,1.0f);
						break;
					default:
						break;
				}
			}
	    }
	}	

}
