// Stand-in for libpd's PdService (org.puredata.android.service), the service that runs Pd's audio
// on the device, which can't be had here: it plays nothing, and logs what initAudio and startAudio
// are given.
package org.puredata.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class PdService extends Service {
	private static final String TAG = "PdService";
	private final PdBinder binder = new PdBinder();

	public class PdBinder extends Binder {
		public PdService getService() {
			return PdService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void initAudio(int srate, int nic, int noc, float millis) throws IOException {
		Log.i(TAG, "initAudio: " + srate + " Hz, " + nic + " in, " + noc + " out, " + millis + " ms");
	}

	/**
	 * The intent is ignored here; libpd's PdService uses it as the notification's tap action.
	 */
	public void startAudio(Intent intent, int icon, String title, String description) throws IOException {
		Log.i(TAG, "startAudio: notification \"" + title + "\", \"" + description + "\", icon " + icon);
	}
}
