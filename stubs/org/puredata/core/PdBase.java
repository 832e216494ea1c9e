// Stand-in for libpd's PdBase (org.puredata.core), the Java side of the Pure Data engine, whose
// engine is native code for Android and can't be had here. It plays no sound: it opens a patch
// file with a new $0, logs its close and each message as one line, and delivers a message to the
// receiver when its name is subscribed, as libpd does.
package org.puredata.core;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

public final class PdBase {
	private static final String TAG = "PdBase";
	private static final Set<String> subscribed = new HashSet<String>();
	private static PdReceiver receiver;
	/** Pd gives the first patch that it opens $0 = 1003, and each later one the next number. */
	private static int nextDollarZero = 1003;

	private PdBase() {
	}

	public static synchronized void setReceiver(PdReceiver pdReceiver) {
		receiver = pdReceiver;
	}

	/**
	 * libpd's subscribe returns a status code; this one returns nothing.
	 */
	public static synchronized void subscribe(String symbol) {
		subscribed.add(symbol);
	}

	public static synchronized int openPatch(File file) throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		Log.i(TAG, "openPatch " + file.getPath() + ": $0 " + nextDollarZero);
		return nextDollarZero++;
	}

	public static synchronized void closePatch(int handle) {
		Log.i(TAG, "closePatch " + handle);
	}

	/**
	 * Here only the Java receiver hears a send; in libpd the patch's receive objects of that name
	 * get it too.
	 */
	public static synchronized void sendFloat(String recv, float x) {
		Log.i(TAG, recv + " " + x);
		if (receiver != null && subscribed.contains(recv)) {
			receiver.receiveFloat(recv, x);
		}
	}

	public static synchronized void sendBang(String recv) {
		Log.i(TAG, recv + " bang");
		if (receiver != null && subscribed.contains(recv)) {
			receiver.receiveBang(recv);
		}
	}

	public static synchronized void sendSymbol(String recv, String symbol) {
		Log.i(TAG, recv + " symbol " + symbol);
		if (receiver != null && subscribed.contains(recv)) {
			receiver.receiveSymbol(recv, symbol);
		}
	}
}
